/*
 * Runs a playlist player screen. It shows a playlist's tracks in a list under a deck of play,
 * pause, previous, next, shuffle and repeat controls, and hands playback to a bound AudioService
 * and offline downloads to a bound AudioCacheService. A playlist whose track arrays need expanding
 * is loaded, expanded and saved by AudioplayerPlaylistManager, which answers through local
 * broadcasts that swap the new list in; any other playlist is built at once from the same resource
 * arrays. Broadcasts from the audio service drive the title, seek bar, timers and buttons, while
 * shuffle and repeat modes are kept in a preferences file and applied to both the screen's list
 * and the service's. Binding and receiver registration happen in onStart and are undone in onStop,
 * and the service fields start out null, so the code checks them before most uses.
 */
package com.selvilia.bird.sounds.appsmix;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control deck, and its own item-click and
 * context-menu listener for the PlaylistAdapter rows. Taps on a row play that row's index, and the
 * track context menu encodes the row position as the menu item id so onContextItemSelected can
 * read it back.
 */
public class AudioplayerActivity extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Share defaults: onCreateOptionsMenu reads shareActionEnabled to keep or remove the toolbar
	 * share action, and onCreateContextMenu reads shareMenuEnabled to add or leave out the
	 * per-track share entry.
	 */
	private static final boolean DEFAULT_SHARE_MENU_ENABLED = true;
	private static final boolean DEFAULT_SHARE_ACTION_ENABLED = true;

	/**
	 * Switches for the three set-as entries of the track context menu. The ringtone entry is also
	 * left out on a device whose TelephonyManager reports no phone type, as hasTelephony decides.
	 */
	private static final boolean DEFAULT_RINGTONE_MENU_ENABLED = true;
	private static final boolean DEFAULT_NOTIFICATION_MENU_ENABLED = true;
	private static final boolean DEFAULT_ALARM_MENU_ENABLED = true;

	protected static final String ANALYTICS_EVENT_PREFIX = "Audio";
	/**
	 * One day in milliseconds: 1 * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int
	 * before the widening to long. loadPlaylist passes it to the playlist manager as the oldest
	 * saved playlist it may use; onCreate passes 0 instead while track info is showing or being
	 * fetched.
	 */
	protected static final long LOAD_PLAYLIST_MAX_AGE_MS = 1 * 24 * 60 * 60 * 1000;

	/**
	 * Text for the track info dialog (id 2). fillTrackInfo sets these fields, onPrepareDialog
	 * copies them into the dialog's views, and onSaveInstanceState and onCreate carry them across
	 * a recreation of the activity.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoComment;
	String infoDescription;
	private View trackInfoView;
	/**
	 * True from the moment onPlaylistResult has filled the info fields until the info dialog is
	 * closed with OK or cancelled. onPrepareDialog fills the views only while it is true, and
	 * onSaveInstanceState reads the dialog's scroll position only then.
	 */
	boolean trackInfoReady;
	/**
	 * The track whose info is being looked up while the progress dialog (id 3) is up;
	 * onPlaylistResult and a cancel clear it. It is saved as a parcelable under GettingTrackInfo,
	 * and a non-null value makes onCreate load the playlist without an age limit.
	 */
	AudioItem trackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * Compared with a live stream's uri by differsFromLastBad: when they are equal the metadata
	 * lookup for that stream is skipped and empty info is shown. Marked volatile since it may be
	 * read and written from more than one thread; saved under the key LastBad7Html.
	 */
	volatile String lastErrorMessage;
	int trackInfoScrollY;
	/**
	 * Records that the refresh animation was asked for before the options menu had a refresh item;
	 * onCreateOptionsMenu replays the request once the item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for playlists that
	 * need expanding.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track_types and track_files arrays describe a playlist that must be expanded
	 * by the playlist manager rather than built directly; it selects the load, save and reload
	 * paths in onCreate, onStop and onRestart.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private MenuItem refreshMenuItem;
	/**
	 * -1 means the app label's resource id has not been looked up yet. After the lookup it holds
	 * the label's string resource, or 0 when the label is not a resource, in which case
	 * AppNameUtils.getAppName asks the package manager for the label instead.
	 */
	int appNameResId = -1;

	/**
	 * The playlist the screen shows. It may be replaced whole when the playlist manager reports a
	 * loaded or expanded list, or when the bound service already holds a matching one.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean retainingInstance;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of the service
	 * connection or refreshPlaylistView runs first with both a playlist and a service plays it and
	 * resets it to -1, so it fires once.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Track index and request code (1 ringtone, 2 notification, 3 alarm) kept while a permission
	 * dialog or the system write-settings screen is open; -1 means nothing is pending. The
	 * permission and activity result callbacks use them to finish the set-as request.
	 */
	private int pendingItemIndex = -1;
	private int permissionRequestCode = -1;

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private static boolean defaultEnabled = true;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private String statusText;

	/**
	 * One toast is reused by showToast, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	private int toolbarColor;

	/**
	 * Starting tints, replaced by applyThemeColor in onCreate. The active colour tints play,
	 * pause, previous, next and the time and title texts; the inactive one tints the shuffle and
	 * repeat indicators while those modes are off.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;

	/**
	 * Toggled by the blink runnable on each run to alternate the current time text between visible
	 * and invisible while playback is paused.
	 */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();
	private int displayRotation = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound turns true only when the connection callback arrives, while
     * serviceBindRequested is set as soon as bindService is called. onStop unbinds when either is
     * set, so a bind still in flight is released too, and onStart skips binding while one is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
	/**
	 * Set when the cache service connects and cleared on disconnect or in onStop after unbinding.
	 */
	private boolean cacheServiceBound;
	private AudioCacheManager cacheRequest;
	private CacheSyncTask cacheTask;
	private boolean ringtoneMenuEnabled = DEFAULT_RINGTONE_MENU_ENABLED;
	private boolean notificationMenuEnabled = DEFAULT_NOTIFICATION_MENU_ENABLED;
	private boolean alarmMenuEnabled = DEFAULT_ALARM_MENU_ENABLED;
	private boolean shareMenuEnabled = DEFAULT_SHARE_MENU_ENABLED;
	private boolean shareActionEnabled = DEFAULT_SHARE_ACTION_ENABLED;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Connection to AudioService. On connect it refreshes the playback views and decides which
	 * playlist object the screen and the service share.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service behind a reference whose get() gives the instance;
            // audioService is null-checked before it is used below.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
			refreshPlaybackUi();
			// A paused service that is playing this screen's list makes the current time text
			// blink, as a paused state broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			// A service without a playlist, or with an empty one, is given the screen's list
			// without autoplay. A service already playing a matching list keeps its own instance,
			// and the screen and adapter adopt it, so both sides see one current index. A service
			// holding some other list is left untouched.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				boolean needResume = (serviceList == null) || (serviceList.size() == 0);
				if (needResume) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(serviceList)) {
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// An index from the launching intent wins over pendingAutoPlay; both are cleared
				// after use so a later reconnection does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

	/**
	 * Connection to AudioCacheService, bound in onStart while not already bound.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.service.get();
			cacheServiceBound = true;
			// The current cache file is set before this screen's own cache file is requested, then
			// a CacheSyncTask brings the cache entries of the listed tracks up to date with the
			// files on disk and the player's state.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestLoad("Audioplayer_1591451904_6fad437e00_cache.dat");
			// The task reads the activity through its activity field, so that field is set before
			// execute.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = AudioplayerActivity.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Cleared so onStart binds again next time.
			cacheServiceBound = false;
			cacheRequest = null;
		}
	};

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_PREFIX;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591451904_6fad437e00_activity_title);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The up arrow in the base onCreate is enabled only when the dashboard's class list names this
	 * class.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		super.setContentView(R.layout.audio_main);
	}

	/**
	 * The dashboard's list of screen class names, which NavigationHelper searches for this class's
	 * name.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate sets the layout through setContentView, installs the toolbar, logs the
		// analytics names and posts onDelayedAdLoad one second later.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1591451904_6fad437e00_activity_title);
		// The control deck lives in a ViewStub. With the inflated id set to NO_ID the inflated
		// deck keeps the id from its own layout, which onToolbarSwatchReady relies on when it
		// looks up R.id.music_controls to colour it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
		// the other controls only need their click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler: later methods call recyclerView.getAdapter()
		// without checking recyclerView first.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameUtils.getAppNameResId(this);
		}

		// Restores the track info, status text and menu flags saved by onSaveInstanceState, so the
		// info dialog, title and refresh item come back as they were.
		if (savedInstanceState != null) {
			trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorMessage = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoComment = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved status text is shown again at once, before the audio service has
			// connected.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}
		pendingAutoPlay = false;

		// When the playlist manager is idle, an expandable playlist is loaded from its saved file,
		// and the answer arrives later through PlaylistManagerReceiver; any other playlist is
		// built at once from the track arrays and shown.
		if (!AudioplayerPlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1591451904_6fad437e00_track_types,
					R.array.Audioplayer_1591451904_6fad437e00_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// load without an age limit while track info is shown or being fetched
				long maxAgeMs = trackInfoReady || trackInfoItem != null ? 0 : LOAD_PLAYLIST_MAX_AGE_MS;
				// For example, a recreation while the info dialog is up passes 0, so no age limit
				// applies; a plain start passes LOAD_PLAYLIST_MAX_AGE_MS.
				loadPlaylist(maxAgeMs);
			} else {
				// The key, load mode, modes and id given here match what expandPlaylist sets on
				// its builder. The id is the class's name, which the download intent also sends as
				// PLAYLIST_ID.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audioplayer_1591451904_6fad437e00/playlist_3";
				builder = builder.addTracks(this,
						R.array.Audioplayer_1591451904_6fad437e00_track_files,
						R.array.Audioplayer_1591451904_6fad437e00_track_titles,
						R.array.Audioplayer_1591451904_6fad437e00_track_descriptions,
						R.array.Audioplayer_1591451904_6fad437e00_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = resolveShuffleMode();
				builder.repeatMode = resolveRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else { // the PlaylistManager is running
			// While the playlist manager is busy no load is started; its broadcast will deliver
			// the list. On a recreation the saved expandable flag stands, so the check runs only
			// on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1591451904_6fad437e00_track_types,
						R.array.Audioplayer_1591451904_6fad437e00_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The menu usually does not exist yet, so this normally just sets
			// startProgressWhenReady for onCreateOptionsMenu to act on.
			if (AudioplayerPlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The content ad is requested now and again when the base class's delayed ad load fires
		// one second after creation.
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, layout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor for the toolbar theme's primary colour before the real swatch
		// arrives from onPostCreate.
		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, layout);
	}

	/**
	 * Called from the base onPostCreate with the theme's colorPrimary and its inverse primary text
	 * colour. A colour of -1 leaves the deck's background as it is, but the title colour is still
	 * applied to the icons.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsDeck = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsDeck != null) {
				controlsDeck.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(titleColor);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read anew on each start.
		playerMode = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 0. serviceBindRequested stops a second bind
		// while the first is still pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null, so a start after a stop registers it once again.
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.selvilia.bird.sounds.appsmix.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.selvilia.bird.sounds.appsmix.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.selvilia.bird.sounds.appsmix.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451904_6fad437e00.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451904_6fad437e00.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451904_6fad437e00.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451904_6fad437e00.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451904_6fad437e00.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}
		// Brings the seek bar, times and buttons up to date even before the service connects; with
		// no service they show the stopped state.
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Coming back from stopped, an expandable playlist follows the manager's status: EXPANDED
	 * means the list is expanded again, SAVED means the saved file is reloaded with the one-day
	 * age limit, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = AudioplayerPlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(LOAD_PLAYLIST_MAX_AGE_MS);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds both services, unregisters all receivers and drops the cached title view and seek
	 * bar, which are looked up again after the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!AudioplayerPlaylistManager.isBusySaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
			serviceBindRequested = false;
        }
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each pause stores the list position and the playlist's player state and current index.
		saveListState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A running metadata lookup is cancelled so it does not deliver a result to a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Runs before each showing of a managed dialog. Dialog 2 is filled from the info fields; every
	 * info row (heading, line and text) is hidden when its field is null or empty and shown
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: // track info
				if (trackInfoReady && trackInfoView != null) {
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						// A missing or empty title falls back to the track_has_no_title string.
						String title = infoTitle == null || infoTitle.length() <= 0
								? getString(R.string.track_has_no_title) : infoTitle;
						text.setText(title);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist == null || infoArtist.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum == null || infoAlbum.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (infoYear == null || infoYear.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoComment == null || infoComment.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoComment);
							text.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (infoDescription == null || infoDescription.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoDescription);
							text.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the newly set text has been
							// laid out; trackInfoScrollY restores the position saved before a
							// recreation, and is 0 for a fresh result.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			// Dialog 3 starts the metadata fetch each time it is shown. The result arrives through
			// onPlaylistResult, which replaces it with dialog 2.
			case 3: // getting metadata
				// Picks the lookup by track kind: a live stream goes to MetadataLoader, an asset
				// is opened from the app's assets for AssetMetadataTask, and any other track goes
				// to StreamLoader with its uri. The running task is kept in trackInfoTask so a
				// cancel or onDestroy can stop it.
				if (trackInfoItem != null) {
					final AudioItem item = trackInfoItem;
					if (item.type.isLiveStream()) {
						// A stream whose uri equals lastErrorMessage is not fetched again; its info is
						// shown without metadata.
						if (differsFromLastBad(item.uri)) {
							// The stream's metadata is fetched from its uri, and
							// TrackDownloadListener reports back to this activity.
							trackInfoItem = item;
							MetadataLoader task = new MetadataLoader(new TrackDownloadListener(this, item));
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							onPlaylistResult(item, PlaylistResult.empty());
						}
					} else {
						trackInfoItem = item;
						TrackInfoCallback callback = new TrackInfoCallbackImpl(this, item);
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(callback);
							trackInfoTask = task;
							try {
								// An asset sits in the playlist's folder when one is set: folder
								// "sounds" and uri "owl.mp3" open "sounds/owl.mp3"; with no
								// folder, or an empty one, the uri is used as it is.
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(afd);
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new TrackInfoRefreshTask(this, item));
								}
							}
						} else {
							StreamLoader task = new StreamLoader(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// With no item to look up, the progress dialog is removed on the next turn of
					// the main loop, and the user is told.
					if (handler != null) {
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				break;
		}
	}

	/**
	 * Called when a lookup finishes. The dialog work is posted to the handler, which belongs to
	 * the main thread the activity was created on, so the dialogs change on the main thread
	 * whichever thread calls this. The progress dialog is removed, the info is filled, the scroll
	 * goes back to the top and the info dialog is shown.
	 */
	void onPlaylistResult(final AudioItem item, final PlaylistResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					trackInfoReady = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * A null uri counts as not differing, so it is never looked up.
	 */
	private boolean differsFromLastBad(String uri) {
		return uri != null && !uri.equals(lastErrorMessage);
	}

	/**
	 * Builds the info text from a lookup result. With no result, or the empty one, only the item's
	 * own title and description are used. Artist, album and year are always cleared, so their rows
	 * are hidden in the dialog.
	 */
	private void fillTrackInfo(AudioItem item, PlaylistResult result) {
		String info = "";
		if (result == null || result == PlaylistResult.empty()) {
			infoTitle = item.title;
		} else {
			String lineEnd = System.getProperty("line.separator");
			// With a song title, the item title and song are joined by two line separators: "Radio
			// One" and "Dawn" become "Radio One", a blank line, then "Dawn".
			if (result.getSongTitle().length() > 0) {
				infoTitle = item.title + lineEnd + lineEnd + result.getSongTitle();
			} else {
				infoTitle = item.title;
			}
			// The comment row lists, one per line, online or offline status, current and unique
			// listeners, peak listeners, maximum listeners and bitrate, each formatted by its
			// string resource.
			info = getString(result.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ lineEnd
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ lineEnd
					+ getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ lineEnd
					+ getString(R.string.metadata_max_listeners, result.maxListeners)
					+ lineEnd
					+ getString(R.string.metadata_bitrate, result.bitrate);
		}
		infoComment = info;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Managed dialogs are created once per id and then reused until removeDialog. Dialog 2
	 * inflates the view that onPrepareDialog fills and onSaveInstanceState reads the scroll from.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: // track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the info dialog either way clears trackInfoReady, so a
								// later prepare or state save no longer treats the info as
								// showing.
								trackInfoReady = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								trackInfoReady = false;
							}
						});
				dialog = builder.create();
				break;
			case 3: // getting metadata
				// An indeterminate progress dialog shown while the lookup runs.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// Cancelling stops the lookup and removes the dialog, so the next
						// showDialog(3) builds it again and, through onPrepareDialog, starts a new
						// lookup.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Second step of setting a track as a system sound: needs WRITE_EXTERNAL_STORAGE. Without it
	 * the user either sees an explanation first or is asked directly; the answer comes to
	 * onRequestPermissionsResult under the same request code. With it, the request code is mapped
	 * to a sound type at once and the pending state is cleared.
	 */
	private void requestWriteSettingsOrSet(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				// OK asks for the permission under the stored request code; Cancel, any other
				// button or a cancel drops the pending request.
				DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						switch (arg1) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(AudioplayerActivity.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(message, click, cancel);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Request codes and sound types differ: 1 and 2 keep their number, while alarm request
			// code 3 becomes type 4, the value getSoundTypeLabel names alarm_sound.
			switch(requestCode) {
				case 1:
					setTrackAs(itemIndex, 1);
					break;
				case 2:
					setTrackAs(itemIndex, 2);
					break;
				case 3:
					setTrackAs(itemIndex, 4);
					break;
			}
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * First step when the app may not change system settings: after the user agrees, the system's
	 * write-settings screen for this package opens with request code 50, and onActivityResult
	 * resumes with requestWriteSettingsOrSet once permission is granted.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int pendingItemIndex) {
		permissionRequestCode = requestCode;
		this.pendingItemIndex = pendingItemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				switch (arg1) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selvilia.bird.sounds.appsmix"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						AudioplayerActivity.this.pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				permissionRequestCode = -1;
				AudioplayerActivity.this.pendingItemIndex = -1;
			}
		};
		showConfirmDialog(message, click, cancel);
	}

	/**
	 * Scrolls the list to the first fully visible row saved by saveListState, or to the top when
	 * none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * player state and current index when a playlist exists, in the activity's own preferences.
	 * commit writes synchronously before onPause returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than maxAgeMs.
	 * It answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451904_6fad437e00.PlaylistManager.action.LOAD",
				null, this, AudioplayerPlaylistManager.class);
		intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", "Audioplayer_1591451904_6fad437e00_playlist.json");
		intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * The manager takes the list from its static loaded-playlist slot, so the current playlist is
	 * placed there before the SAVE intent, which carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451904_6fad437e00.PlaylistManager.action.SAVE",
				null, this, AudioplayerPlaylistManager.class);
		intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", "Audioplayer_1591451904_6fad437e00_playlist.json");
		AudioplayerPlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays and save the result.
	 * The builder placed in the loaded-playlist slot has no tracks, only the key, load mode, modes
	 * and id the expanded list should have. The answer is PLAYLIST_EXPANDED or an ERROR broadcast,
	 * and the refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451904_6fad437e00.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), AudioplayerPlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audioplayer_1591451904_6fad437e00/playlist_3";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.id = getClass().getName();
		AudioplayerPlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1591451904_6fad437e00_track_files);
		intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1591451904_6fad437e00_track_titles);
		intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1591451904_6fad437e00_track_descriptions);
		intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1591451904_6fad437e00_track_types);
		intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME",
				"Audioplayer_1591451904_6fad437e00_playlist.json");
		intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * scroll. A pending auto-play starts only when the service is stopped, or is paused on another
	 * playlist, so it never interrupts playback already under way on this list.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audioplayer_1591451904_6fad437e00));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Shuffle mode: saved preference first, then the screen's playlist, then the service, then
	 * sequential. loadSavedShuffleMode reads SEQUENTIAL when the key is absent, so it returns null
	 * only when getPrefs gives null, and only then do the fallbacks apply.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Repeat mode chosen the same way as the shuffle mode, with OFF as the preference default and
	 * last fallback.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named file, apart from the list position kept in
		// getPreferences.
		return getSharedPreferences("com.selvilia.bird.sounds.appsmix.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode savedMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeStr = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			savedMode = Playlist.ShuffleMode.valueOf(modeStr);
		}
		return savedMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode savedMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeStr = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			savedMode = Playlist.RepeatMode.valueOf(modeStr);
		}
		return savedMode;
	}

	/**
	 * Before Android 6.0 there is no separate write-settings grant, so writing is taken as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = android.provider.Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * True only when both the service and a playlist exist and the service's list matches the
	 * screen's. Most playback views and broadcasts act only in this case.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a phone type of NONE rules the
	 * ringtone out.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A cached file counts only when the cache service is bound, the name is non-empty and the
	 * file at the path the service gives exists.
	 */
	private boolean isCachedFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedFilePath(path)).exists();
	}

	/**
	 * The refresh action view is expanded when the menu item exists; before onCreateOptionsMenu
	 * has run, the request is remembered in startProgressWhenReady and replayed there.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

	/**
	 * Saves the track info state; the dialog's scroll position is read from its scroll view at
	 * save time, and only while the info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorMessage);
		outState.putBoolean("ShowingTrackInfo", trackInfoReady);
		if (trackInfoReady && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoComment);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Checks the submenu entry that matches the resolved modes each time the menu is shown, so it
	 * follows changes made from the deck's indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu = null;
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int menuItemId = (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				// OFF and any other repeat value check repeat_mode_off.
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The refresh item stays only for expandable playlists; its animation starts here if it was
	 * requested before the menu existed. Passing false to the base method returns true, so the
	 * menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Stop goes through a stop intent to the service. The repeat choices act only when a playlist
     * exists. The shuffle choices leave done false, so after changing the mode the item is still
     * passed to the base class's handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				done = true;
				break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			done = true;
			break;
        case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(mode, null);
            break;
        case R.id.shuffle_mode_on:
            mode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(mode, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				done = true;
			}
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				done = true;
			}
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				done = true;
			}
            break;
		// The list position is saved before the playlist is rebuilt.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			done = true;
            break;
		// Share text: the service's now-playing text when it is prepared, plus the uri for a
		// remote track; otherwise the current playlist item's text; otherwise the app's name,
		// through the listening_to string.
		case R.id.share:
			String listeningTo = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, title);
					}
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.showsUri()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item1.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// buildNowPlayingText already wraps the text in listening_to and returns empty for
				// an item with neither title nor uri.
				listeningTo = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to, AppNameUtils.getAppName(this,
						appNameResId));
			}
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(shareIntent);
			done = true;
			break;
        }
        return done || super.onOptionsItemSelected(item);
    }

	/**
	 * Item ids carry the track index and group ids the action. Groups 1 to 4 and 6 come from
	 * onCreateContextMenu; groups 11 to 19 handle downloading, playing, pausing, stopping,
	 * resetting and deleting a track. An item id of -1 is not a track and goes straight to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean done = true;
		int trackIndex = item.getItemId();
		int group = item.getGroupId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		boolean logEvent = false;
		Intent intent = null;
		AudioItem selectedItem;
		switch (group) {
			case 1:
				// When system settings may be written the storage permission step follows;
				// otherwise the user is first sent to grant write-settings access.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteSettingsOrSet(1, trackIndex);
					} else {
						requestWriteSettingsThenSet(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteSettingsOrSet(2, trackIndex);
					} else {
						requestWriteSettingsThenSet(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteSettingsOrSet(3, trackIndex);
					} else {
						requestWriteSettingsThenSet(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					if (playlist != null) {
						selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							String listeningTo = buildNowPlayingText(selectedItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, AppNameUtils.getAppName(this,
										appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			// Downloads a remote file and plays it afterwards. The play intent carries the track
			// index, playlist id, manager prefix, title and a pending intent that reloads the
			// playlist file. Each pending intent gets its own request code from RequestCodes.next,
			// so equal-looking intents made earlier are not reused in their place.
			case 11: // download now
				if (playlist != null) {
					selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.selvilia.bird.sounds.appsmix.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYLIST_AudioplayerPlaylistManager_PREFIX",
								AudioplayerPlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TITLE", title);
						}
						Intent loadIntent = AudioplayerPlaylistManager.createLoadIntent(this,
								"Audioplayer_1591451904_6fad437e00_playlist.json");
						playIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// the service is started with a DOWNLOAD intent carrying the same uri,
							// autoplay flag and pending intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
							} else {
								intent = new Intent("com.selvilia.bird.sounds.appsmix.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY", true);
								intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							logEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a remote file for download without playback, directly or through a DOWNLOAD
			// intent when the cache service is not bound.
			case 12: // download later
				if (playlist != null) {
					selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent("com.selvilia.bird.sounds.appsmix.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.download(selectedItem.uri);
						}
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14:
			case 15: // play
				playTrack(trackIndex);
				logEvent = true;
				break;
			case 16: // pause
				// Pause and stop act only on a valid track of the list the service is playing;
				// otherwise no intent is sent.
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (samePlaylist) {
						if (playlist.isValidIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						}
					}
				}
				if (intent != null) {
					startService(intent);
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (samePlaylist) {
						if (playlist.isValidIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						}
					}
				}
				if (intent != null) {
					startService(intent);
				}
				break;
			// Reset rewinds the service to 0 when it plays this list and the index is valid, and
			// sets the track's cache size to 0 when the cache service is bound; the list is
			// redrawn after either change.
			case 18: // reset
			{
				boolean refresh = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes a track's cached file, directly or through a DELETE intent when the cache
			// service is not bound.
			case 19: // delete download
				if (playlist != null) {
					selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.selvilia.bird.sounds.appsmix.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCache(selectedItem.uri);
						}
					}
				}
				break;
			default:
				done = super.onContextItemSelected(item);
				break;
		}
		if (logEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return done;
	}

	/**
	 * Plays the tapped row; a negative position is ignored.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the row position as its item id and its action as the group id, which
	 * onContextItemSelected decodes. Nothing is added for an index outside the playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Play hands the screen's playlist to the service and plays its current index, or 0 without a
	 * playlist. Previous and next go through the service when it plays this list; otherwise they
	 * only move the screen's own current index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				audioIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYER_TYPE", 0);
				startService(audioIntent);
				getEventName();
				getActivityTitleForAnalytics();
				return;
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				return;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				return;
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between sequential and shuffle and shows a toast with the new state.
			Playlist.ShuffleMode currentShuffleMode = resolveShuffleMode();
			if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then one track, then all tracks, then OFF, with a toast each
			// time.
			Playlist.RepeatMode currentRepeatMode = resolveRepeatMode();
			switch(currentRepeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
			return;
		}
	}

    /**
     * Request 50 returns from the system write-settings screen. With the grant, the pending set-as
     * request continues through the storage permission step; without it, the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		if (requestCode == 50) { // MANAGE_WRITE_SETTINGS
			if (canWriteSettings()) {
				if (permissionRequestCode != -1) {
					if (pendingItemIndex != -1) {
						requestWriteSettingsOrSet(permissionRequestCode, pendingItemIndex);
					}
				}
			} else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
    }

	/**
	 * Codes 1 to 3 come from the storage permission request; a grant finishes the set-as call for
	 * the pending track with types 1, 2 and 4. The pending state is cleared whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1: // SET_RINGTONE
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingItemIndex, 1);
				}
				break;
			case 2: // NOTIFICATION_SOUND
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingItemIndex, 2);
				}
				break;
			case 3: // ALARM_SOUND
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Pause shows instead of play only when the service is playing and its list matches the
     * screen's, so playback of another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean shouldHidePlay = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldHidePlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldHidePlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

	/**
	 * Tints the deck. -1 takes the toolbar theme's primary colour, and leaves the active colour as
	 * it was when the theme cannot be resolved. The inactive colour is the theme's secondary
	 * colour, with the active one passed as its fallback, and tints the shuffle and repeat
	 * indicators.
	 */
	private void applyThemeColor(int color) {
		// -1 means: take the primary color of the toolbar theme
		if (color == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeRes));
				activeIconColor = color;
			}
		} else {
			activeIconColor = color;
		}
		inactiveIconColor = activeIconColor;

		int rootThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (rootThemeId != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, rootThemeId), activeIconColor);
		}
		ImageView imgv = (ImageView)findViewById(R.id.play);
		if (imgv != null) {
			imgv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imgv = (ImageView)findViewById(R.id.pause);
		if (imgv != null) {
			imgv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeIconColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeIconColor);
		}
		imgv = (ImageView)findViewById(R.id.prev);
		if (imgv != null) {
			imgv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imgv = (ImageView)findViewById(R.id.next);
		if (imgv != null) {
			imgv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imgv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imgv != null) {
			imgv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		imgv = (ImageView)findViewById(R.id.indicator_repeat);
		if (imgv != null) {
			imgv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeIconColor);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selvilia.bird.sounds.appsmix.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selvilia.bird.sounds.appsmix.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the audio service's broadcasts only while the service plays this screen's list;
	 * broadcasts for other lists are ignored. The STATE extra must name a PlaybackState constant
	 * for valueOf.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.selvilia.bird.sounds.appsmix.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.extra.STATE");
					switch (AudioService.PlaybackState.valueOf(stateStr)) {
						// Preparing resets the seek bar and time to 0:00 and shows pause; Playing
						// refreshes all views; Paused shows play and blinks the time; Stopped
						// clears the progress and the title unless it already reads no_track. The
						// list is redrawn after every state change.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopTimeBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							stopTimeBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startTimeBlink();
							break;
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopTimeBlink();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.selvilia.bird.sounds.appsmix.broadcast.POSITION_CHANGED".equals(action)) {
					// The SEEK_POSITION extra, or 0 without one, moves the seek bar and the
					// current time text.
					if (seekBar != null) {
						int progress = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				} else if ("com.selvilia.bird.sounds.appsmix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. While the service is stopped, new text clears the
					// title instead, unless the title already reads no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.selvilia.bird.sounds.appsmix.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.selvilia.bird.sounds.appsmix.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's answers. A loaded list takes the current repeat and shuffle
	 * modes, is synced with the service, shown and saved again. An expanded list is handled the
	 * same way without saving and stops the refresh animation. A list that could not be loaded is
	 * expanded instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451904_6fad437e00.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before the screen's list is replaced: the service takes the new list
				// only when it had none or its list matched the old one.
				boolean playlistMatches = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						playlistMatches = true;
					}
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loaded = AudioplayerPlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451904_6fad437e00.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451904_6fad437e00.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatches = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						playlistMatches = true;
					}
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loaded = AudioplayerPlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451904_6fad437e00.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451904_6fad437e00.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING stops the refresh
				// animation.
				String explanation = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS");
				if (explanation != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(explanation);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Gives the service the target list. When the service's list is neither the screen's current
	 * list nor a match for the target, it returns and the service keeps its own list. For a match,
	 * the service's current track is located in the target and made current there, and the target
	 * takes the service's player state.
	 */
	private void syncPlaylistWithService(Playlist target) {
		if (audioService != null && target != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				boolean samePlaylist = servicePlaylist.isSameListAs(playlist);
				if (!samePlaylist) {
					samePlaylist = servicePlaylist.matches(target);
					if (!samePlaylist) return;
					// try to get the current item from the old list
					int index = servicePlaylist.getCurrentIndex();
					// For example, with the service at index 2 playing "Owl" and the target
					// holding "Owl" at index 3, the item at index 2 differs, so indexOf finds 3;
					// when that fails, a track with the same uri is looked up. An index that is
					// still invalid leaves the target's current index unchanged.
					boolean needSearch = true;
					// The service's own index is trusted only while target's item at that index is
					// still the one the service is playing.
					if (target.isValidIndex(index) && AudioItem.areSame(target.getItem(index), audioService.getCurrentItem())) {
						needSearch = false;
					}
					if (needSearch) {
						index = -1;
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = target.indexOf(item);
							if (index == -1) { // check for a uri match
								index = target.indexOfUri(item.uri);
							}
						}
					}
					if (target.isValidIndex(index)) {
						target.setCurrentIndex(index);
					}
				}
				target.playerState = audioService.getState();
			}
			audioService.setPlaylist(target);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Sound types 1, 2 and 4 name ringtone, notification and alarm; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type) {
		int id = 0;
		switch (type) {
			case 1:
				id = R.string.ringtone;
				break;
			case 4:
				id = R.string.alarm_sound;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, a track that is not a
	 * live stream, and for a ringtone a device with telephony. Each failure shows a toast.
	 * Otherwise SetRingtoneService gets the item, the playlist's folder and the sound type.
	 */
	private void setTrackAs(int trackIndex, int type) {
		boolean hasStorage = isExternalStorageMounted();
		if (hasStorage) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						String errMsg = getString(R.string.unable_to_set_live_stream,
								getSoundTypeLabel(type));
						Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.selvilia.bird.sounds.appsmix.SetRingtoneService.AUDIO_ITEM", selectedItem);
						serviceIntent.putExtra("com.selvilia.bird.sounds.appsmix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.selvilia.bird.sounds.appsmix.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String errMsg = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type));
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(resolveShuffleMode());
		updateRepeatIndicator(resolveRepeatMode());
	}

	/**
	 * Sequential, and any other mode, resets the icon and tints it inactive; shuffle keeps the
	 * current icon and tints it active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch(shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One-track repeat switches to the repeat-one icon; all-tracks uses the plain repeat icon
	 * tinted active; off uses it tinted inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch(repeatMode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					button.setColorFilter(color);
					button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the shuffle mode to both lists. The screen's list is shuffled at once; the service's
	 * list is reshuffled only when its order differs from the screen's, or when the screen has no
	 * list. The mode is then stored for resolveShuffleMode, and a non-empty message is shown.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needReshuffle = (playlist != null)
						? !audioPlaylist.hasSameOrder(playlist) : true;
				if (needReshuffle) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and the screen's list, updates the indicator, stores the
	 * mode and shows a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The seek bar is looked up anew on each call, since onStop drops it. It is enabled only while
	 * the service plays this list: a prepared track sets max, position, times and title, and a
	 * playing one also schedules progressUpdater one second ahead. Otherwise everything returns to
	 * the stopped look with no_track.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// A position or duration of -1 shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// no service or service already stopped
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Gives "audio_event" from the prefix "Audio".
	 */
	private static String getEventName() {
		return ANALYTICS_EVENT_PREFIX.toLowerCase() + "_event";
	}

	/**
	 * statusText records the text even when no title view is found, so onSaveInstanceState and the
	 * state checks still see it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * BlinkController runs the blink runnable below, which flips the current time's visibility on
	 * each run.
	 */
	private void startTimeBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Stopping also leaves the time visible, in case the blink stopped on an invisible phase.
	 */
	private void stopTimeBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar to the service's position and posts itself again one second later while
	 * the service is playing, so the updates stop once playback stops. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Brings the cache entries of the listed tracks up to date off the main thread. A saved entry
	 * keeps its saved flag only while downloading is allowed and its file exists; a downloaded but
	 * unsaved entry becomes saved when its file exists, or drops to NONE. It returns whether
	 * anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		AudioplayerActivity activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean hasUpdates = false;
			Playlist playlist = activity.playlist;

			if (playlist != null && activity.audioCacheService != null) {
				boolean hasSaved = CachePolicy.canDownload();
				boolean hasQueued = CachePolicy.isQueuingAllowed();
				AudioService service = activity.audioService;
				if (service != null) {
					boolean isPlayingList = activity.playlist.matches(service.getPlaylist());
					// When the service plays another list, a placeholder item stands in for its
					// current track so the comparison below still gives a result.
					AudioItem playerCurrentItem = isPlayingList ? service.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int index = 0; (index < trackCount) && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						String uri = item.uri;
						boolean isMatch = item.isSameAs(playerCurrentItem);

						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.saved) {
								boolean shouldSave = hasSaved
										&& activity.isCachedFile(cacheItem.fileName);
								if (!shouldSave) {
									activity.audioCacheService.setItemSaved(uri, false);
									hasUpdates = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean addSaveFlag = hasSaved
										&& activity.isCachedFile(cacheItem.fileName);
								if (addSaveFlag) {
									activity.audioCacheService.setItemSaved(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								hasUpdates = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued tracks are downloaded when queuing is allowed. A track still
							// marked playing or streaming that is not the current track of this
							// list is marked stopped.
							if (hasQueued && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingList || !isMatch)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								hasUpdates = true;
							}
						}
						// The current track gets streaming, playing or paused to match the
						// service; a service neither playing nor paused leaves its entry as it is.
						if (isPlayingList && isMatch) {
							CacheItem.CacheState state;
							if (service.isPlaying()) {
								if (service.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!service.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(uri, state);
							hasUpdates = true;
						}
					}
				} else {
					// Without an audio service only the saved and downloaded flags are brought up
					// to date.
					int trackCount = activity.playlist.size();
					for (int index = 0; (index < trackCount) && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.saved) {
								if (hasSaved && activity.isCachedFile(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemSaved(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (hasSaved && activity.isCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setItemSaved(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							hasUpdates = true;
						}
					}
				}
			}
			return hasUpdates;
		}

		/**
		 * A cancelled task, or one that changed nothing, leaves the list as it is; otherwise every
		 * row is redrawn.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean hasUpdates = (Boolean)result;
			if (!isCancelled()
					&& hasUpdates
					&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Text for sharing a track: its title with album, artist and year in brackets, plus the uri
	 * for a remote track. For example, title "Dawn", album "Songs" and artist "Choir" give "Dawn
	 * (Songs, Choir)". An item without a title uses its uri alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String playingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String extra = title + " (";
					if (hasAlbum) {
						extra += album;
						if (hasArtist) {
							extra += ", " + artist;
						}
						if (hasYear) {
							extra += ", " + year;
						}
					} else if (hasArtist) {
						extra += artist;
						if (hasYear) {
							extra += ", " + year;
						}
					} else if (hasYear) {
						extra += year;
					}
					extra += ")";
					title = extra;
				}
				playingText = title;
				if (item.showsUri()) {
					if (playingText.length() > 0) {
						playingText += " ";
					}
					playingText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					playingText = item.uri;
				}
			}
		}
		// An empty text stays empty, so the callers fall back to the app's name.
		return playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "";
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Makes the index current in the screen's list and, when the adapter has an item there and the
	 * service exists, hands the list to the service and starts PLAY with that index. The cached
	 * title view is dropped so it is looked up afresh; an unbound service is bound with the same
	 * intent, otherwise the views are refreshed now.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TRACK_INDEX", trackIndex);
			startService(audioIntent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}


	/** Fields the lookup's other listeners ($16 to $19) fill: the genre tag and the track's path. */
	String trackGenre;
	String trackPath;

	/** The three view updates the track info listeners make. */
	void updatePlayButton() {
		// Play shows as playing only while the service exists and reports playing;
		// updatePlayPauseButtons also requires that the service's list is this one.
		updatePlayPauseButtons(audioService != null && audioService.isPlaying());
	}

	void updateCurrentTrackViews() {
		refreshPlaybackUi();
	}

	void updateAudioButtons() {
		updateModeIndicators();
	}
}
