/*
 * Callback for arriving track info. It closes dialog 3 and fills the activity's track-info fields
 * from the item and the result, then refreshes the views and buttons and opens dialog 2.
 */
package com.selvilia.bird.sounds.appsmix;

  final class Audioplayer_1591451950_4f569826b4$17 implements TrackInfoCallback {
    final Audioplayer_1591451950_4f569826b4 activity;
    
    final AudioItem item;
    
    Audioplayer_1591451950_4f569826b4$17(final Audioplayer_1591451950_4f569826b4 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      Audioplayer_1591451950_4f569826b4.updatePlayButton(this.activity);

      this.activity.trackInfoTitle = this.item.title;

      // A null result blanks artist, album and year, so no values from an earlier track stay on
      // screen.
      if (trackInfo != null) {
        this.activity.trackInfoArtist = trackInfo.artist;
        this.activity.trackInfoAlbum = trackInfo.album;
        this.activity.trackInfoYear = trackInfo.year;
      }
      else {
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
      }
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audioplayer_1591451950_4f569826b4.updateCurrentTrackViews(this.activity);
      this.activity.showingTrackInfo = true;
      Audioplayer_1591451950_4f569826b4.updateAudioButtons(this.activity);
      this.activity.showDialog(2);
    }
  }
