/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * fetched, leaving the owner's info fields untouched.
 */
package com.selvilia.bird.sounds.appsmix;

import android.widget.Toast;

final class Audioplayer_1591451904_6fad437e00$19 implements Runnable {
	final Audioplayer_1591451904_6fad437e00 owner;

	Audioplayer_1591451904_6fad437e00$19(Audioplayer_1591451904_6fad437e00 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
