package com.selvilia.bird.sounds.appsmix;

import android.widget.Toast;

final class Audioplayer_1591451835_464ed2693e$19 implements Runnable {
   final Audioplayer_1591451835_464ed2693e this$0;

   Audioplayer_1591451835_464ed2693e$19(Audioplayer_1591451835_464ed2693e activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
