/*
 * Handles a failed track info lookup by closing dialog 3 and showing a long toast saying the info
 * could not be fetched.
 */
package com.selvilia.bird.sounds.appsmix;

import android.widget.Toast;

final class Audioplayer_1591451884_f5696a6712$19
  implements Runnable
{
  final Audioplayer_1591451884_f5696a6712 audioplayer;
  
  Audioplayer_1591451884_f5696a6712$19(Audioplayer_1591451884_f5696a6712 audioplayer)
  {
    this.audioplayer = audioplayer;
  }
  
  @Override
  public final void run()
  {
    // Unlike the success paths, this leaves showingTrackInfo unchanged.
    this.audioplayer.removeDialog(3);
    Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
