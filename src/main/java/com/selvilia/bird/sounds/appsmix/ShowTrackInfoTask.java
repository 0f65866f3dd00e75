/*
 * When run, fills the activity's track-info fields from an AudioItem alone, leaving artist, album,
 * year and comment empty. It then refreshes the play button, audio buttons and track views, and
 * replaces dialog 3 with dialog 2.
 */
package com.selvilia.bird.sounds.appsmix;

final class ShowTrackInfoTask implements Runnable {
	final Audioplayer_1591451975_63e7fc866d activity;
	private final AudioItem item;

	ShowTrackInfoTask(
			final Audioplayer_1591451975_63e7fc866d activity,
			final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audioplayer_1591451975_63e7fc866d.updatePlayButton(this.activity);
		Audioplayer_1591451975_63e7fc866d.updateAudioButtons(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoComment = "";
		this.activity.infoFileName = this.item.fileName;
		Audioplayer_1591451975_63e7fc866d.updateCurrentTrackViews(this.activity);
		this.activity.showingInfo = true;
		this.activity.showDialog(2);
	}
}
