package com.selvilia.bird.sounds.appsmix;

  // implements TrackInfoCallback
  final class Audioplayer_1591451950_4f569826b4$17 implements TrackInfoCallback {
    final Audioplayer_1591451950_4f569826b4 this$0;
    
    final AudioItem val$item;
    
    Audioplayer_1591451950_4f569826b4$17(final Audioplayer_1591451950_4f569826b4 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
    }
    
    /**
     * Removes dialog 3 before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Audioplayer_1591451950_4f569826b4.access$5300(this.this$0);

      this.this$0.trackInfoTitle = this.val$item.title;

      // With no TrackInfo, artist, album and year are blanked so no values from an earlier item
      // remain.
      if (trackInfo != null) {
        this.this$0.trackInfoArtist = trackInfo.artist;
        this.this$0.trackInfoAlbum = trackInfo.album;
        this.this$0.trackInfoYear = trackInfo.year;
      }
      else {
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
      }
      // The shoutcast field is always blanked here, while the description comes from the item.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audioplayer_1591451950_4f569826b4.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audioplayer_1591451950_4f569826b4.access$5500(this.this$0);
      this.this$0.showDialog(2);
    }
  }
