/*
 * When run, removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * leaving every activity field unchanged.
 */
package com.selvilia.bird.sounds.appsmix;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audioplayer_1591451975_63e7fc866d activity;

	TrackInfoFailureTask(
			final Audioplayer_1591451975_63e7fc866d activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(
				this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
