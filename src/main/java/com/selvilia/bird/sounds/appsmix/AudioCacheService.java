/*
 * Runs as an Android service that keeps an in-memory map of audio cache entries keyed by download
 * URL, starts and cancels downloads into that cache, deletes cached files, and persists or reloads
 * the map through helper services. Work is asynchronous: start commands and bound method calls
 * launch FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater, and four inner
 * receivers registered on LocalBroadcastManager in onCreate react to their result broadcasts by
 * updating the map and sending this service's own broadcasts to the app. The fields cache and
 * currentFile name the active map and its file, savingFile and loadingFile stop a second saver or
 * loader for the same name, and pendingDownloads with activeDownloads track in-flight downloads so
 * the map is saved and the foreground notification dropped when the count reaches zero. A static
 * registry maps cache file names to map instances, and every save is gated on lastChangeTime being
 * newer than lastSaveTime.
 */
package com.selvilia.bird.sounds.appsmix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.selvilia.bird.sounds.appsmix.CacheItem.CacheState;
import com.selvilia.bird.sounds.appsmix.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * background service to manage the cache
 * and download requested audio files
 */

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Actions that onStartCommand dispatches on; START and SET_ITEM are accepted there but lead to
     * no work.
     */
    public static final String ACTION_START = "com.selvilia.bird.sounds.appsmix.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.selvilia.bird.sounds.appsmix.AudioCache.action.DOWNLOAD";
    public static final String ACTION_LOAD_CACHE = "com.selvilia.bird.sounds.appsmix.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.selvilia.bird.sounds.appsmix.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.selvilia.bird.sounds.appsmix.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.selvilia.bird.sounds.appsmix.AudioCache.action.DELETE";

    /**
     * Actions of the broadcasts this service sends through LocalBroadcastManager; every one
     * carries CATEGORY_DEFAULT, so a receiver's filter must also list that category for the intent
     * to match.
     */
    public static final String BROADCAST_DOWNLOADING = "com.selvilia.bird.sounds.appsmix.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.selvilia.bird.sounds.appsmix.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.selvilia.bird.sounds.appsmix.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOCAL_SAVED = "com.selvilia.bird.sounds.appsmix.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOCAL_LOADED = "com.selvilia.bird.sounds.appsmix.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.selvilia.bird.sounds.appsmix.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.selvilia.bird.sounds.appsmix.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.selvilia.bird.sounds.appsmix.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE  = "com.selvilia.bird.sounds.appsmix.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extra keys shared by the start intents, the helper services and the broadcasts; error
     * broadcasts carry the item key or the downloader's message in EXTRA_FILE.
     */
    public static final String EXTRA_FROM_URI = "com.selvilia.bird.sounds.appsmix.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.selvilia.bird.sounds.appsmix.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.selvilia.bird.sounds.appsmix.extra.FILE";
    public static final String EXTRA_FILENAME = "com.selvilia.bird.sounds.appsmix.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.selvilia.bird.sounds.appsmix.extra.STATUS";
    public static final String EXTRA_ACCEPT_HEADER = "com.selvilia.bird.sounds.appsmix.extra.ACCEPT_HEADER";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.selvilia.bird.sounds.appsmix.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.selvilia.bird.sounds.appsmix.extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUTOPLAY = "com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.selvilia.bird.sounds.appsmix.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.selvilia.bird.sounds.appsmix.extra.KEY";
    public static final String EXTRA_PATH = "com.selvilia.bird.sounds.appsmix.extra.PATH";
    public static final String EXTRA_TIMESTAMP =  "com.selvilia.bird.sounds.appsmix.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE =  "com.selvilia.bird.sounds.appsmix.extra.ERROR_MESSAGE";

    /**
     * Name of the cache file whose save is in flight, or empty when idle; startSaver skips a
     * repeat request for the same name and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Wall-clock milliseconds of the last completed save; compared with lastChangeTime by
     * hasUnsavedChanges to decide whether a save is needed.
     */
    private long lastSaveTime;
    /**
     * Set whenever an item's state changes or a loaded map is adopted, so the next
     * saveCurrentCache writes the map.
     */
    private long lastChangeTime;

    /**
     * Name of the cache file the loader is reading for this service, or empty; loader results for
     * other names are ignored, except merge loads.
     */
    private String loadingFile;
    /**
     * File name to load once the running save ends; each saver outcome starts it through loadFile
     * and clears it.
     */
    private String queuedFile = "";

    /**
     * Cache file the active map belongs to; downloads carry it so results can be matched to this
     * map, and it stays empty until setCurrentFile or switchCache sets it.
     */
    private String currentFile = "";
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Attached as the delete listener of every map this service adopts, turning each map delete
     * result into a DELETED broadcast or an error broadcast with a readable message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the same 1024 that getDefaultCacheSize returns and that switchCache passes, so
     * a map exists before any cache file is chosen.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, mapListener);
    /**
     * Keys whose downloads this instance is tracking; reset to null each time the last key is
     * removed, so every read must check for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Count of shown foreground download notifications not yet matched by a finished, cancelled or
     * failed download; clamped at zero, and reaching zero triggers a save and stopForeground.
     */
    private int activeDownloads;
    /**
     * Static so maps outlive one service instance within the process; keyed by cache file name and
     * created lazily by registerCacheMap as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set as the status listener of each adopted map: records the change time so the map is saved
     * later, broadcasts the new state, then forwards to statusListener when one is set.
     */
    private AudioCacheManager.StatusListener cacheStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(key, state);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, state);
            }

        }
    };
    private AudioCacheManager.StatusListener statusListener;

    /**
     * Handles loader results in two modes: merge-and-delete loads started by requestLoad fold
     * another file's map into the active one and remove that file, while plain loads started by
     * loadFile adopt the map of currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvilia.bird.sounds.appsmix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // merge the loaded map into the current one and delete its file
                        if (!filename.equals(AudioCacheService.this.currentFile)) {
                            // The loaded map is looked up in the static registry by its file name;
                            // when no map is registered there, nothing changes and no LOADED
                            // broadcast is sent.
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = AudioCacheService.this.mapListener;
                                map.statusListener = AudioCacheService.this.cacheStatusListener;
                                // mergeFrom is called on the loaded map with the active map as its
                                // argument, and the loaded map is then kept as the active map and
                                // registered under currentFile, replacing the entry stored for
                                // that name.
                                if (!(map == AudioCacheService.this.cache || AudioCacheService.this.cache == null)) {
                                    map.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = map;
                                AudioCacheService.registerCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs as a background task whose
                                // result is not used.
                                File source = AudioCacheService.this.getFileStreamPath(filename);
                                String filePath = source.getAbsolutePath();
                                if (source.exists()) {
                                    new FileDeleteTask(new DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean success) {
                                        }
                                    }).execute(filePath);
                                }
                                // The not-found flag makes requestLoad skip this name from now on,
                                // and removing it from the registry stops getCacheMap and
                                // findDownloadedFile from returning the merged-away map.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (!(filename == null || filename.length() <= 0 || AudioCacheService.cacheMaps == null)) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                // Counts the merge as a change so the next saveCurrentCache writes
                                // the combined entries under currentFile.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFile)) {
                        // loadingFile is cleared only after this call, so when the loader left no
                        // map in the registry the loadFile inside switchCache sees the same name
                        // still loading and does not start a second load.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFile)) {
                            AudioCacheService.this.queuedFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.selvilia.bird.sounds.appsmix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.selvilia.bird.sounds.appsmix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file during a merge load is flagged so requestLoad stops asking for
                // it, while a missing file on a plain load is reported as a generic error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.selvilia.bird.sounds.appsmix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped; only the plain load in loadingFile produces
                // an error broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) && filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Receives saver outcomes; each of the three clears savingFile and then starts the queued
     * load, so a queued load always waits for the running save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvilia.bird.sounds.appsmix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // Only a successful save moves lastSaveTime, so after a cancel or an error the
                    // changes still count as unsaved; this time is taken when the broadcast
                    // arrives, so changes dated earlier count as saved.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFile = "";
                    if (!(AudioCacheService.this.queuedFile == null || AudioCacheService.this.queuedFile.length() <= 0)) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else if ("com.selvilia.bird.sounds.appsmix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if (!(AudioCacheService.this.queuedFile == null || AudioCacheService.this.queuedFile.length() <= 0)) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else if ("com.selvilia.bird.sounds.appsmix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (!(AudioCacheService.this.queuedFile == null || AudioCacheService.this.queuedFile.length() <= 0)) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader results; a result concerns the active map when its download was
     * started for currentFile or when its key is already in the map, and completed downloads for
     * other files are also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrentFileMap;
            String key;
            boolean isMapPending = false;
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Example: a download started while currentFile was a.cache and delivered after a
            // switch to b.cache gives false here, so only the key's presence in the active map can
            // make it count.
            if (cacheFilename == null || !cacheFilename.equals(AudioCacheService.this.currentFile)) {
                isCurrentFileMap = false;
            } else {
                isCurrentFileMap = true;
            }
            if (FileDownloader.BROADCAST_DOWNLOADING.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                // Marking the key pending here lets later completion, cancel and error results
                // find it and decrement activeDownloads.
                if (url != null && url.length() > 0 && (isCurrentFileMap || AudioCacheService.this.cache.contains(url))) {
                    String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.cache.setState(url, CacheState.DOWNLOADING);
                    AudioCacheService.this.markPending(url);
                    AudioCacheService.this.broadcastDownloading(url, destinationPath);
                }
            }
            // The action matches at most one of these constants, so this separate if works like
            // the else-if chain that follows it.
            if (FileDownloader.BROADCAST_DOWNLOADED.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrentFileMap || AudioCacheService.this.cache.contains(url)) {
                        String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // setSaved comes before the state change so the status listener, which
                        // records the change time, fires with the item already flagged as saved.
                        AudioCacheService.this.cache.setSaved(url, true);
                        AudioCacheService.this.cache.setState(url, CacheState.DOWNLOADED);
                        // The autoplay intent is sent only after the file is stored; a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplay = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Pending status is read before the key is removed from pendingDownloads;
                        // reversing the order would make every download look untracked and leave
                        // activeDownloads high.
                        if (isCurrentFileMap || AudioCacheService.this.isPending(url)) {
                            isMapPending = true;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(url);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, destinationPath);
                        // Example: with activeDownloads at 2, the first completion leaves 1 and
                        // the notification stays; the second brings it to 0, starts a save if
                        // anything changed and removes the notification.
                        if (isMapPending) {
                            AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentFileMap) {
                        // the download belongs to another cache file, let the updater store it there
                        String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values are needed for the updater to place the file; when any
                        // is missing or empty the result is not forwarded.
                        if (!(cacheFilename == null || cacheFilename.isEmpty() || url == null || url.isEmpty() || destinationPath == null || destinationPath.isEmpty())) {
                            // Copies every extra of the downloader result, autoplay included, then
                            // sets the file name, key and path under the keys the updater reads;
                            // ContextCompat starts it as a foreground service on newer Android
                            // versions.
                            Intent startUpdater = new Intent("com.selvilia.bird.sounds.appsmix.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                startUpdater.putExtras(intent.getExtras());
                            }
                            startUpdater.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                            startUpdater.putExtra(AudioCacheService.EXTRA_KEY, url);
                            startUpdater.putExtra(AudioCacheService.EXTRA_PATH, destinationPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, startUpdater);
                        }
                    }
                }
            } else if (FileDownloader.BROADCAST_PROGRESS.equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFileMap || AudioCacheService.this.cache.contains(key))) {
                    // Both values default to 0 when the downloader omits them.
                    long progress = intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);
                    String name = intent.getStringExtra(EXTRA_TO_PATH);
                    if (name != null) {
                        // Only the last segment of the target path is shown, with '/' tried first,
                        // so /x/y/a.mp3 shows a.mp3; a name with neither is shown whole
                        int slash = name.lastIndexOf('/');
                        if (slash < 0) {
                            slash = name.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            name = name.substring(slash + 1);
                        }
                    } else {
                        name = "";
                    }
                    // Notifying with the same id used by startForeground updates the foreground
                    // notification in place, and setOnlyAlertOnce keeps these updates silent.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progress, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFileMap || AudioCacheService.this.cache.contains(key))) {
                    AudioCacheService.this.cache.setState(key, CacheState.CANCELLED);
                    if (isCurrentFileMap || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if (FileDownloader.BROADCAST_ERROR.equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFileMap || AudioCacheService.this.cache.contains(key))) {
                    AudioCacheService.this.cache.setState(key, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With no message a generic error broadcast is sent; otherwise the message
                    // goes out under the same BROADCAST_ERROR action.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        // the error message is passed on in the FILE extra
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILE, errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (isCurrentFileMap || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which stores downloads in cache files other than
     * the active one; only keys still pending here change activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PendingIntent autoplay;
            if ("com.selvilia.bird.sounds.appsmix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String savedPath = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        autoplay = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Pending keys are released from the count; the returns below stop the
                    // DOWNLOADED broadcast after this block from being sent a second time.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, savedPath);
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    // Keys not tracked by this instance still get one DOWNLOADED broadcast so
                    // listeners learn the file path.
                    AudioCacheService.this.broadcastDownloaded(key, savedPath);
                }
            } else if ("com.selvilia.bird.sounds.appsmix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancels and errors from the updater only release pending keys and send no
                // broadcast of their own.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.selvilia.bird.sounds.appsmix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches start intents by action and returns START_NOT_STICKY, so the system never
     * redelivers a null intent here; callers must always set an action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String cacheFilename;
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty or absent file name falls back to currentFile; when both are empty,
            // startSaver ignores the request.
            cacheFilename = intent.getStringExtra(EXTRA_FILENAME);
            if ((cacheFilename == null || cacheFilename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                cacheFilename = this.currentFile;
            }
            // With ONLY_IF_CHANGED the save runs only when lastChangeTime is newer than
            // lastSaveTime; without it the save always starts.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCacheFile(cacheFilename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            cacheFilename = intent.getStringExtra(EXTRA_FILENAME);
            if ((cacheFilename == null || cacheFilename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                cacheFilename = this.currentFile;
            }
            // loadFile ignores a name that is already loading and drops a matching queued load.
            loadFile(cacheFilename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else {
            if (action.equals(ACTION_DOWNLOAD)) {
                // Forwards the overwrite and autoplay flags and the optional PendingIntent from
                // the intent to startDownload.
                startDownload(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } else if (action.equals(ACTION_DELETE)) {
                deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
            }
        }
        // after the process is killed the service is not restarted until a new start command
        // arrives
        return START_NOT_STICKY;
    }

    /**
     * Same value this class passes when it creates maps.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Builds one shared builder on the audio_cache channel created in onCreate; it is ongoing and
     * alerts only once, and later callers change only its text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O on, a notification must name an existing channel, so this low-importance
        // channel is created before any download notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // a quiet channel that is hidden on the lock screen
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already made a map; it is replaced only when missing or equal to
        // the shared EMPTY_CACHE instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
            this.cache = new AudioCacheMap(1024, this.mapListener);
        }
        this.cache.statusListener = this.cacheStatusListener;
        // Each receiver is created and registered only once, guarded by a null field, so repeated
        // onCreate calls cannot register duplicates.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
            intentFilter.addAction(FileDownloader.BROADCAST_DOWNLOADING);
            intentFilter.addAction(FileDownloader.BROADCAST_PROGRESS);
            intentFilter.addAction(FileDownloader.BROADCAST_CANCELLED);
            intentFilter.addAction(FileDownloader.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvilia.bird.sounds.appsmix.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvilia.bird.sounds.appsmix.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvilia.bird.sounds.appsmix.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no result can change state during teardown; the save
     * started afterwards therefore completes without this instance seeing its SAVED broadcast.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveCurrentCache();
        // Listeners are detached because the map may stay in the static registry after this
        // service is gone; afterwards every public getter and setter sees a null map and returns
        // its default.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each call adds one to activeDownloads, matched by one decrement when that download finishes,
     * is cancelled or fails.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the name from the registry; a null or empty name is ignored.
     */
    public static void registerCacheMap(String cacheFile, AudioCacheMap cache) {
        if (cacheFile != null && cacheFile.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(cacheFile, cache);
                } else {
                    cacheMaps.remove(cacheFile);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String cacheFile) {
        // Returns null for an empty name or before any map has been registered.
        if (cacheFile != null && cacheFile.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheFile);
        }
        return null;
    }

    /**
     * the saved copy of key in any registered cache map, or null when none is on the device
     */
    static String findDownloadedFile(String key) {
        // Scans registered maps in the registry's iteration order and returns the first path that
        // is marked downloaded and still exists on disk.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.isDownloaded(key) && new File(map.getFilePath(key)).exists()) {
                    return map.getFilePath(key);
                }
            }
        }
        return null;
    }

    /**
     * Persists a per-file flag in the private preferences file read by requestLoad, so a file that
     * is missing or merged away is not requested again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Strictly newer: a change and a save at the same millisecond count as saved, and with both at
     * 0 nothing is saved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Creates the set on first use because it is reset to null whenever it empties.
     */
    private void markPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key, so it can be called at any time.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * The map is registered before the saver starts because the saver intent carries only the file
     * name; starting a save of another name replaces savingFile, so later results for the earlier
     * name are ignored.
     */
    private void startSaver(String filename, AudioCacheMap sourceCache) {
        if (filename != null && filename.length() > 0 && sourceCache != null && !filename.equals(this.savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, sourceCache);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            this.savingFile = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    private void saveCacheFile(String filename) {
        startSaver(filename, this.cache);
    }

    /**
     * A repeat request for the name already loading is ignored; clearing a matching queuedFile
     * keeps the saver receiver from loading it a second time.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            this.loadingFile = filename;
            startService(loaderIntent);
            if (filename.equals(this.queuedFile)) {
                this.queuedFile = "";
            }
        }
    }

    /**
     * Without a registered map for the name, a fresh empty map is registered and a load is
     * started; otherwise the existing map is adopted with this service's listeners and, when merge
     * is true, takes in the active map's entries; currentFile changes last in both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap existingCache = getCacheMap(filename);
        if (existingCache == null) {
            this.cache = new AudioCacheMap(1024, this.mapListener);
            this.cache.statusListener = this.cacheStatusListener;
            registerCacheMap(filename, this.cache);
            loadFile(filename);
        } else {
            existingCache.deleteListener = this.mapListener;
            existingCache.statusListener = this.cacheStatusListener;
            if (merge && !(this.cache == null || existingCache == this.cache)) {
                existingCache.mergeFrom(this.cache);
            }
            this.cache = existingCache;
        }
        this.currentFile = filename;
    }

    /**
     * Nothing is saved unless a change is newer than the last save, and startSaver ignores an
     * empty currentFile.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(this.currentFile, this.cache);
        }
    }

    /**
     * The state goes out as its enum name and the item key under EXTRA_FILE.
     */
    private void broadcastStatusChanged(String key, CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, key);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when a requested key already has a downloaded file on disk, in place of a new download.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String cacheFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOCAL_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, cacheFilename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String cacheFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOCAL_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, cacheFilename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String cacheFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, cacheFilename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with no key and no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error tied to one item key with a readable message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, key);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The item setters write to the active map and do nothing once onDestroy has cleared it.
     */
    public final void setItemStatus(String key, CacheState status) {
        if (this.cache != null) {
            this.cache.setState(key, status);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheState status) {
        if (this.cache != null) {
            this.cache.setSizeAndState(key, size, status);
        }
    }

    public final void setItemSize(String key, int size) {
        if (this.cache != null) {
            this.cache.setSize(key, size);
        }
    }

    public final void setItemSaved(String key, boolean saved) {
        if (this.cache != null) {
            this.cache.setSaved(key, saved);
        }
    }

    /**
     * Returns true when the key is already pending, already on disk, or a download was started;
     * returns false when there is no map, the key is empty, or CachePolicy refuses downloads.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }
        if (this.cache != null && key != null && key.length() > 0) {
            // Without overwrite, a downloaded key whose file still exists is reset to READY and
            // reported as already cached; a file missing from disk falls through to a new
            // download.
            if (!overwrite && this.cache.isDownloaded(key)) {
                String downloadedPath = this.cache.getFilePath(key);
                if (new File(downloadedPath).exists()) {
                    this.cache.setState(key, CacheState.READY);
                    broadcastAlreadyInCache(key, downloadedPath);
                    return true;
                }
            }
            if (CachePolicy.canDownload()) {
                this.cache.setState(key, CacheState.QUEUED);
                // The cache directory is created before the temporary target path is made, and
                // that path is stored on the item so getFilePath returns it in the download intent
                // and afterwards.
                new File(this.cache.getDirectory()).mkdirs();
                String filePath = this.cache.createTempPath(key);
                this.cache.setPath(key, filePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, key);
                downloadIntent.putExtra(EXTRA_TO_PATH, this.cache.getFilePath(key));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // currentFile goes with the request so result receivers can tell whether it
                // belongs to the active map.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The caller's overwrite flag only decides whether the on-disk check above is
                // skipped; the downloader always receives false.
                downloadIntent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
                ArrayList<String> nonAudioList = new ArrayList<>();
                nonAudioList.add("text/html");
                // Responses typed text/html are listed for the downloader to refuse.
                downloadIntent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, nonAudioList);
                // The foreground notification is shown, and the count raised, before the
                // downloader service starts.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                markPending(key);
                return true;
            }
        }
        return false;
    }

    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the state change arrives later
     * through the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String key) {
        if (this.cache != null && key != null && key.length() > 0) {
            CacheState status = this.cache.getState(key);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFile);
                startService(intent);
            }
        }
    }

    public final boolean deleteCache(String key) {
        // Returns false when there is no map, the key is empty, CachePolicy refuses, or the item
        // is not marked downloaded; true means deletion began or the stale flag was reset, not
        // that the file is already gone.
        if (this.cache == null || key == null || key.length() <= 0 || !CachePolicy.canDownload() || !this.cache.isDownloaded(key)) {
            return false;
        }
        String localPath = this.cache.getFilePath(key);
        if (localPath != null && localPath.length() > 0) {
            if (new File(localPath).exists()) {
                // The file is removed on a background task, and the item is reset to READY and
                // reported as deleted only when that succeeds; otherwise an error with the path is
                // broadcast.
                new FileDeleteTask(new DeleteCallback() {
                    @Override
                    public final void onDeleteFinished(boolean success) {
                        if (success) {
                            AudioCacheService.this.cache.setSaved(key, false);
                            AudioCacheService.this.cache.setState(key, CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(key, localPath);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, localPath));
                    }
                }).execute(localPath);
            } else {
                // A file already missing from disk is reset at once without a DELETED broadcast.
                this.cache.setSaved(key, false);
                this.cache.setState(key, CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Example: with currentFile a.cache, switching to b.cache registers and saves the a.cache map,
     * then adopts or loads b.cache without merging; when no file was set yet, the entries gathered
     * so far are merged into the new file's map instead.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                registerCacheMap(this.currentFile, this.cache);
                saveCacheFile(this.currentFile);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Skips names flagged as not found and the active file; the loader runs in merge-and-delete
     * mode, and since loadingFile is not set, its result is handled only by the merge branch of
     * the loader receiver.
     */
    public final void requestLoad(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * The getters read the active map and return an empty value or empty item when it is null
     * after onDestroy.
     */
    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (this.cache != null) {
            return this.cache.contains(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (this.cache != null) {
            return this.cache.isDownloaded(key);
        }
        return false;
    }

    /**
     * the path of a file name of the cache directory
     */
    public final String getCachedFilePath(String fileName) {
        // Joins the given name onto the active map's directory.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public final String getFilePath(String key) {
        if (this.cache != null) {
            return this.cache.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (this.cache != null) {
            return this.cache.getFileName(key);
        }
        return "";
    }
}
