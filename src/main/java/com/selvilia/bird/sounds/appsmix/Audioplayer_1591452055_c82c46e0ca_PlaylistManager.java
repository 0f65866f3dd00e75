/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the status
 * field and in shared preferences, so other components can poll it through readStatus and the
 * isLoading, isExpanding and isSaving helpers. A successful load or expand replaces the static
 * loadedPlaylist, which outlives any one service instance. A save writes that playlist, or the
 * freshly expanded one, to a file. Cancel requests skip the queue in onStartCommand and mark the
 * running loader or builder as cancelled.
 */
package com.selvilia.bird.sounds.appsmix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591452055_c82c46e0ca_PlaylistManager extends IntentService {

    /**
     * Serves both as the prefix of action and broadcast names and as the name of the shared
     * preferences file that holds the status.
     */
    public static final String PREFIX = "com.selvilia.bird.sounds.appsmix.Audioplayer_1591452055_c82c46e0ca.PlaylistManager";
    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so a playlist set by one service instance stays visible to getLoadedPlaylist after
     * the service is destroyed and started again; ACTION_SAVE writes whatever is held here.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * The volatile fields below are written from onStartCommand on the main thread and read on the
     * worker thread that runs onHandleIntent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, by ACTION_CANCEL, so once set every later load or expand in this
     * service instance reports cancellation; a new instance starts at false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1591452055_c82c46e0ca_PlaylistManager() {
        super("Audioplayer_1591452055_c82c46e0ca_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any playlist read without
     * error is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591452055_c82c46e0ca_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            final String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand replaces
        // the loaded playlist and may save it afterwards.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the saver during ACTION_SAVE, so it is not marked cancelled
        // while the status is SAVING.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, stale means older than one day: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, since a cancelled loader makes
                    // loadPlaylist return null, which would otherwise be reported as not loaded.
                    boolean wasCancelled = cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled());
                    if (wasCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastNewPlaylist(filename, playlist);
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the current
                        // status travels in EXTRA_STATUS so receivers can tell the cases apart.
                        broadcastNoPlaylist(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion starts from whatever the last load or expand left in the static
                // field, and its id is kept so error broadcasts can name it.
                final Playlist prevPlaylist = loadedPlaylist;
                if (prevPlaylist != null) {
                    String prevId = prevPlaylist.id;
                    // Missing resource extras default to 0, which is not a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int fileIdsResourceID = intent.getIntExtra(EXTRA_FILES_RES, 0);
                    final int titleIdsResourceID = intent.getIntExtra(EXTRA_TITLES_RES, 0);
                    final int descriptionIdsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
                    final int trackTypeIdsResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);
                    final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra gives null, which passes this test; savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist playlist = expandPlaylist(prevPlaylist, fileIdsResourceID, titleIdsResourceID, descriptionIdsResourceID, trackTypeIdsResourceID);
                    boolean wasCancelled = (expander != null) && expander.isCancelled();
                    if (wasCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The previous playlist is handed to AudioService before
                        // broadcastPlaylistExpanded replaces loadedPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(prevPlaylist);
                        broadcastPlaylistExpanded(playlist);
                        if (savePlaylist) {
                            // Saving afterwards moves the status on from EXPANDED to SAVING and
                            // then to SAVED or ERROR_SAVING, each outcome with its own broadcast.
                            savePlaylist(playlist, playlistFileName);
                        }
                    } else if (!cancelled) {
                        // A cancel before the build was reported by expandPlaylist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, prevId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared loadedPlaylist; if nothing has been loaded yet, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The check runs here on the main thread so it is not queued behind a running load or
        // expand.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // The flag, the loader state and the builder cancel are all set, so whichever step is
            // running, or is queued next, sees the cancellation.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent still goes to super, so it is queued and later reaches onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the file with a new loader kept in the field so onStartCommand and onDestroy can
     * cancel it. Returns null on cancel, loader failure, a missing file, an I/O error or a stale
     * file; only a fresh file yields a playlist, which is also passed to
     * AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before reading, so the age is measured from the moment the load
            // started.
            final long loadTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                return playlist;
            }
            final long ageMillis = loadTimeMillis - loader.timestamp;
            // Example with maxAge 86,400,000: a file stamped 90,000,000 ms before the load has age
            // 90,000,000 and is STALE; a timestamp in the future gives a negative age and is also
            // STALE. A maxAge of 0 or less skips the check.
            if ((maxAge > 0) && ((ageMillis < 0) || (ageMillis > maxAge))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reuses the loader field for writing, which is why onDestroy checks for SAVING before
     * cancelling it. A null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING plus an error broadcast; success returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        final boolean valid = (playlist != null) && (filename != null) && !"".equals(filename);
        if (valid) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Builds a new playlist with the given one's id, title, description, author, artwork and link,
     * and with tracks from four string-array resources. If cancelled beforehand it returns null
     * after setting CANCELLED_EXPANDING and broadcasting the error itself.
     */
    private Playlist expandPlaylist(Playlist playlist, int fileIdsResourceID, int titleIdsResourceID, int descriptionIdsResourceID, int trackTypeIdsResourceID) {
        Playlist result = null;
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
        } else if (playlist != null) {
            final Resources res = getResources();
            if (res != null) {
                // The builder is stored in the field while addTracks and build run, so a cancel
                // arriving on the main thread can reach it.
                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (expander != null) {
                    final String[] files = res.getStringArray(fileIdsResourceID);
                    final String[] titles = res.getStringArray(titleIdsResourceID);
                    final String[] descriptions = res.getStringArray(descriptionIdsResourceID);
                    final String[] trackTypes = res.getStringArray(trackTypeIdsResourceID);
                    expander.description = playlist.description;
                    expander.author = playlist.author;
                    expander.artwork = playlist.artwork;
                    expander.link = playlist.link;
                    result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return result;
    }

    /**
     * Keeps the in-memory copy for broadcasts and onDestroy, and stores the name for readStatus in
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status can be read as soon as this
                // returns; setStatus runs from onHandleIntent on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNoPlaylist(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so a receiver can tell, for example, NOT_FOUND from STALE.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before the broadcast, so a receiver that calls
            // getLoadedPlaylist gets the expanded one.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNewPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            // Set before broadcasting, so receivers of the loaded broadcast find this playlist
            // through getLoadedPlaylist.
            loadedPlaylist = playlist;
            broadcastPlaylistLoaded(filename, playlist.id);
        }
    }

    /**
     * EXTRA_STATUS is always set, while filename and playlist id are added only when known, so
     * receivers must allow them to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
