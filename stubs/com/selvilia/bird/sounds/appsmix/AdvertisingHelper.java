package com.selvilia.bird.sounds.appsmix;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad network's app-open hooks: it only logs the foreground changes it is told of.
 */
public final class AdvertisingHelper {
    private static final String TAG = "AdvertisingHelper";

    private AdvertisingHelper() {
    }

    public static void onAppForeground() {
        Log.d(TAG, "app in foreground");
    }

    public static void onAppBackground(Context context) {
        Log.d(TAG, "app in background");
    }
}
