/*
 * Listens for a playlist load about one AudioItem: a result goes to the activity's showTrackInfo
 * together with that item, and some errors store the message on the activity.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591452055_c82c46e0ca$16 implements MetadataLoader.PlaylistLoadListener {

   final Audioplayer_1591452055_c82c46e0ca activity;
   final AudioItem item;


   Audioplayer_1591452055_c82c46e0ca$16(Audioplayer_1591452055_c82c46e0ca activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(PlaylistResult result) {
      // The item is captured at construction, so the result is paired with the item that was
      // current when the load began.
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only these two codes keep the message in lastBadHtml. Other errors are dropped.
      if(code == MetadataLoader.ERROR_HTTP || code == MetadataLoader.ERROR_NOT_A_STATUS_PAGE) {
         this.activity.lastBadHtml = message;
      }

   }
}
