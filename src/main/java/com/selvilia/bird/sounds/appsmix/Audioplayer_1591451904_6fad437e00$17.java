/*
 * Receives the track details fetched for one AudioItem, dismisses dialog 3, and copies the title,
 * the uri and the artist, album and genre into the owner, using blanks when no details came back.
 * It then refreshes the owner's views, marks the info as ready and shows dialog 2.
 */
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
		this.owner.updatePlayButton();
		this.owner.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.trackGenre = trackInfo.genre;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.trackGenre = "";
		}
		this.owner.infoComment = "";
		this.owner.trackPath = this.item.uri;
		this.owner.updateCurrentTrackViews();
		this.owner.trackInfoReady = true;
		this.owner.updateAudioButtons();
		this.owner.showDialog(2);
	}
}
