package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591451835_464ed2693e$18 implements Runnable {
   final Audioplayer_1591451835_464ed2693e this$0;
   final AudioItem val$item;

   Audioplayer_1591451835_464ed2693e$18(Audioplayer_1591451835_464ed2693e activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Fallback: only the item's title and description are shown, and every other track field is
      // cleared.
      this.this$0.removeDialog(3);
      Audioplayer_1591451835_464ed2693e.access$5300(this.this$0);
      Audioplayer_1591451835_464ed2693e.access$5500(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audioplayer_1591451835_464ed2693e.access$5100(this.this$0);
      // Set before showDialog(2), which follows it.
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
