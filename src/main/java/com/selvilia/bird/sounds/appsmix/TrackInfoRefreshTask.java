/*
 * Runnable that fills the activity's track-info fields from the track alone, blanking artist,
 * album, year and comment, then marks the info ready and shows dialog 2 in place of dialog 3.
 */
package com.selvilia.bird.sounds.appsmix;

final class TrackInfoRefreshTask implements Runnable {
	final AudioplayerActivity owner;
	final AudioItem track;

	TrackInfoRefreshTask(AudioplayerActivity owner,
			AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.updatePlayButton();
		owner.updateAudioButtons();

		owner.infoTitle = track.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = track.description;
		owner.updateCurrentTrackViews();

		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
