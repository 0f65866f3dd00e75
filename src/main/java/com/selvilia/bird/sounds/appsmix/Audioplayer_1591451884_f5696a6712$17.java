package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591451884_f5696a6712$17
  implements TrackInfoCallback
{
  final Audioplayer_1591451884_f5696a6712 audioplayer;
  final AudioItem item;
  
  Audioplayer_1591451884_f5696a6712$17(Audioplayer_1591451884_f5696a6712 paramAudioplayer, AudioItem paramAudioItem)
  {
    this.audioplayer = paramAudioplayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // All fields are set before prepareTrackInfoFields and showDialog(2), which read them.
    this.audioplayer.removeDialog(3);
    Audioplayer_1591451884_f5696a6712.clearTrackInfo(this.audioplayer);
    this.audioplayer.trackInfoTitle = this.item.title;
    // Title and description always come from the item. Artist, album and year are blank strings
    // when no track info arrived.
    if (paramTrackInfo != null)
    {
      this.audioplayer.trackInfoArtist = paramTrackInfo.artist;
      this.audioplayer.trackInfoAlbum = paramTrackInfo.album;
      this.audioplayer.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audioplayer.trackInfoArtist = "";
      this.audioplayer.trackInfoAlbum = "";
      this.audioplayer.trackInfoYear = "";
    }
    this.audioplayer.trackInfoShoutcast = "";
    this.audioplayer.trackInfoDescription = this.item.description;
    Audioplayer_1591451884_f5696a6712.prepareTrackInfoFields(this.audioplayer);
    this.audioplayer.showingTrackInfo = true;
    Audioplayer_1591451884_f5696a6712.hideTrackInfoProgress(this.audioplayer);
    this.audioplayer.showDialog(2);
  }
}
