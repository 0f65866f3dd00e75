/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. Each start
 * intent carries an action that onHandleIntent dispatches on; results go out as local broadcasts,
 * and progress is kept as a PlaylistStatus in a volatile field and in private SharedPreferences,
 * which readStatus, isLoading, isSaving and isExpanding read. The static lastPlaylist passes
 * playlists between requests: a successful load or expansion stores into it, and expand and save
 * requests read their source from it, so an expand needs a prior load or setCurrentPlaylist.
 * Cancel requests are acted on in onStartCommand, on the main thread, by setting flags that the
 * worker checks after its work.
 */
package com.selvilia.bird.sounds.appsmix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Playlist Manager is an IntentService that is used behind the scenes to
 * load, expand and save playlists.
 */
public class Audioplayer_1591451975_63e7fc866d_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name is built on this prefix, and getActionPrefix exposes it.
   */
  private static final String ACTION_PREFIX =
    "com.selvilia.bird.sounds.appsmix.Audioplayer_1591451975_63e7fc866d.PlaylistManager.";
  private static final String ACTION_LOAD =
      ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE =
      ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND =
      ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL =
      ACTION_PREFIX + "action.CANCEL";
  /**
   * Receivers filter on these actions; each broadcast this service sends also adds
   * CATEGORY_DEFAULT.
   */
  public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  public static final String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR =
    BROADCAST_PREFIX + "ERROR";
  /**
   * Sent in requests and echoed in the LOADED, NOT_LOADED and SAVED broadcasts, and in error
   * broadcasts when it is non-null.
   */
  public static final String EXTRA_FILENAME =
      "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS; createLoadIntent always passes 0
   * instead.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
  public static final String EXTRA_PLAYLIST_ID =
      "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS =
      "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS";
  /**
   * IDs of string-array resources read during expansion; each one defaults to 0 when the extra is
   * absent.
   */
  private static final String EXTRA_FILES_RES_ID =
      "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * The status is stored under PREF_STATUS in this private file, so it outlives the service
   * instance.
   */
  private static final String PREF_FILE =
      "com.selvilia.bird.sounds.appsmix.Audioplayer_1591451975_63e7fc866d.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  /**
   * Static so it survives between service instances; holds the latest loaded or expanded playlist
   * and is the source for EXPAND and SAVE.
   */
  private static Playlist lastPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker; nothing in this class clears it.
   */
  private volatile boolean cancelled;
  /**
   * The builder and loader currently in use are kept so that cancel and onDestroy can stop them.
   */
  private volatile Playlist.PlaylistBuilder builder;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1591451975_63e7fc866d_PlaylistManager() {
    super("Audioplayer_1591451975_63e7fc866d_PlaylistManager");
  }

  /**
   * Carries the current status name so receivers can tell which step failed.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Max age 0 makes loadPlaylist accept the file whatever its timestamp; the caller still has to
   * start the service with this intent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1591451975_63e7fc866d_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return lastPlaylist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    lastPlaylist = playlist;
  }

  /**
   * These read the stored status rather than the field, so they need no service instance;
   * EXPANDING makes both isLoading and isSaving return true.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Returns a Playlist only if the loader neither failed nor was cancelled and the data is young
   * enough; every other path returns null, and the caller tells the cases apart by status.
   * Example: with the default max age of 86,400,000 ms, data stamped 90,000,000 ms earlier is
   * STALE; a future timestamp gives a negative age and is also STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return playlist;
    }
    try {
      // Captured before loading, so the time load() takes does not count toward the age.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      // A cancelled or failed loader sets no status here, which leaves LOADING in place for the
      // caller.
      if (!loader.isCancelled() && !loader.isFailed()) {
        long age = (now - loader.timestamp);
        // A max age of zero or less accepts data of any age.
        if ((maxAgeMillisecs <= 0)
            || ((age >= 0) && (age <= maxAgeMillisecs))) {
          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);

          // AudioService is told only about fresh playlists, and before the LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);

        } else {
          setStatus(PlaylistStatus.STALE);
        }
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
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
   * error broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean ok = false;
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      // Start saving the playlist.
      ok = true;
      setStatus(PlaylistStatus.SAVING);

      // Save the playlist to the specified file.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        // Clearing ok sends the failure through the shared error report below.
        ok = false;
        e.printStackTrace();
      }
    }

    // Report an error if unable to save the playlist file.
    if (!ok) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored; stored values come from status.name() in
   * writeStatus, so valueOf maps them back.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
        PREF_FILE, MODE_PRIVATE);
    if ((sharedPreferences != null) && sharedPreferences.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Every status change goes through here, so the field and the stored value stay in step.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatus(PREF_STATUS, status);
  }

  private void writeStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is stored before the caller goes on to
        // broadcast.
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any handler runs; onCreate precedes onStartCommand and onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While status is SAVING the loader is left alone; otherwise a loader that is still loading or
    // saving is marked CANCELLED. An unfinished builder is cancelled in both cases.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((builder != null) && (builder.isPending() || builder.isRunning())) {
      builder.cancel();
    }
    super.onDestroy();
  }

  /**
   * Loads an existing playlist or expands a new playlist and saves it with a
   * given filename.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Set before the filename is checked, so even a bad request passes through LOADING.
      setStatus(PlaylistStatus.LOADING);

      // Load the playlist from the given file.
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMillisecs = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      Playlist playlist = null;
      if ((filename != null) && !"".equals(filename)) {
        playlist = loadPlaylist(filename, maxAgeMillisecs);
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      // A cancellation found after the load replaces the result with CANCELLED_LOADING even if a
      // playlist was built. The builder checked here is whatever an earlier EXPAND on this
      // instance left behind.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ((loader != null) && loader.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ((builder != null) && builder.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null) {
        // Broadcast the playlist metadata.
        if (playlist != null) {
          Intent responseIntent = new Intent();
          responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Only a successful load replaces lastPlaylist, so after a failure the previous playlist
          // stays available to expand and save.
          lastPlaylist = playlist;
          responseIntent.putExtra(EXTRA_FILENAME, filename);
          responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(responseIntent);
        }
      } else {
        // The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart, or see LOADING
        // left by a failed or cancelled loader.
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        responseIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(responseIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      // Expand the audio playlist metadata.
      Playlist playlist = null;
      // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the source partway
      // through the expansion.
      final Playlist source = lastPlaylist;
      if (source == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String playlistId = source.id;
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId =
          intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename turns saving off; a null one passes this test, and savePlaylist then
      // rejects it with ERROR_SAVING.
      final boolean saveAfterExpanding = !"".equals(filename)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      } else if (source != null) {
        Resources resources = getResources();
        if (resources != null) {
          // The new playlist keeps the source's id, title, author, category, description and
          // artwork; its tracks come from the four resource arrays.
          builder = new Playlist.PlaylistBuilder(source.id,
              source.title);
          if (builder != null) {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);

            // Transfer the metadata from the playlist to the playlist builder.
            builder.author = source.author;
            builder.category = source.category;
            builder.description = source.description;
            builder.artwork = source.artwork;

            // Expand the audio playlist metadata.
            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      if ((builder != null) && builder.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the source playlist, not the expanded one.
        AudioService.onPlaylistExpanded(source);
        // Broadcast the expanded playlist metadata.
        if (playlist != null) {
          Intent responseIntent = new Intent();
          responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Replaced before the save below, so both it and later SAVE requests use the expanded
          // playlist.
          lastPlaylist = playlist;
          responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(responseIntent);
        }
        // The save runs after the EXPANDED broadcast, and its outcome is reported separately as
        // SAVED or as an error.
        if (saveAfterExpanding) {
          savePlaylist(playlist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // Saves whatever lastPlaylist currently holds; if it is null, the result is ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(lastPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Handled in onStartCommand.
    }
  }

  /** {@inheritDoc} */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Handled here rather than in the worker queue, because the worker takes one intent at a
      // time and would reach a queued cancel only after the work it should stop. The intent is
      // still passed to super, which queues it, so it later reaches the empty CANCEL branch.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null) builder.cancel();
        // Stopping the service leads to onDestroy, which cancels the loader and builder again.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
