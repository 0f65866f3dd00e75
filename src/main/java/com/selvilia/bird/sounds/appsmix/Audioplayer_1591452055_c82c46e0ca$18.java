/*
 * Shows dialog 2 for an item with no track metadata: it removes dialog 3, clears the fields and
 * fills in only the item's title and description.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591452055_c82c46e0ca$18 implements Runnable {

   final Audioplayer_1591452055_c82c46e0ca activity;
   final AudioItem item;


   Audioplayer_1591452055_c82c46e0ca$18(Audioplayer_1591452055_c82c46e0ca activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      // Unlike the TrackInfo callback, this hides the views before the fields are refreshed.
      this.activity.hideTrackInfoViews();
      this.activity.trackTitle = this.item.title;
      // Artist, album, year and shoutcast are always empty here, because no lookup result exists.
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
