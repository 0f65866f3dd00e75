/*
 * Fills the activity's track fields from a TrackInfo result and shows dialog 2, after removing
 * dialog 3.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591452055_c82c46e0ca$17 implements TrackInfoCallback {

   final Audioplayer_1591452055_c82c46e0ca activity;
   final AudioItem item;


   Audioplayer_1591452055_c82c46e0ca$17(Audioplayer_1591452055_c82c46e0ca activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      // Old values are cleared first, so nothing from a previous track survives.
      this.activity.clearTrackInfo();
      this.activity.trackTitle = this.item.title;
      if(trackInfo != null) {
         this.activity.trackArtist = trackInfo.artist;
         this.activity.trackAlbum = trackInfo.album;
         this.activity.trackYear = trackInfo.year;
      } else {
         // A null result still opens the dialog, with artist, album and year blank but the item's
         // title and description set.
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackYear = "";
      }

      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      // The views are hidden only after they have been updated and the flag has been set, and then
      // dialog 2 is shown.
      this.activity.hideTrackInfoViews();
      this.activity.showDialog(2);
   }
}
