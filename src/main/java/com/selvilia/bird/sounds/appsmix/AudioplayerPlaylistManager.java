/*
 * Loads, expands and saves one playlist on the IntentService worker thread, keeping the result in
 * a static field that other classes read and write. Progress is stored as a status name in private
 * shared preferences, so the static query methods can read it from any context. onHandleIntent
 * dispatches on the action: LOAD reads a file and checks its age, EXPAND rebuilds the loaded
 * playlist with tracks from four string-array resources and can save it afterwards, and SAVE
 * writes the loaded playlist. Each outcome is announced with a local broadcast, which needs the
 * manager set in onCreate. CANCEL is acted on in onStartCommand, which can flag the running work
 * while it is in progress.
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

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Prefix for the action, broadcast and preference names, so senders and receivers must build
     * the same strings.
     */
    private static final String PKG_NAME = "com.selvilia.bird.sounds.appsmix.Audioplayer_1591451904_6fad437e00";
	private static final String ACTION_PREFIX = PKG_NAME + ".PlaylistManager.action.";
    private static final String EXTRA_FILENAME = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * One day in milliseconds, used only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000;
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String SHARED_PREFS_NAME = PKG_NAME + ".PlaylistManager";
	private static final String BROADCAST_PREFIX = PKG_NAME + ".PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Static, so it outlives each service instance; set by a successful load or expand and read by
	 * EXPAND, SAVE and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
    
    public AudioplayerPlaylistManager() {
        super("Audioplayer_1591451904_6fad437e00_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
     * maxAgeMillis is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the loader finishes without being cancelled or failing and the
     * file is fresh; otherwise it returns null, with the status left as LOADING or set to STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        
        if (loader != null) {
            PlaylistStatus loadStatus;
            
            try {
                // The time is read before loading, so the age is measured from the moment the load
                // began.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long timeSpanMillis = timeNow - loader.timestamp;
                    
                    // A negative span means a timestamp in the future, which also counts as stale.
                    // Example: max age 86400000 and a timestamp 90000000 ms old give a span above
                    // the limit, so STALE and a null result.
                    if (maxAgeMillis > 0 && (timeSpanMillis < 0 || timeSpanMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // The normal path returns here, so setStatus(loadStatus) below runs only after an
                // exception.
                return playlist;
            } catch (FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            
            setStatus(loadStatus);
        }
        
        return playlist;
    }
    
    /**
     * Gives UNKNOWN when no status has been saved; a stored string that is not an enum name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sharedPrefs =	contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    	
    	if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
	public static String getActionPrefix() {
		return PKG_NAME + ".PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus savedStatus = PlaylistStatus.ERROR_SAVING;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
                savedStatus = PlaylistStatus.SAVED;
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (savedStatus == PlaylistStatus.ERROR_SAVING) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the in-memory status and the preference copy in step, so the static queries see the
	 * same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs =	getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before the next step of the handler runs.
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure happened; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(PKG_NAME + ".PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving below, since an expand can end in a save when
	 * requested.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast method uses this manager, so nothing may broadcast before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Skipped while SAVING, so a save in progress is not marked cancelled when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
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
				// The one-day default applies only if the extra is absent; createLoadIntent always
				// sends 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getLoadedPlaylist
							// get the new playlist.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist, for example STALE or NOT_FOUND,
						// so receivers learn why nothing loaded.
						notLoadedIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					// A null or empty filename is reported as a load error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				// Expanding needs a playlist from an earlier load or from setLoadedPlaylist;
				// without one it fails at once.
				final Playlist toExpand = AudioplayerPlaylistManager.loadedPlaylist;
				if (toExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
					return;
				}
				
				final String playlistId = toExpand != null ? toExpand.id : null;
				// A missing id extra gives 0, which getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descsResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so a save can still be attempted; savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand != null ? toExpand.id : null);
					return;
				} else if (toExpand != null) {
					final Resources res = getResources();
					if (res != null) {
						// The builder takes the id and title, then copies the remaining metadata,
						// and the tracks are added from the four parallel arrays.
						expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);
						if (expander != null) {
							final String[] itemFiles = res.getStringArray(filesResId);
							final String[] itemTitles = res.getStringArray(titlesResId);
							final String[] itemDescs = res.getStringArray(descsResId);
							final String[] itemTrackTypes = res.getStringArray(trackTypesResId);
							
							expander.description = toExpand.description;
							expander.author = toExpand.author;
							expander.category = toExpand.category;
							expander.artwork = toExpand.artwork;
							playlist = expander.addTracks(itemFiles, itemTitles, itemDescs, itemTrackTypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expanding, while the
					// static field and the broadcast get the expanded one.
					AudioService.onPlaylistExpanded(toExpand);
					
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PKG_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						expandedIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// The save runs after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(playlist, filename);
					}
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((ACTION_PREFIX + "SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(AudioplayerPlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((ACTION_PREFIX + "CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
			
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
