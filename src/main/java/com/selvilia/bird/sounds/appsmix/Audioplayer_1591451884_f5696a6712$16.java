package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591451884_f5696a6712$16
  implements MetadataLoader.PlaylistLoadListener
{
  final Audioplayer_1591451884_f5696a6712 audioplayer;
  final AudioItem item;
  
  Audioplayer_1591451884_f5696a6712$16(Audioplayer_1591451884_f5696a6712 paramAudioplayer, AudioItem paramAudioItem)
  {
    this.audioplayer = paramAudioplayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(PlaylistResult paramPlaylistResult)
  {
    Audioplayer_1591451884_f5696a6712.showTrackInfoDialog(this.audioplayer, this.item, paramPlaylistResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      this.audioplayer.lastHtml = paramString;
    }
  }
}
