/*
 * Shows the track info display for one AudioItem with only its title and file name, clearing
 * artist, album, genre and comment. It matches the null-TrackInfo path of the track info callback,
 * except that here the audio buttons are refreshed before showingTrackInfo is set.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591452002_4be5085dbe$18 implements Runnable { Audioplayer_1591452002_4be5085dbe$18(Audioplayer_1591452002_4be5085dbe outer, AudioItem audioItem) {
this.outer = outer;
this.audioItem = audioItem;
}

@Override public final void run() {
this.outer.removeDialog(3);
Audioplayer_1591452002_4be5085dbe.updatePlayButton(this.outer);
Audioplayer_1591452002_4be5085dbe.updateAudioButtons(this.outer);
this.outer.infoTitle = this.audioItem.title;
this.outer.infoArtist = "";
this.outer.infoAlbum = "";
this.outer.infoGenre = "";
this.outer.infoComment = "";
this.outer.infoFileName = this.audioItem.fileName;
Audioplayer_1591452002_4be5085dbe.updateCurrentTrackViews(this.outer);
this.outer.showingTrackInfo = true;
this.outer.showDialog(2);
}

final Audioplayer_1591452002_4be5085dbe outer;
final AudioItem audioItem;
}
