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
	public final void onPlaylistLoaded(PlaylistResult result) {
		Audioplayer_1591451904_6fad437e00.showTrackInfoDialog(this.owner, this.item,
				result);
	}

	/**
	 * Only result codes -3 and -1 store the error on the owner. All other codes are ignored.
	 */
	@Override
	public final void onPlaylistError(String error, int resultCode) {
		if (resultCode == -3
				|| resultCode == -1) {
			this.owner.metadataError = error;
		}
	}
}
