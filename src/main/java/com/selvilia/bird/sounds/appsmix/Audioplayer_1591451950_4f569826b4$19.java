package com.selvilia.bird.sounds.appsmix;

import android.widget.Toast;

  /**
   * Dismisses dialog 3 and shows a toast. No track info fields change.
   */
  final class Audioplayer_1591451950_4f569826b4$19 implements Runnable {
    final Audioplayer_1591451950_4f569826b4 this$0;

    Audioplayer_1591451950_4f569826b4$19(final Audioplayer_1591451950_4f569826b4 this$0) {
      this.this$0 = this$0;
    }

    @Override
    public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
