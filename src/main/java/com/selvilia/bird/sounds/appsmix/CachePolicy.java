package com.selvilia.bird.sounds.appsmix;

/**
 * Whether tracks may be kept in the offline cache, as the app's settings (res/values/cache.xml) say.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    public static boolean canDownload() {
        return AndromoApplication.getAppContext().getResources().getBoolean(R.bool.audio_cache_enabled);
    }

    /** Whether queued downloads are started again when a screen finds them waiting. */
    public static boolean isQueuingAllowed() {
        return AndromoApplication.getAppContext().getResources().getBoolean(R.bool.audio_cache_queuing);
    }
}
