/*
 * Runnable that fills the owner's track info from the AudioItem alone: the title and uri are
 * copied, the artist, album, genre and comment are blanked, the views are refreshed, the info is
 * marked ready, and dialog 3 gives way to dialog 2.
 */
package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591451904_6fad437e00$18 implements Runnable {
	final Audioplayer_1591451904_6fad437e00 owner;
	final AudioItem item;

	Audioplayer_1591451904_6fad437e00$18(Audioplayer_1591451904_6fad437e00 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.updatePlayButton();
		this.owner.updateAudioButtons();
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.trackGenre = "";
		this.owner.infoComment = "";
		this.owner.trackPath = this.item.uri;
		this.owner.updateCurrentTrackViews();
		this.owner.trackInfoReady = true;
		this.owner.showDialog(2);
	}
}
