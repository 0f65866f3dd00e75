package com.selvilia.bird.sounds.appsmix;

/**
 * Passes load results for one item to the activity. For the HTTP error and not-a-status-page
 * codes it stores the pathname in errorPathname and ignores other codes.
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
				.showTrackInfo(this.activity, this.item, playlistResult);
	}

	@Override
	public final void onError(final String pathname, final int code) {
		if (code == MetadataLoader.ERROR_HTTP || code == MetadataLoader.ERROR_NOT_A_STATUS_PAGE) {
			this.activity.errorPathname = pathname;
		}
	}
}
