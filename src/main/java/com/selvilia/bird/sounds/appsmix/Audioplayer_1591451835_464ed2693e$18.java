/*
 * Shows track info for one item using only its title and description. It closes dialog 3, clears
 * the artist, album, year and shoutcast fields to empty strings, refreshes the views, sets
 * showingTrackInfo and then opens dialog 2.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591451835_464ed2693e$18 implements Runnable {
   final Audioplayer_1591451835_464ed2693e activity;
   final AudioItem item;

   Audioplayer_1591451835_464ed2693e$18(Audioplayer_1591451835_464ed2693e activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audioplayer_1591451835_464ed2693e.updatePlayButton(this.activity);
      // Here updateAudioButtons runs before showingTrackInfo is set to true, which is the reverse
      // of the order in the TrackInfoCallback handler.
      Audioplayer_1591451835_464ed2693e.updateAudioButtons(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audioplayer_1591451835_464ed2693e.updateCurrentTrackViews(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
