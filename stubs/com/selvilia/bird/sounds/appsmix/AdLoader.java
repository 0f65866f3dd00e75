package com.selvilia.bird.sounds.appsmix;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad network's loader: it loads no ads and opens no connection; the ad slot stays
 * empty.
 */
public final class AdLoader {
    private static final String TAG = "AdLoader";

    private AdLoader() {
    }

    public static void init(Context context) {
        Log.d(TAG, "ads: stand-in, none loaded");
    }
}
