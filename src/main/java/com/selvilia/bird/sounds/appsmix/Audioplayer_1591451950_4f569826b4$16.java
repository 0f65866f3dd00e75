package com.selvilia.bird.sounds.appsmix;

  final class Audioplayer_1591451950_4f569826b4$16 implements MetadataLoader.PlaylistLoadListener {
    final Audioplayer_1591451950_4f569826b4 activity;
    
    final AudioItem item;
    
    Audioplayer_1591451950_4f569826b4$16(final Audioplayer_1591451950_4f569826b4 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    
    /**
     * Forwards the loaded result, together with the captured item, to showTrackInfo.
     */
    @Override
    public final void onResult(final PlaylistResult playlistResult) {
      Audioplayer_1591451950_4f569826b4.showTrackInfo(this.activity, this.item, playlistResult);
    }
    
    @Override
    public final void onError(final String html, final int code) {
      // Only these two codes keep the string in lastBadHtml; other errors are ignored.
      if (code == MetadataLoader.ERROR_HTTP || code == MetadataLoader.ERROR_NOT_A_STATUS_PAGE) {
        this.activity.lastBadHtml = html;
      }
    }
  }
