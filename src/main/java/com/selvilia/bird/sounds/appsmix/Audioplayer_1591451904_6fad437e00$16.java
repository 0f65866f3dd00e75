package com.selvilia.bird.sounds.appsmix;

final class Audioplayer_1591451904_6fad437e00$16 implements MetadataLoader.PlaylistLoadListener {
	final Audioplayer_1591451904_6fad437e00 owner;
	final AudioItem item;

	Audioplayer_1591451904_6fad437e00$16(Audioplayer_1591451904_6fad437e00 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		this.owner.onPlaylistResult(this.item,
				result);
	}

	/**
	 * Only these two result codes store the error on the owner. All other codes are ignored.
	 */
	@Override
	public final void onError(String error, int resultCode) {
		if (resultCode == MetadataLoader.ERROR_HTTP
				|| resultCode == MetadataLoader.ERROR_NOT_A_STATUS_PAGE) {
			this.owner.lastErrorMessage = error;
		}
	}
}
