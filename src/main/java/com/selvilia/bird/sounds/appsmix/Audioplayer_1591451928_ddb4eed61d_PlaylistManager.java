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

public class Audioplayer_1591451928_ddb4eed61d_PlaylistManager extends IntentService {

    /**
     * Every action string is built on this prefix. onHandleIntent and onStartCommand match an
     * action by string equality.
     */
    private static final String ACTION_PREFIX = "com.selvilia.bird.sounds.appsmix.Audioplayer_1591451928_ddb4eed61d.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These actions go out only through LocalBroadcastManager, so only receivers in this process
     * get them.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.selvilia.bird.sounds.appsmix.PlaylistManager.";
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the product does not overflow
     * before it widens to long.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hrs

    /**
     * This preferences file holds a single entry, under the STATUS key: the name of the last
     * PlaylistStatus set.
     */
    private static final String SHARED_PREFERENCES = "com.selvilia.bird.sounds.appsmix.Audioplayer_1591451928_ddb4eed61d.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads them on the worker thread. Once cancelled is set, it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each holds the loader or builder currently in use, so the main thread can cancel it. Each is
     * replaced on every load, save or expand.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager localBroadcaster;

    /**
     * The field is static, so it outlives any one service instance and is shared with other
     * components through the static getter and setter.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1591451928_ddb4eed61d_PlaylistManager() {
        super("Audioplayer_1591451928_ddb4eed61d_PlaylistManager");
    }

    /**
     * Callers use this to start a load that accepts the saved file whatever its age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591451928_ddb4eed61d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This cancels unfinished work when the service goes away. A save in progress is left alone.
     */
    @Override
    public void onDestroy() {
        // While a save is running, playlistStorage is the saving loader, so marking it cancelled
        // is skipped here.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this once per queued intent, one at a time. For a given action, status
     * is set first, then the work runs, then a broadcast reports the result.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the 24-hour default applies. newLoadIntent always puts 0,
                // which accepts any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    // Try to load playlist from disk.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist that loaded but was
                    // cancelled is still reported as an error.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);

                    } else {
                        // Broadcast intent indicating we were unable to read a playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status field here is whatever loadPlaylist left, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename gets here without any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist;
                String playlistId;
                boolean saveAfterExpanding;
                setStatus(PlaylistStatus.EXPANDING);

                // Use currentPlaylist as basis for generating new, expanded playlist.
                final Playlist sourcePlaylist = getCurrentPlaylist();
                playlist = sourcePlaylist;

                // Try to create a playlist, if required.
                if (playlist != null) {
                    int filesResId, titlesResId, descriptionsResId, typesResId;
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when absent, so callers must supply all four
                    // array ids for getStringArray to find them.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because only "" is rejected. savePlaylist
                    // then turns down the null name and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Create new, expanded playlist.
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field so onStartCommand can cancel it
                            // mid-build. It keeps the source id and title and copies the metadata
                            // fields below.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);

                                playlistBuilder.artwork = playlist.artwork;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.link = playlist.link;
                                playlistBuilder.language = playlist.language;
                                playlist = playlistBuilder
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancelled builder wins over a playlist that build() returned.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Pass the playlist that was expanded to AudioService.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        // This replaces currentPlaylist with the expanded playlist before
                        // receivers are told.
                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                            // The expanded playlist is saved under the same filename extra that
                            // was checked above.
                            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses whatever currentPlaylist holds right now. A null there gives
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, already handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives. A cancel therefore takes effect right
     * away, not after the queued work ahead of it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loads, was not cancelled or failed, and passes the
     * age check. On every other path it returns null and sets status to say why, except a
     * cancelled or failed load, which leaves status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        // The loader is kept in the field so a cancel from the main thread can reach it during
        // load().
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Taken before load(), so time spent in load() does not count toward the age.
                long now = System.currentTimeMillis();

                playlistStorage.load(this, filename);

                // A cancelled or failed load skips the age check and the read, so playlist stays
                // null.
                if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
                    final long ageInMilliseconds = now - playlistStorage.timestamp;
                    // Example: with a max age of 86,400,000 and a load 25 hours ago, the age is
                    // 90,000,000, which is stale. A negative age, meaning the timestamp lies ahead
                    // of now, is also stale.
                    if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
                        // If the playlist is older than maxAgeInMilliseconds, mark it stale and return null.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Read the playlist.
                    playlist = playlistStorage.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to the named file. Any failure, including a null playlist or a null or
     * empty filename, ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Try to save an existing playlist to disk.
        boolean errorSaving = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy does not cancel this loader.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    errorSaving = true;
                    e.printStackTrace();
                }
            }
        } else {
            errorSaving = true;
        }

        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                // writeStatus stores name(), so valueOf maps the stored string back to the same
                // constant.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The status is kept both in the field, for broadcasts, and in preferences, for other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously, so a readStatus that runs after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand can end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Both success broadcasts call this before sending, so receivers can read the new playlist
     * right away.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // Broadcast intent indicating we were able to read a playlist.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Store latest playlist for use by main activity.
        Audioplayer_1591451928_ddb4eed61d_PlaylistManager.setCurrentPlaylist(playlist);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // playlist.id needs a non-null playlist. The only caller reaches here just when the load
        // returned one.
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Broadcast intent indicating we were able to create a playlist.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Store latest playlist for use by main activity.
        Audioplayer_1591451928_ddb4eed61d_PlaylistManager.setCurrentPlaylist(playlist);

        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcast intent indicating we were able to save a playlist.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra comes from the status field, so callers call setStatus before this. A null
     * filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast intent indicating we were not able to load, expand or save a playlist.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if ((playlistId != null)) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcaster.sendBroadcast(broadcastIntent);
    }
}
