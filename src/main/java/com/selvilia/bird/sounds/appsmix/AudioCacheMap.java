/*
 * Every item is kept in an access-ordered LinkedHashMap guarded by the object's own monitor.
 * Setters create an item on demand through item(), while getters fall back to CacheItem.empty()
 * without adding one. Eviction happens inside a put, in removeEldestEntry, which deletes a saved
 * file and reports it. The status listener is called outside the lock.
 */
package com.selvilia.bird.sounds.appsmix;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by key (the track's URL), least recently used first. Past its capacity the
 * oldest item is dropped and its saved file deleted. Saved and loaded as JSON by AudioCacheSaver
 * and AudioCacheLoader.
 */
public class AudioCacheMap {

    /** Told of the deletion of a dropped item's file. */
    public interface DeleteListener {
        /**
         * deleted is the result of File.delete for that path.
         */
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, each put makes size 1 > 0, so the new entry is itself removed at once; this
     * map never holds an item.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Volatile, so a listener set on one thread is seen by others without taking the lock.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheManager.StatusListener statusListener;
    private final int capacity;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access: get and put move a key to the end,
        // so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion; with capacity 2, adding a third distinct key makes
                // size 3 > 2 and the eldest is dropped.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // Only a saved item has a file to delete; an unsaved one is simply dropped.
                if (eldest.getValue().saved) {
                    File file = new File(getDirectory(), eldest.getValue().fileName);
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /** The folder of the downloaded files: "audio" in the app's cache folder. */
    public String getDirectory() {
        // Recomputed on each call from the application context.
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Does not insert, but a hit still counts as an access and moves the key to the most recent
     * end.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Callers hold the lock; the insertion can evict the eldest item and delete its file.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * The listener is called after the lock is released and only when the state really changed;
     * setting the same state twice notifies once.
     */
    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.state != state;
            item.state = state;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * Size and state are set under two separate locks, so another thread can see the new size with
     * the old state.
     */
    public void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        setSize(key, size);
        setState(key, state);
    }

    public synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    /** A downloaded item is one whose copy is saved. */
    public synchronized boolean isDownloaded(String key) {
        return getItem(key).saved;
    }

    public synchronized void setPath(String key, String path) {
        // Only the name is stored, so the path is relative to getDirectory: "/x/audio/ab_song.mp3"
        // becomes "ab_song.mp3".
        item(key).fileName = new File(path).getName();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /** The item's file in the cache folder, or "" when it has none. */
    public synchronized String getFilePath(String key) {
        String name = getItem(key).fileName;
        return name.isEmpty() ? "" : new File(getDirectory(), name).getPath();
    }

    /** A file for a new download of key, named after the track and unique to its URL. */
    public String createTempPath(String key) {
        // E.g. ".../a/song.mp3" and ".../b/song.mp3" both guess "song.mp3" but get different hex
        // hash prefixes.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** Adds the items of another map that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The snapshot is taken under the other map's lock, which is released before this
            // map's lock is taken, so the two monitors are never held together.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Keys already present keep their own item. Added items are the other map's
                // CacheItem objects themselves, and each put may evict by capacity.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Entries come out least recently used first, and fromJson reinserts them in that order,
        // which restores the order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                    .put("saved", item.saved).put("fileName", item.fileName).put("size", item.size));
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        // The loaded map gets the default capacity and no delete listener. If the file lists more
        // items than that, the earliest are evicted while reading, and the files of saved ones are
        // deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.item(object.getString("key"));
            // An unknown state name makes valueOf throw IllegalArgumentException, which is not a
            // JSONException.
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.saved = object.getBoolean("saved");
            item.fileName = object.getString("fileName");
            item.size = object.getInt("size");
        }
        return map;
    }
}
