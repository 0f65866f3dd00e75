package com.selvilia.bird.sounds.appsmix;

  // implements MetadataLoader.PlaylistLoadListener
  final class Audioplayer_1591451950_4f569826b4$16 implements MetadataLoader.PlaylistLoadListener {
    final Audioplayer_1591451950_4f569826b4 this$0;
    
    final AudioItem val$item;
    
    Audioplayer_1591451950_4f569826b4$16(final Audioplayer_1591451950_4f569826b4 this$0, final AudioItem val$item) {
      this.this$0 = this$0;
      this.val$item = val$item;
    }
    
    /**
     * Forwards the loaded result, together with the captured item, to access$3300.
     */
    @Override
    public final void onResult(final PlaylistResult playlistResult) {
      Audioplayer_1591451950_4f569826b4.access$3300(this.this$0, this.val$item, playlistResult);
    }
    
    @Override
    public final void onError(final String s, final int n) {
      // Only codes -3 and -1 keep the string in lastBadHtml; other errors are ignored.
      if (n == -3 || n == -1) {
        this.this$0.lastBadHtml = s;
      }
    }
  }
