/*
 * Shows track info for one item without fetched details: it clears the previous info, fills only
 * the title and description from the item, blanks every other field and opens dialog 2 in place of
 * dialog 3.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591451884_f5696a6712$18
  implements Runnable
{
  final Audioplayer_1591451884_f5696a6712 audioplayer;
  final AudioItem item;
  
  Audioplayer_1591451884_f5696a6712$18(Audioplayer_1591451884_f5696a6712 audioplayer, AudioItem item)
  {
    this.audioplayer = audioplayer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audioplayer.removeDialog(3);
    Audioplayer_1591451884_f5696a6712.clearTrackInfo(this.audioplayer);
    Audioplayer_1591451884_f5696a6712.hideTrackInfoProgress(this.audioplayer);
    this.audioplayer.trackInfoTitle = this.item.title;
    this.audioplayer.trackInfoArtist = "";
    this.audioplayer.trackInfoAlbum = "";
    this.audioplayer.trackInfoYear = "";
    this.audioplayer.trackInfoShoutcast = "";
    this.audioplayer.trackInfoDescription = this.item.description;
    Audioplayer_1591451884_f5696a6712.prepareTrackInfoFields(this.audioplayer);
    this.audioplayer.showingTrackInfo = true;
    // Opened last, after every field is set.
    this.audioplayer.showDialog(2);
  }
}
