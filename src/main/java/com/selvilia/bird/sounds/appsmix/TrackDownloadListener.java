package com.selvilia.bird.sounds.appsmix;

/**
 * Passes a station status lookup's result and error text to the activity for a single track.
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
	public final void onError(String message, int code) {
		// Only these two codes store the text as the last error. Other codes are ignored.
		if(code == MetadataLoader.ERROR_HTTP || code == MetadataLoader.ERROR_NOT_A_STATUS_PAGE) {
			owner.lastErrorMessage = message;
		}
	}
}
