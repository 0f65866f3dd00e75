package com.selvilia.bird.sounds.appsmix;

import android.widget.Toast;

final class Audioplayer_1591451884_f5696a6712$19
  implements Runnable
{
  final Audioplayer_1591451884_f5696a6712 audioplayer;
  
  Audioplayer_1591451884_f5696a6712$19(Audioplayer_1591451884_f5696a6712 paramAudioplayer)
  {
    this.audioplayer = paramAudioplayer;
  }
  
  @Override
  public final void run()
  {
    // Unlike the success paths, this leaves showingTrackInfo unchanged. The duration 1 is
    // Toast.LENGTH_LONG.
    this.audioplayer.removeDialog(3);
    Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
  }
}
