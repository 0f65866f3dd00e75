/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a LocalBroadcastManager broadcast carrying the filename, the
 * playlist id or the status name. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so the static status checks can answer from any component without
 * a service instance. The last loaded or expanded playlist lives in a static field shared with
 * callers, and expand and save both work from it, so a load or setLoadedPlaylist must come first.
 * A cancel intent is caught in onStartCommand on the main thread, where it flags the loader and
 * builder that the worker may be using.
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

public class Audioplayer_1591451884_f5696a6712_PlaylistManager extends IntentService {

	/**
	 * Shared by every action and broadcast name; getActionPrefix hands it to receivers that filter
	 * on these broadcasts.
	 */
	private static final String ACTION_PREFIX = "com.selvilia.bird.sounds.appsmix.Audioplayer_1591451884_f5696a6712.PlaylistManager.";

	// Extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.selvilia.bird.sounds.appsmix.PlaylistManager.";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * One day, 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age
	 * extra; the product fits in an int before it is widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private static final String INTENT_SERVICE_NAME = "Audioplayer_1591451884_f5696a6712_PlaylistManager";

	private static final String PREFS_NAME = "com.selvilia.bird.sounds.appsmix.Audioplayer_1591451884_f5696a6712.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read the persisted status rather than a service field, so they reflect the last
	 * setStatus of any instance, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
	 * this intent is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1591451884_f5696a6712_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Falls back to UNKNOWN when the preferences hold no status yet; otherwise the stored enum
	 * name is turned back into a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(prefs.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1591451884_f5696a6712_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Static, so it outlives each service instance; onHandleIntent replaces it after a successful
	 * load or expand, and the save action reads it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by a cancel intent on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in a field so that a cancel intent or onDestroy can reach the builder the worker thread
	 * is using.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Kept in a field so that a cancel intent or onDestroy can reach the loader or saver the
	 * worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1591451884_f5696a6712_PlaylistManager() {
		super(INTENT_SERVICE_NAME);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns a playlist only when the load ends without cancel or failure and passes the age
	 * check; every other path returns null and leaves a status for the caller's broadcast. The
	 * value of now is taken before load, so time spent reading the file does not count toward the
	 * age.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long timestampDelta = now - playlistStore.timestamp;
					// Example: with a max age of 86,400,000 and a timestamp saved 90,000,000 ms
					// before now, the delta is above the limit, so the status is STALE and null is
					// returned; a timestamp later than now also counts as stale.
					if (maxAgeMillisecs > 0
							&& (timestampDelta < 0 || timestampDelta > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in the
						// static field and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				error = true;
			}
		}
		// The status is set before broadcastError because that method copies the current status
		// into the intent.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			broadcastPlaylistSaved(filename);
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must expect
	 * either one to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			statusIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(statusIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(statusIntent);
	}

	/**
	 * commit writes synchronously, so the stored value is already visible to readStatus by the
	 * time the following broadcast goes out.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish its write, while a pending or running load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation takes precedence over any result: a playlist returned after a
				// cancel flag is set is dropped and reported as CANCELLED_LOADING.
				if (cancelled
						|| (playlistStore != null && playlistStore.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent statusIntent = new Intent();
						statusIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						statusIntent.putExtra(EXTRA_FILENAME, filename);
						statusIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(statusIntent);
					}
				} else {
					// Reached whenever loadPlaylist returned null without a cancel, for example on
					// STALE, NOT_FOUND or ERROR_LOADING; the status extra tells receivers which
					// case it was.
					final Intent statusIntent = new Intent();
					statusIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra(EXTRA_STATUS, this.status.name());
					statusIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(statusIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion needs a playlist already held in loadedPlaylist; without one it ends
				// in ERROR_EXPANDING with neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename other than the empty string; a
					// null filename passes this test and then fails inside savePlaylist as
					// ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename))
							&& intent
									.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
											false);
					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder copies the id, the title and four metadata fields
							// from the source, then takes its tracks from four parallel string
							// arrays read from resources.
							expander = new Playlist.PlaylistBuilder(
									sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								expander.author = sourcePlaylist.author;
								expander.artwork = sourcePlaylist.artwork;
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist, while the static field and
						// the broadcast switch to the newly built one.
						AudioService
								.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							final Intent statusIntent = new Intent();
							statusIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							statusIntent
									.putExtra(EXTRA_PLAYLIST_ID,
											playlist.id);
							broadcastManager.sendBroadcast(statusIntent);
						}
						// Runs after the expanded broadcast, so receivers learn of the expansion
						// before any save result.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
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
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently held in the static field; if there is none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one by one, so a cancel seen only in
		// onHandleIntent would wait behind the work it is meant to stop. Here it acts at once on
		// the main thread, and stopSelf ends the service; the intent is still passed to super, so
		// it is queued and then ignored.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
