/*
 * Handles a track-info lookup for one audio item. It closes dialog 3, fills the activity's
 * trackInfo fields from the result or with empty strings, refreshes the views and buttons, then
 * shows dialog 2.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591451835_464ed2693e$17 implements TrackInfoCallback {
   final Audioplayer_1591451835_464ed2693e activity;
   final AudioItem item;

   Audioplayer_1591451835_464ed2693e$17(Audioplayer_1591451835_464ed2693e activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      Audioplayer_1591451835_464ed2693e.updatePlayButton(this.activity);
      // The title comes from the item rather than the lookup, so it is set even when trackInfo is
      // null.
      this.activity.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audioplayer_1591451835_464ed2693e.updateCurrentTrackViews(this.activity);
      this.activity.showingTrackInfo = true;
      Audioplayer_1591451835_464ed2693e.updateAudioButtons(this.activity);
      this.activity.showDialog(2);
   }
}
