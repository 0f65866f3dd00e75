/*
 * Fills the player's track info fields for one item once track details arrive, then swaps dialog 3
 * for dialog 2. Title and description always come from the item, artist, album and year come from
 * the track info when there is one, and the shoutcast field is always blank.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591451884_f5696a6712$17
  implements TrackInfoCallback
{
  final Audioplayer_1591451884_f5696a6712 audioplayer;
  final AudioItem item;
  
  Audioplayer_1591451884_f5696a6712$17(Audioplayer_1591451884_f5696a6712 audioplayer, AudioItem item)
  {
    this.audioplayer = audioplayer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audioplayer.removeDialog(3);
    Audioplayer_1591451884_f5696a6712.clearTrackInfo(this.audioplayer);
    this.audioplayer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audioplayer.trackInfoArtist = trackInfo.artist;
      this.audioplayer.trackInfoAlbum = trackInfo.album;
      this.audioplayer.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Blank strings rather than null, so the dialog fields get text even when no details were
      // found.
      this.audioplayer.trackInfoArtist = "";
      this.audioplayer.trackInfoAlbum = "";
      this.audioplayer.trackInfoYear = "";
    }
    this.audioplayer.trackInfoShoutcast = "";
    this.audioplayer.trackInfoDescription = this.item.description;
    // The fields are prepared and the progress is hidden before showDialog, so dialog 2 opens with
    // the new values.
    Audioplayer_1591451884_f5696a6712.prepareTrackInfoFields(this.audioplayer);
    this.audioplayer.showingTrackInfo = true;
    Audioplayer_1591451884_f5696a6712.hideTrackInfoProgress(this.audioplayer);
    this.audioplayer.showDialog(2);
  }
}
