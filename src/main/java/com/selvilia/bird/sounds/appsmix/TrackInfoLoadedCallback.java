/*
 * Copies track metadata for one AudioItem into the activity's info fields, refreshes the play
 * button, track views and audio buttons, and swaps dialog 3 for dialog 2. The title and file name
 * always come from the item, never from the TrackInfo.
 */
package com.selvilia.bird.sounds.appsmix;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audioplayer_1591451975_63e7fc866d activity;
	private final AudioItem item;

	TrackInfoLoadedCallback(
			final Audioplayer_1591451975_63e7fc866d activity,
			final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audioplayer_1591451975_63e7fc866d.updatePlayButton(this.activity);
		this.activity.infoTitle = this.item.title;
		// A null TrackInfo gives empty artist, album and year strings instead of nulls.
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		this.activity.infoComment = "";
		this.activity.infoFileName = this.item.fileName;
		Audioplayer_1591451975_63e7fc866d.updateCurrentTrackViews(this.activity);
		this.activity.showingInfo = true;
		Audioplayer_1591451975_63e7fc866d.updateAudioButtons(this.activity);
		this.activity.showDialog(2);
	}
}
