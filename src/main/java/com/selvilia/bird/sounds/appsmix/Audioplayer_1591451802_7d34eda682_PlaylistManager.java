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

/**
 *
 * Manages loading, expanding and saving a playlist.
 *
 */
public class Audioplayer_1591451802_7d34eda682_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = "com.selvilia.bird.sounds.appsmix.Audioplayer_1591451802_7d34eda682.PlaylistManager";
	
	/**
	 * The shared preferences file shares its name with the action prefix. putStatus writes to it
	 * and readStatus reads from it, so both must use this constant.
	 */
	private static final String STAT_FILE_NAME = PACKAGE_PREFIX;
    /**
     * 86,400,000 ms. This applies only when a LOAD intent carries no max-age extra;
     * createLoadIntent always passes 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 24 hours 

	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extra keys do not start with PACKAGE_PREFIX, so senders and receivers must use these exact
	 * strings.
	 */
	private static final String EXTRA_FILENAME = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Most recently loaded or expanded playlist.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Loader of the playlist file.
	 * Retained to be able to abort by setting a specific state.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Expander of the playlist.
	 * Retained to be able to abort by setting a specific state.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Status indicator.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * Used to send broadcast intents to other classes in this application.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1591451802_7d34eda682_PlaylistManager() {
		// The name is passed to IntentService to label its worker thread.
		super("Audioplayer_1591451802_7d34eda682_PlaylistManager");
	}
	
	/**
	 * Creates an intent with a LOAD request.
	 * 
	 * @param context	Context used to create the intent.
	 * @param filename	Filename of the file that is to be loaded, which may include a path. 
	 * @return			Initialized LOAD intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591451802_7d34eda682_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A maximum age of 0 disables the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Loads a playlist from file using the provided filename.
	 * 
	 * @param filename			The filename of the file that is to be loaded, which may include a path.
	 * @param maxAgeMillisecs	Maximum age in milliseconds that is allowed before a file is considered stale.
	 * @return					The loaded playlist if successful, otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field so that onStartCommand and onDestroy can cancel the load in
        // progress.
        loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus playlistStatus;

            try {
            	// The time is taken before reading, so the age is measured from the start of the
            	// load.
            	long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);

            	// If not interrupted or no error during load, return the playlist.
                if (!loader.isCancelled() && !loader.isFailed()) {
                	// If not too old or age checking disabled, return the playlist.
                    long lastModMillis = nowMillis - loader.timestamp;
                    // A max age of 0 or less skips the check. Otherwise a file dated in the future
                    // (negative age) counts as stale. Example: max 86,400,000 and file 25 h old
                    // gives an age of 90,000,000, so the status is STALE and null is returned.
                    if ( !(maxAgeMillisecs > 0) || ((lastModMillis >= 0) && (lastModMillis <= maxAgeMillisecs)) ) {
                    	// Parse file to create the playlist.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                    	setStatus(PlaylistStatus.STALE);
                    }
                }
                // If the loader was cancelled or failed, null is returned and the status is left
                // unchanged (still LOADING).
                return playlist;
            }
            catch (FileNotFoundException e) {
            	playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after an exception; the playlist is still null.
            setStatus(playlistStatus);
        }
        return playlist;
    }
    
    /**
     * Reads the current status of the playlist manager.
     * 
     * @param contextWrapper	ContextWrapper used to access shared preferences.
     * @return					PlaylistStatus indicating the current status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(STAT_FILE_NAME, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		if (preferences.contains(KEY_STATUS)) {
    			// valueOf throws IllegalArgumentException if the stored text is not a
    			// PlaylistStatus name.
    			playlistStatus = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return playlistStatus;
    }
    
    /**
     * Returns the prefix this Activity uses to identify Intent actions.
     * 
     * @return prefix
     */
    public static String getPrefix() {
    	return PACKAGE_PREFIX + ".";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	lastPlaylist = playlist;
    }

    
    private void savePlaylist(Playlist playlist, String playlistFileName) {
    	// A null or empty filename counts as a save error. The broadcast carries ERROR_SAVING
    	// because the status is set first.
    	if ( (playlist == null) || (playlistFileName == null) || "".equals(playlistFileName) ) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(playlistFileName, null);
    	}
    	else {
	    	setStatus(PlaylistStatus.SAVING);
		    // The loader field is reused for writing. onDestroy leaves it alone while the status
		    // is SAVING, so a save is not cancelled on shutdown.
		    loader = new Playlist.PlaylistLoader(playlist);
		    if (loader != null) {
		    	try {
		    		loader.save(this, playlistFileName);
		    		setStatus(PlaylistStatus.SAVED);
		    		// Send a broadcast to let another Activity know of the save.
		    		broadcastPlaylistSaved(playlistFileName);
		    	}
		    	catch (IOException e) {
		    		e.printStackTrace();

		    		setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(playlistFileName, null);
		    	}
		    }
    	}
    }
    
    /**
     * Both copies must change together: broadcasts read the field, and the static is* checks read
     * preferences.
     */
    private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus(KEY_STATUS, value);
    }
    
    private void broadcastPlaylistSaved(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void putStatus(String key, PlaylistStatus value) {
    	SharedPreferences preferences = getSharedPreferences(STAT_FILE_NAME, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
		    	editor.putString(key, value.name());
		    	// commit writes synchronously, so a later readStatus from another component sees
		    	// this value.
		    	editor.commit();
    		}
    	}
    }
    
    private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return lastPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = readStatus(contextWrapper);
    	// EXPANDING counts as loading, and also as saving in isSaving, because an expand may end
    	// with a save.
    	return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = readStatus(contextWrapper);
    	return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    /** 
     * Called when the Service is created. 
     */ 
    @Override 
    public void onCreate() { 
        super.onCreate();		// Always do this. 
        // Get a reference to the BroadcastManager class.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    } 

    /** 
     * Called when the Service is stopped. 
     */ 
    @Override 
    public void onDestroy() {
    	// During a save the loader is left running so the file is not left half written.
    	if ( status != PlaylistStatus.SAVING ) {
	    	if (loader != null) {
	    		if (loader.isPending() || loader.isRunning()) {
					// Instruct the playlist loader to cancel.
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}
	    if (expander != null) {
	    	if (expander.isPending() || expander.isRunning()) {
				// Instruct the playlist expander to cancel.
	    		expander.cancel();
	    	}
	    }
        super.onDestroy();	// Always call the superclass 
    } 

    /**
     * Processes intents for the IntentService class. Called for each startService command.
     * Ensures the service stays active until all intents have been processed.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
		    	// LOADING is set before the filename check so that static readers see the manager
		    	// as busy.
		    	setStatus(PlaylistStatus.LOADING);
				// Retrieve the filename of the playlist.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Retrieve the maximum allowed age in milliseconds of a playlist file. 
		        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ( (filename != null) && !"".equals(filename) ) {
					// Load the playlist from file, overwriting any which may already exist.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	                // Once CANCEL has set the flag, every later intent handled by this instance
	                // takes the cancelled branch.
	                if ( !cancelled && ((loader == null) || !loader.isCancelled())
	                		             && ((expander == null) || !expander.isCancelled()) ) {
	                	if (playlist != null) {
			    	    	if (playlist != null) {
				    			// Provide the loaded playlist to anyone interested.
				    			Intent broadcastIntent = new Intent();
				    			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			// Set before broadcasting so that receivers calling
				    			// getCurrentPlaylist get this playlist.
				    			lastPlaylist = playlist;
				    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    			broadcastManager.sendBroadcast(broadcastIntent);
				    		}
						}
						else {
							// Let anyone interested know that no playlist was loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
							// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
							// the loader reported failure.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
		
						}
	                }
	                else {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	                }
	    		}
	    		else {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	    		}
			}
			else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
				// Expand the playlist
		    	Playlist newPlaylist = null;
		    	String playlistId = null;
		    	// A local copy, so a concurrent setCurrentPlaylist cannot change which playlist is
		    	// expanded.
		    	Playlist currentPlaylist = lastPlaylist;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
	    	    	// All four resource IDs must be supplied. The default 0 is not a valid
	    	    	// resource, and getStringArray(0) throws Resources.NotFoundException.
	    	    	int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	    	int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	    	int trackInfoResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	    	int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still allows the save; savePlaylist then reports
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	
			    	if ( cancelled ) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, currentPlaylist.id);
	    				return;
			    	}
			    	else if ( currentPlaylist != null ) {
						Resources res = getResources();
						if (res != null) {
						    // Stored in the field so that CANCEL or onDestroy can stop addTracks.
						    expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
						    if ( expander != null ) {
			            		String[] sounds = res.getStringArray(filesResourceId);
			            		String[] titles = res.getStringArray(titlesResourceId);
			            		String[] descriptions = res.getStringArray(trackInfoResourceId);
			            		String[] trackTypes = res.getStringArray(trackTypesResourceId);
			            		
				              expander.description = currentPlaylist.description;
				              expander.link = currentPlaylist.link;
				              expander.author = currentPlaylist.author;
				              expander.artwork = currentPlaylist.artwork;
				              newPlaylist = expander.addTracks(sounds, titles, descriptions, trackTypes).build();
						    }
						}
			    	}
			    	// Checked after build, so a cancel during addTracks reports
			    	// CANCELLED_EXPANDING even if a playlist was produced.
			    	if ( (expander != null) && expander.isCancelled() ) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
			    	}
					else if ( newPlaylist != null ) {
			    		setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (newPlaylist != null) {
			    			// Provide the expanded playlist to anyone interested.
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Replaced before the broadcast and before the optional save, so a
			    			// later SAVE writes the expanded playlist.
			    			lastPlaylist = newPlaylist;
			    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			    			broadcastManager.sendBroadcast(broadcastIntent);
			    		}
			    	    
				    	// The status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
				    	if ( savePlaylist ) {
							savePlaylist(newPlaylist, filename);
				    	}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
					
			}
			else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(lastPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Indicates the current load/save/expand operation is to be cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Called for each startService() request; a CANCEL request is handled immediately.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent may be busy on the
				// worker thread. That is why these fields are volatile.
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
		// super still queues the CANCEL intent; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
