package com.selvilia.bird.sounds.appsmix;

/**
 * What the offline cache knows of one remote track: its state, whether a downloaded copy is
 * saved, and that copy's file name in the cache directory and size.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public boolean saved;
    public String fileName = "";
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
