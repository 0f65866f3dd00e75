/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the branch by intent action, and reports each outcome as a local broadcast carrying
 * filename, playlist id or status extras. After construction, each status change goes through
 * setStatus, which keeps it in a field and in private shared preferences so the static query
 * methods can read it from any context. The loaded or expanded playlist lives in a static field
 * that expand and save read from, so those actions need a prior load or setCurrentPlaylist. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the running loader and
 * builder and stops the service.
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

public class Audioplayer_1591451950_4f569826b4_PlaylistManager extends IntentService {

	/**
	 * Base for the action names; the broadcast names extend it and getActionPrefix exposes it.
	 */
	private static final String ACTION_PREFIX =
			"com.selvilia.bird.sounds.appsmix.Audioplayer_1591451950_4f569826b4.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

//============================================================================================
// Actions
//============================================================================================

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

//============================================================================================
// Broadcast Actions
//============================================================================================

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

//============================================================================================
// Extras
//============================================================================================

	private static final String EXTRA_PREFIX = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	/**
	 * Age limit for ACTION_LOAD in milliseconds; zero or less turns off the staleness check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

//============================================================================================
// Extras for Expansion
//============================================================================================

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

//============================================================================================
// Private Constants
//============================================================================================

	private static final String SHARED_PREFS_FOR_PLAYLIST_MANAGER =
			"com.selvilia.bird.sounds.appsmix.Audioplayer_1591451950_4f569826b4"
					+ ".PlaylistManager";

	/**
	 * Key under which setStatus stores the status enum's name and from which loadStatus reads it
	 * back.
	 */
	private static final String PREFS_KEY_PLAYLIST_MANAGER_STATUS = "STATUS";

//============================================================================================
// Private Members
//============================================================================================

	private volatile PlaylistStatus status;
	/**
	 * Loader shared by the load and save paths; onStartCommand and onDestroy reach it from the
	 * main thread to mark it cancelled, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Builder used only by the expand path; onStartCommand and onDestroy also cancel it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Set by a cancel request and never cleared, so once true every later load or expand on this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives each service instance and is shared with the static getter and
	 * setter; load and expand replace it only on success.
	 */
	private static Playlist currentPlaylist;

//============================================================================================
// Constructor
//============================================================================================

	public Audioplayer_1591451950_4f569826b4_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1591451950_4f569826b4_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

//============================================================================================
// Private Methods
//============================================================================================

	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FOR_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_PLAYLIST_MANAGER_STATUS)) {
			String name = prefs.getString(PREFS_KEY_PLAYLIST_MANAGER_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// saveStatus writes enum names under this key; a stored name that matches no constant
			// makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(name);
		}

		return status;
	}

	/**
	 * Reads the persisted status rather than the field, so callers with only a ContextWrapper and
	 * no service reference see the last status written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1591451950_4f569826b4_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when the file loads, the loader is neither cancelled nor failed, and
	 * the file is fresh enough. Otherwise it returns null, with the status left as LOADING for a
	 * cancelled or failed loader, or set to STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() &&
						!playlistFile.isFailed()) {
					long ageMillis = now - playlistFile.timestamp;

					// With maxAgeMillis 86400000, a file 90000000 ms old is STALE and one 3600000
					// ms old is accepted. A timestamp later than now gives a negative age, which
					// is also stale. A maxAgeMillis of 0 skips the test.
					if (maxAgeMillis > 0 &&
							(ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught before IOException because it is a subclass,
				// which gives a missing file its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it wraps the playlist in a new loader, writes it, and reports SAVED or
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Needed on the save-after-expand path, which arrives here with status EXPANDED;
			// onDestroy checks for SAVING so that it leaves this writer running.
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from an earlier load, so a cancel request flags this
			// writer.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the field and the preferences in step: the field feeds broadcastError and the
	 * NOT_LOADED broadcast, and the preferences feed the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_PLAYLIST_MANAGER_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the worker thread, so the status is on disk before the
	 * broadcast that follows each setStatus goes out.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FOR_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Each error broadcast carries the current status name, which tells receivers which failure or
	 * cancellation occurred; filename and playlist id are added only when non-null.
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
		broadcaster.sendBroadcast(intent);
	}

//============================================================================================
// Lifecycle Methods
//============================================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every handler path ends in a broadcast
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader doing a save is left alone so the file write is not cut short; a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null) {
			if (playlistFile.isPending() ||
					playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The builder is cancelled whatever the status.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() ||
					playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent when the service is restarted, so it is ignored.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);

			// An empty or missing filename fails before any file access; a null filename is left
			// out of the error broadcast.
			if (filename == null ||
					"".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked first, because a cancelled loader also leaves playlist null
			// and would otherwise be reported as NOT_LOADED.
			if (cancelled ||
					(playlistFile != null &&
							playlistFile.isCancelled()) ||
					(playlistExpander != null &&
							playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader
				// failed, so receivers can tell why nothing was loaded.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} else {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist newPlaylist = null;
			// Expansion starts from the current playlist; with none it fails with ERROR_EXPANDING
			// and a broadcast without filename or id.
			Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist != null) {
				String originalPlaylistId = originalPlaylist.id;
				// All four extras must name string-array resources; an absent extra gives 0, which
				// names no resource.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving also needs the extra set to true. A null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// A cancel already received skips building entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				} else if (originalPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistBuilder(
								originalPlaylistId, originalPlaylist.title);
						if (playlistExpander != null) {
							String[] audioFileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.author = originalPlaylist.author;
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.artwork = originalPlaylist.artwork;
							playlistExpander.category = originalPlaylist.category;
							newPlaylist = playlistExpander
									.addTracks(audioFileNames, titles,
											descriptions, trackTypes)
									.build();
						}
					}
				}

				// A cancelled builder counts as cancelled even when build returned a playlist.
				if ((playlistExpander != null &&
						playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the original playlist, and is called before
					// currentPlaylist is replaced by the expanded one.
					AudioService.onPlaylistExpanded(originalPlaylist);
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast; savePlaylist then moves the status
					// to SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a
	 * worker-thread job is still running instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

//============================================================================================
// Static Methods
//============================================================================================

	/**
	 * Gets an intent to load the playlist that is saved in the specified file.
	 *
	 * @param context  the context
	 * @param filename the name of the file
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component targets this service, and the action selects the load branch in
		// onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1591451950_4f569826b4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
				/* Tell manager to always load (0) */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
