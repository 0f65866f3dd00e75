/*
 * Track info callback for one AudioItem: it removes dialog 3, fills the outer object's info fields
 * from the item and the TrackInfo, refreshes the play button, track views and audio buttons, then
 * shows dialog 2.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591452002_4be5085dbe$17 implements TrackInfoCallback { Audioplayer_1591452002_4be5085dbe$17(Audioplayer_1591452002_4be5085dbe outer, AudioItem audioItem) {
this.outer = outer;
this.audioItem = audioItem;
}

@Override public final void onTrackInfo(TrackInfo trackInfo) {
  this.outer.removeDialog(3);
  Audioplayer_1591452002_4be5085dbe.updatePlayButton(this.outer);
  this.outer.infoTitle = this.audioItem.title;
  if (trackInfo != null) {
    this.outer.infoArtist = trackInfo.artist;
    this.outer.infoAlbum = trackInfo.album;
    this.outer.infoGenre = trackInfo.genre;
  }
  else {
    // A null TrackInfo still opens the display, with empty strings rather than nulls for artist,
    // album and genre.
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
  }
  // The comment is cleared whether or not TrackInfo was given.
  this.outer.infoComment = "";
  this.outer.infoFileName = this.audioItem.fileName;
  Audioplayer_1591452002_4be5085dbe.updateCurrentTrackViews(this.outer);
  this.outer.showingTrackInfo = true;
  Audioplayer_1591452002_4be5085dbe.updateAudioButtons(this.outer);
  this.outer.showDialog(2);
}

final Audioplayer_1591452002_4be5085dbe outer;
final AudioItem audioItem;
}
