/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the outer
 * object.
 */
package com.selvilia.bird.sounds.appsmix;

import android.widget.Toast;

final class Audioplayer_1591452002_4be5085dbe$19 implements Runnable { Audioplayer_1591452002_4be5085dbe$19(Audioplayer_1591452002_4be5085dbe outer) {
this.outer = outer;
}

@Override public final void run() {
this.outer.removeDialog(3);
Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

final Audioplayer_1591452002_4be5085dbe outer;
}
