/*
 * Fills the activity's track-info fields once a lookup returns: title and description come from
 * the track, and artist, album and year come from the result or are blank when it is null. It then
 * marks the info ready and replaces dialog 3 with dialog 2.
 */
package com.selvilia.bird.sounds.appsmix;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final AudioplayerActivity owner;
	final AudioItem track;

	TrackInfoCallbackImpl(AudioplayerActivity owner,
			AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.updatePlayButton();
		
		owner.infoTitle = track.title;
		if(trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = track.description;
		owner.updateCurrentTrackViews();
		
		owner.trackInfoReady = true;
		owner.updateAudioButtons();
		owner.showDialog(2);
	}
}
