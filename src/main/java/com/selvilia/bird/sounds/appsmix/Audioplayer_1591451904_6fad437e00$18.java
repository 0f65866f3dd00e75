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
		Audioplayer_1591451904_6fad437e00.clearTrackInfo(this.owner);
		Audioplayer_1591451904_6fad437e00.updateTrackInfoMenu(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackGenre = "";
		this.owner.trackComment = "";
		this.owner.trackPath = this.item.path;
		Audioplayer_1591451904_6fad437e00.refreshTrackInfo(this.owner);
		this.owner.trackInfoShown = true;
		this.owner.showDialog(2);
	}
}
