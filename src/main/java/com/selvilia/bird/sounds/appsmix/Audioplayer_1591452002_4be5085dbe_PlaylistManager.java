/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, SAVE writes the current
 * playlist, and CANCEL stops whatever is running. Each outcome goes out as a local broadcast. Each
 * step also records a PlaylistStatus in shared preferences, so the static helpers can read the
 * state through any ContextWrapper without a service instance. The working playlist lives in a
 * static field shared by all instances, so EXPAND and SAVE end with an error status until a LOAD
 * or setCurrentPlaylist has filled it.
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

public class Audioplayer_1591452002_4be5085dbe_PlaylistManager extends IntentService
{
  /**
   * Maximum age used when a LOAD intent has no MAX_AGE_MILLISECS extra. onHandleIntent multiplies
   * it by 1000, giving 86,400,000 ms, which still fits in an int.
   */
  private static final int DEFAULT_MAX_AGE_SECS = 24 * 60 * 60;
  /**
   * Loader and builder of the job in progress. They are volatile because onStartCommand and
   * onDestroy run on the main thread and mark them cancelled while onHandleIntent works on the
   * worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Shared by every instance and by the static getter and setter. LOAD and EXPAND replace it on
   * success, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this same
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status, read by broadcastError and onDestroy. setStatus keeps it in
   * step with the persisted copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1591452002_4be5085dbe_PlaylistManager()
  {
    super("Audioplayer_1591452002_4be5085dbe_PlaylistManager");
  }

  /**
   * Builds a LOAD intent for the given file with a maximum age of 0. A maximum of 0 turns off the
   * age check in loadPlaylist, so the file is never rejected as stale.
   */
  static Intent buildLoadIntent(final Context context, final String filename)
  {
    final Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452002_4be5085dbe.PlaylistManager.action.LOAD", null, context, Audioplayer_1591452002_4be5085dbe_PlaylistManager.class);
    intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Common start of the action and broadcast names used here. The extra keys use a shorter prefix
   * without the numbered part, so this prefix does not match them.
   */
  public static String getPrefix() {
    return "com.selvilia.bird.sounds.appsmix.Audioplayer_1591452002_4be5085dbe.PlaylistManager.";
  }

  /**
   * Reads filename through a new loader and returns the playlist or null. The loader is stored in
   * the field so a CANCEL can reach it. A null result comes with STALE, NOT_FOUND or
   * ERROR_LOADING. When the loader reports cancelled or failed, the status is left unchanged, so
   * the caller's LOADING remains.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null) {
      return playlist;
    }
    PlaylistStatus playlistStatus = null;
    try {
        // Age is measured from before the read, so the time the load itself takes is not counted.
        final long start = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (!this.loader.isCancelled() && !this.loader.isFailed()) {
            // Example: start 10,000 and timestamp 9,000 give an age of 1,000. A maximum of 500
            // then marks the playlist STALE, while a maximum of 0 skips the check.
            final long age = start - this.loader.timestamp;
            // A positive maximum age turns older (or future-dated) playlists stale
            if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // Only a fresh playlist is built and handed to AudioService. onHandleIntent then
            // stores it as current and broadcasts it.
            playlist = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
    }
    catch (FileNotFoundException e)
    {
        // A missing file gets its own status and no stack trace.
        playlistStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException e2)
    {
        e2.printStackTrace();
        playlistStatus = PlaylistStatus.ERROR_LOADING;
    }
      // Reached only from the two catch blocks, so playlistStatus is never null here.
      setStatus(playlistStatus);
      return playlist;
  }

  /**
   * Writes playlist to filename through a loader wrapping it. It broadcasts PLAYLIST_SAVED on
   * success, or ERROR on an empty argument or an IOException. setStatus runs before broadcastError
   * because the error broadcast carries the current status.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Kept in the field, so onDestroy sees SAVING and does not mark this loader cancelled. A
    // CANCEL intent still marks it.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      this.broadcastPlaylistSaved(filename);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every status change goes through here, so the field and the shared-preferences copy read by
   * the static helpers agree.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    this.status = newStatus;
    this.saveStatus("STATUS", newStatus);
  }

  /**
   * Reads the status persisted by saveStatus and returns UNKNOWN when nothing has been stored yet.
   * Callers need only a ContextWrapper, not the running service.
   */
  static PlaylistStatus readStatus(final ContextWrapper ctx) {
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    final SharedPreferences pref = ctx.getSharedPreferences("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452002_4be5085dbe.PlaylistManager", Context.MODE_PRIVATE);
    if (pref != null && pref.contains("STATUS")) {
      // valueOf needs the stored text to be an exact constant name. That holds for values written
      // by saveStatus, since it stores name().
      retval = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return retval;
  }

  /**
   * commit writes synchronously, so a readStatus right after sees the new value. If the
   * preferences or the editor are missing, nothing is persisted and only the in-memory status
   * changes.
   */
  private void saveStatus(final String key, final PlaylistStatus status) {
    final SharedPreferences pref = this.getSharedPreferences("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452002_4be5085dbe.PlaylistManager", Context.MODE_PRIVATE);
    if (pref == null) {
      return;
    }
    final SharedPreferences.Editor editor = pref.edit();
    if (editor == null) {
      return;
    }
    editor.putString(key, status.name());
    editor.commit();
  }

  /**
   * Tells local receivers which file was saved. broadcastManager is set in onCreate, which the
   * service lifecycle runs before any intent is handled.
   */
  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452002_4be5085dbe.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }


  /**
   * Sends ERROR with the current status and whichever of filename and playlist id are non-null.
   * LOAD and SAVE errors pass the filename, and EXPAND errors pass the playlist id.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452002_4be5085dbe.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }


  static Playlist getCurrentPlaylist() {
    return Audioplayer_1591452002_4be5085dbe_PlaylistManager.currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    Audioplayer_1591452002_4be5085dbe_PlaylistManager.currentPlaylist = playlist;
  }


  /**
   * These checks read the persisted status, so they reflect the last state written by any
   * instance, including one that has since been destroyed.
   */
  static boolean isExpanding(final ContextWrapper ctx) {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
    final PlaylistStatus current = readStatus(ctx);
    return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper ctx) {
    final PlaylistStatus current = readStatus(ctx);
    return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
  }


  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader field also holds the loader of a save, so the SAVING check keeps a save from
    // being marked cancelled on teardown.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // Runs on the worker thread, one intent at a time in arrival order. Each branch sets a
    // starting status before doing its work.
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452002_4be5085dbe.PlaylistManager.action.LOAD".equals(action)) {
      this.setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME");
      // Without the extra the maximum age is 24 hours. buildLoadIntent always supplies 0.
      final long maxAge = intent.getLongExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_SECS * 1000);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
          final Playlist playlist = this.loadPlaylist(filename, maxAge);
          // Cancellation wins over a result. Even if a playlist came back, a CANCEL seen here
          // reports CANCELLED_LOADING and the playlist is not made current.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	          setStatus(PlaylistStatus.CANCELLED_LOADING);
	          broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452002_4be5085dbe.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Made current before the broadcast is sent, so receivers that call
              // getCurrentPlaylist on PLAYLIST_LOADED get this playlist.
              Audioplayer_1591452002_4be5085dbe_PlaylistManager.currentPlaylist = playlist;

              broadcastIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // A null playlist without cancellation ends here. The status extra tells why: STALE,
            // NOT_FOUND or ERROR_LOADING, or LOADING when the loader reported a failure.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452002_4be5085dbe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
      }
    } else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452002_4be5085dbe.PlaylistManager.action.EXPAND".equals(action)) {
      this.setStatus(PlaylistStatus.EXPANDING);
      // EXPAND needs a current playlist. Without one it ends at once with ERROR_EXPANDING and no
      // playlist id.
      if (Audioplayer_1591452002_4be5085dbe_PlaylistManager.currentPlaylist != null) {
        final String playlistId = Audioplayer_1591452002_4be5085dbe_PlaylistManager.currentPlaylist.id;
        // The four resource ids name the string arrays that are read below and passed together to
        // addTracks.
        final int filesResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String filename = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME");
        // Saving after expansion is requested only when the filename is not empty. A null filename
        // still reads the flag, and savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterwards = (!"".equals(filename)) ? intent.getBooleanExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
        Playlist playlist = null;
        // A CANCEL received before this point stops the expansion before any resources are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else if (Audioplayer_1591452002_4be5085dbe_PlaylistManager.currentPlaylist != null) {
          final Resources r = this.getResources();
          if (r != null) {
            // The builder starts from the current playlist's id and title and copies its
            // description, artwork, link and language. The expanded playlist therefore keeps that
            // metadata, and its tracks come from the four arrays.
            this.expander = new Playlist.PlaylistBuilder(Audioplayer_1591452002_4be5085dbe_PlaylistManager.currentPlaylist.id, Audioplayer_1591452002_4be5085dbe_PlaylistManager.currentPlaylist.title);
            if (this.expander != null) {
              final String[] files = r.getStringArray(filesResId);
              final String[] titles = r.getStringArray(titlesResId);
              final String[] descriptions = r.getStringArray(descriptionsResId);
              final String[] trackTypes = r.getStringArray(trackTypesResId);
              this.expander.description = Audioplayer_1591452002_4be5085dbe_PlaylistManager.currentPlaylist.description;
              this.expander.artwork = Audioplayer_1591452002_4be5085dbe_PlaylistManager.currentPlaylist.artwork;
              this.expander.link = Audioplayer_1591452002_4be5085dbe_PlaylistManager.currentPlaylist.link;
              this.expander.language = Audioplayer_1591452002_4be5085dbe_PlaylistManager.currentPlaylist.language;
              playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A builder cancelled by CANCEL or onDestroy during the build wins over any result it
        // produced.
        if (expander != null && expander.isCancelled()) {
	          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          broadcastError(null, playlistId);
        } else if (playlist != null) {
          this.setStatus(PlaylistStatus.EXPANDED);
          // AudioService is handed the playlist held before expansion, because currentPlaylist is
          // replaced with the expanded one only in the block below.
          AudioService.onPlaylistExpanded(Audioplayer_1591452002_4be5085dbe_PlaylistManager.currentPlaylist);
          if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452002_4be5085dbe.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1591452002_4be5085dbe_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // The save runs in the same worker call, so the status ends as SAVED or ERROR_SAVING
          // rather than EXPANDED.
          if (saveAfterwards) {
            this.savePlaylist(playlist, filename);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, playlistId);
        }
      } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
      }
    } else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452002_4be5085dbe.PlaylistManager.action.SAVE".equals(action)) {
      // Saves whatever playlist is current at this moment. With none, savePlaylist reports
      // ERROR_SAVING.
      this.setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME");
      this.savePlaylist(Audioplayer_1591452002_4be5085dbe_PlaylistManager.currentPlaylist, filename);
    } else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452002_4be5085dbe.PlaylistManager.action.CANCEL".equals(action)) {
      // Cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // onStartCommand runs on the main thread before the intent joins the worker queue. So CANCEL
    // takes effect while a LOAD or EXPAND is still running, instead of waiting behind it.
    if (intent != null && "com.selvilia.bird.sounds.appsmix.Audioplayer_1591452002_4be5085dbe.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    	cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
