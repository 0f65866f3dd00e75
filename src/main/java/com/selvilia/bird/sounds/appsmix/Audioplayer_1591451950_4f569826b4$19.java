/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.selvilia.bird.sounds.appsmix;

import android.widget.Toast;

  final class Audioplayer_1591451950_4f569826b4$19 implements Runnable {
    final Audioplayer_1591451950_4f569826b4 activity;

    Audioplayer_1591451950_4f569826b4$19(final Audioplayer_1591451950_4f569826b4 activity) {
      this.activity = activity;
    }

    @Override
    public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
