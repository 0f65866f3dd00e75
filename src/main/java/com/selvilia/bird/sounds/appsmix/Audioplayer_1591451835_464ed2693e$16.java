package com.selvilia.bird.sounds.appsmix;

/**
 * Load callback bound to the activity and the item it was created for.
 */
final class Audioplayer_1591451835_464ed2693e$16 implements MetadataLoader.PlaylistLoadListener {
   final Audioplayer_1591451835_464ed2693e this$0;
   final AudioItem val$item;

   Audioplayer_1591451835_464ed2693e$16(Audioplayer_1591451835_464ed2693e activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onResult(PlaylistResult result) {
      Audioplayer_1591451835_464ed2693e.access$3300(this.this$0, this.val$item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the response text; other codes are ignored.
      if (code == -3 || code == -1) {
         this.this$0.lastBadHtml = html;
      }

   }
}
