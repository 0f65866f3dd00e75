/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.selvilia.bird.sounds.appsmix;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final AudioplayerActivity owner;

	TrackInfoErrorTask(AudioplayerActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
