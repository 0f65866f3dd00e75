package com.selvilia.bird.sounds.appsmix;

/**
 * The offline cache of remote tracks, as AudioCacheService keeps it.
 */
public interface AudioCacheManager {

    /** Told of each change of an item's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
