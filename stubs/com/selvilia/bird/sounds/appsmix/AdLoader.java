package com.selvilia.bird.sounds.appsmix;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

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

    /** Leaves the screen's ad slot empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        Log.d(TAG, "no ad for " + activity.getClass().getSimpleName());
    }

    public static void refresh() {
        Log.d(TAG, "no ads to refresh");
    }
}
