/*
 * Fallback for when no track info is available. It closes dialog 3, shows the item's title and
 * description with the other fields blank, and opens dialog 2.
 */
package com.selvilia.bird.sounds.appsmix;

  final class Audioplayer_1591451950_4f569826b4$18 implements Runnable {
    final Audioplayer_1591451950_4f569826b4 activity;
    
    final AudioItem item;
    
    Audioplayer_1591451950_4f569826b4$18(final Audioplayer_1591451950_4f569826b4 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public final void run() {
      this.activity.removeDialog(3);
      Audioplayer_1591451950_4f569826b4.updatePlayButton(this.activity);
      Audioplayer_1591451950_4f569826b4.updateAudioButtons(this.activity);

      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audioplayer_1591451950_4f569826b4.updateCurrentTrackViews(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
    }
  }
