package com.selvilia.bird.sounds.appsmix;

/**
 * Passes load results for one item to the activity. For status codes -3 and -1 it stores the
 * pathname in errorPathname and ignores other codes.
 */
final class TrackLoadListener implements MetadataLoader.PlaylistLoadListener {
	final Audioplayer_1591451975_63e7fc866d activity;
	private final AudioItem item;

	TrackLoadListener(
			final Audioplayer_1591451975_63e7fc866d activity,
			final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final PlaylistResult playlistResult) {
		Audioplayer_1591451975_63e7fc866d
				.access$3300(this.activity, this.item, playlistResult);
	}

	@Override
	public final void onError(final String pathname, final int code) {
		if (code == -3 || code == -1) {
			this.activity.errorPathname = pathname;
		}
	}
}
