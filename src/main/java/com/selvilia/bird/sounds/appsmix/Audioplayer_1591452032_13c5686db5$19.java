/*
 * Runnable that removes dialog 3 from the owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.selvilia.bird.sounds.appsmix;

import android.widget.Toast;

final class Audioplayer_1591452032_13c5686db5$19
implements Runnable
{
    final Audioplayer_1591452032_13c5686db5 owner;

    Audioplayer_1591452032_13c5686db5$19(final Audioplayer_1591452032_13c5686db5 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
