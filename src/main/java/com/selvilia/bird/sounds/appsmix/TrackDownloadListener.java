package com.selvilia.bird.sounds.appsmix;

/**
 * Passes a download's result and error text to the activity for a single track.
 */
final class TrackDownloadListener implements MetadataLoader.PlaylistLoadListener {
	final AudioplayerActivity owner;
    final AudioItem track;

    TrackDownloadListener(AudioplayerActivity owner,
			AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		owner.onPlaylistResult(track, result);
	}

	@Override
	public final void onError(String status, int numBytesRead) {
		// Only these two codes store the text as the last error. Other progress calls are ignored.
		if(numBytesRead == -3 || numBytesRead == -1) {
			owner.lastErrorMessage = status;
		}
	}
}
