package com.selvilia.bird.sounds.appsmix;

  /**
   * Fills the same fields the $17 callback sets for a null TrackInfo. Only title and description
   * come from the item.
   */
  final class Audioplayer_1591451950_4f569826b4$18 implements Runnable {
    final Audioplayer_1591451950_4f569826b4 this$0;
    
    final AudioItem val$item;
    
    Audioplayer_1591451950_4f569826b4$18(final Audioplayer_1591451950_4f569826b4 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
    }
    
    @Override
    public final void run() {
      this.this$0.removeDialog(3);
      Audioplayer_1591451950_4f569826b4.access$5300(this.this$0);
      Audioplayer_1591451950_4f569826b4.access$5500(this.this$0);

      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audioplayer_1591451950_4f569826b4.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
    }
  }
