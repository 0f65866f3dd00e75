package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591451904_6fad437e00$17 implements TrackInfoCallback {
	final Audioplayer_1591451904_6fad437e00 owner;
	final AudioItem item;

	Audioplayer_1591451904_6fad437e00$17(Audioplayer_1591451904_6fad437e00 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audioplayer_1591451904_6fad437e00.clearTrackInfo(this.owner);
		this.owner.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackGenre = trackInfo.genre;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackGenre = "";
		}
		this.owner.trackComment = "";
		this.owner.trackPath = this.item.path;
		Audioplayer_1591451904_6fad437e00.refreshTrackInfo(this.owner);
		this.owner.trackInfoShown = true;
		Audioplayer_1591451904_6fad437e00.updateTrackInfoMenu(this.owner);
		this.owner.showDialog(2);
	}
}
