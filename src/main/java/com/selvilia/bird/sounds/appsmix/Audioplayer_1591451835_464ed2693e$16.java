/*
 * Forwards the playlist-load result for one audio item to the activity's static showTrackInfo
 * method. On failure, it stores the response text in the activity's lastBadHtml field only for two
 * specific error codes.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591451835_464ed2693e$16 implements MetadataLoader.PlaylistLoadListener {
   final Audioplayer_1591451835_464ed2693e activity;
   final AudioItem item;

   Audioplayer_1591451835_464ed2693e$16(Audioplayer_1591451835_464ed2693e activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(PlaylistResult result) {
      // The item captured at construction is passed along, so the info shown belongs to the item
      // the load was started for.
      Audioplayer_1591451835_464ed2693e.showTrackInfo(this.activity, this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Only these two codes keep the response text; other codes are ignored.
      if (code == MetadataLoader.ERROR_HTTP || code == MetadataLoader.ERROR_NOT_A_STATUS_PAGE) {
         this.activity.lastBadHtml = html;
      }

   }
}
