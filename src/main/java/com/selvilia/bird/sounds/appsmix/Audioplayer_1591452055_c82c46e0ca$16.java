package com.selvilia.bird.sounds.appsmix;

/**
 * Forwards a playlist result to the activity for the given item.
 */
final class Audioplayer_1591452055_c82c46e0ca$16 implements MetadataLoader.PlaylistLoadListener {

   final Audioplayer_1591452055_c82c46e0ca activity;
   final AudioItem item;


   Audioplayer_1591452055_c82c46e0ca$16(Audioplayer_1591452055_c82c46e0ca activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(PlaylistResult result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are dropped.
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = message;
      }

   }
}
