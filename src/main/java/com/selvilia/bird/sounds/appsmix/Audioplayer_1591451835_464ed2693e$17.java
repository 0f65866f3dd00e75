package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591451835_464ed2693e$17 implements TrackInfoCallback {
   final Audioplayer_1591451835_464ed2693e this$0;
   final AudioItem val$item;

   Audioplayer_1591451835_464ed2693e$17(Audioplayer_1591451835_464ed2693e activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$0.removeDialog(3);
      Audioplayer_1591451835_464ed2693e.access$5300(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null trackInfo leaves artist, album and year as empty strings, never null.
      if (trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audioplayer_1591451835_464ed2693e.access$5100(this.this$0);
      // Set before showDialog(2), which follows it.
      this.this$0.showingTrackInfo = true;
      Audioplayer_1591451835_464ed2693e.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
