/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string. The activity's
 * trackInfo fields and showingTrackInfo are left unchanged.
 */
package com.selvilia.bird.sounds.appsmix;

import android.widget.Toast;

final class Audioplayer_1591451835_464ed2693e$19 implements Runnable {
   final Audioplayer_1591451835_464ed2693e activity;

   Audioplayer_1591451835_464ed2693e$19(Audioplayer_1591451835_464ed2693e activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
