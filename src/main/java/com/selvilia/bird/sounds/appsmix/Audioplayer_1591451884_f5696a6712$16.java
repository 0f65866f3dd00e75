/*
 * Receives the result of a metadata fetch for one track: a result opens the track info dialog for
 * that item, and an HTTP or non-status-page error keeps the returned HTML on the player.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591451884_f5696a6712$16
  implements MetadataLoader.PlaylistLoadListener
{
  final Audioplayer_1591451884_f5696a6712 audioplayer;
  final AudioItem item;
  
  Audioplayer_1591451884_f5696a6712$16(Audioplayer_1591451884_f5696a6712 audioplayer, AudioItem item)
  {
    this.audioplayer = audioplayer;
    this.item = item;
  }
  
  @Override
  public final void onResult(PlaylistResult result)
  {
    Audioplayer_1591451884_f5696a6712.showTrackInfoDialog(this.audioplayer, this.item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Other error codes leave lastHtml unchanged.
    if ((code == MetadataLoader.ERROR_HTTP) || (code == MetadataLoader.ERROR_NOT_A_STATUS_PAGE)) {
      this.audioplayer.lastHtml = html;
    }
  }
}
