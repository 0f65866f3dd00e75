/*
 * Dismisses dialog 3 and shows a long toast built from the unable_to_get_track_info string
 * resource.
 */
package com.selvilia.bird.sounds.appsmix;

import android.widget.Toast;

final class Audioplayer_1591452055_c82c46e0ca$19 implements Runnable {

   final Audioplayer_1591452055_c82c46e0ca activity;


   Audioplayer_1591452055_c82c46e0ca$19(Audioplayer_1591452055_c82c46e0ca activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
