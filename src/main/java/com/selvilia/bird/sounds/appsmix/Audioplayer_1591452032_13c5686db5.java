package com.selvilia.bird.sounds.appsmix;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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

import com.selvilia.bird.sounds.appsmix.Playlist.AdvanceReason;
import com.selvilia.bird.sounds.appsmix.Playlist.LoadMode;
import com.selvilia.bird.sounds.appsmix.Playlist.PlaylistBuilder;
import com.selvilia.bird.sounds.appsmix.Playlist.RepeatMode;
import com.selvilia.bird.sounds.appsmix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control bar and as item-click and context-menu listener for the
 * playlist rows, so each user action arrives in one of onClick, onItemClick or
 * onContextItemSelected.
 */
public class Audioplayer_1591452032_13c5686db5 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    private static boolean realPositionEnabled = true;
    
    /**
     * Resource id of the app name, -1 until onCreate resolves it. The share actions use it to
     * build a fallback text when a track gives no title.
     */
    int appNameResId = -1;
    /**
     * True when the track arrays must go through the playlist manager. onCreate computes it, or
     * restores it from saved state, and onRestart and onStop use it to decide whether to reload or
     * save the JSON playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment both a bound service and a playlist exist (service connection or
     * refreshPlaylistView), track 0 starts and the flag is cleared, so the request is served at
     * most once. onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * True while the track info dialog (id 2) is meant to be visible. The dialog's OK and cancel
     * handlers clear it, and it survives recreation through the saved instance state, where it
     * also stops onCreate from asking for a new playlist.
     */
    boolean showingTrackInfo;
    /**
     * Text for the sections of the track info dialog. onPrepareDialog hides every section whose
     * string is null or empty, so an empty string means "not known" and hides that section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * A stream URI equal to this value is not queried for live metadata; onPrepareDialog shows
     * empty info for it instead. It is kept across recreation under its own key.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the track info scroll view. onSaveInstanceState reads it from the
     * live view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up while the progress dialog (id 3) is up. It is saved as a
     * parcelable, so after recreation onPrepareDialog starts the lookup again. showTrackInfo, a
     * cancel and onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup. The progress dialog's cancel handler and onDestroy cancel it, so a
     * slow lookup does not report into a closed dialog.
     */
    MetadataTask trackInfoTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text handed to setTrackTitle. A null value or the no_track string means no real title
     * is showing, which lets updatePlaybackUi and the state receiver overwrite or blank it.
     */
    private String statusText;
    
    private int toolbarColor;
    /**
     * The ringtone sound type waiting for a permission: 1 ringtone, 2 notification, 3 alarm, or -1
     * for none. The same value is passed as the request code of the storage permission request.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index that belongs with pendingPermissionType, -1 for none. Both values are kept
     * across the trip to the system write-settings screen and cleared once the chain ends, whether
     * it succeeds, is denied or is cancelled.
     */
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh progress was asked for before the options menu existed, so
     * onCreateOptionsMenu can show it as soon as the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is only true for expandable playlists,
     * because only those can be rebuilt from resources.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes precedence over
     * autoPlayPending and is set back to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * onStart overwrites it with the stored podcast player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls. This value holds until applyToolbarColors resolves a theme or
     * swatch color.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat while they are off. applyToolbarColors derives it from the
     * toolbar theme, or sets it equal to primaryColor when there is no theme.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until a disconnect or onStop. Most code tests audioService
     * instead, which stays set after a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind a second time while a connection is
     * still pending. onStop unbinds if either this flag or serviceBound is set, and then clears
     * both.
     */
    private boolean bindRequested = false;
    /**
     * Runs on binding. When both describe the same playlist, the activity adopts the service's
     * playlist object, so later changes through either field affect one shared instance. A service
     * with no playlist, or an empty one, receives this activity's playlist. A service holding a
     * different, non-empty playlist keeps it. Auto-play requests from the launching intent are
     * served only after the service's own auto-play is switched off.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder gives access to the running service through its service field.
            // audioService may still be null after this, which is why every step below checks it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // The bar is refreshed before the playlists are reconciled. A second refresh happens
            // when playTrackAt or a broadcast follows.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // If the service is already paused on this playlist, the time starts blinking at
                // once, the same effect a Paused broadcast has in AudioServiceReceiver.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // The adapter also switches to the service's instance, so the rows show the
                    // current index that the service moves.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The intent's explicit track wins over a pending auto-play of track 0. Both are
                // cleared so that a later reconnect in onStart cannot start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Both helpers read the saved preference first, so the icons show the user's last
            // choice even when the service's playlist was adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. bindRequested stays set, so onStart does not bind
            // again until onStop has unbound and reset both flags.
            serviceBound = false;
        }

    };
    /**
     * Binds the cache service, points it at its cache files and then starts a fresh CacheSyncTask.
     * onStop cancels that task, so every start of the activity runs a new sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // The current file is set before the load request, so the load has a file to work
            // with.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audioplayer_1591452032_13c5686db5_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread through this
            // reference, so it must be set before execute.
            cacheSyncTask.activity = Audioplayer_1591452032_13c5686db5.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheRequest is dropped together with the binding. audioCacheService keeps its last
            // value.
            cacheRequest = null;
        }
    };
    private AudioCacheManager cacheRequest;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Each tick of the controller flips the current-time text between visible and invisible, so
     * the time blinks while playback is paused. stopTitleBlink stops the ticks and leaves the view
     * visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                // Flipping after each apply makes consecutive ticks alternate. Because the field
                // starts false, the first tick hides the text.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private Playlist playlist;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Created with the activity on the thread that constructs it. Lookups finish through posts to
     * this handler, so their view and dialog changes run on that thread.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;

    /**
     * Setting a sound needs mounted external storage, and startSetRingtoneService checks this
     * before anything else.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // The chain only continues if the user granted the right there and a type and track are
        // still waiting.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        // Next step of the chain. The storage permission check either starts the
                        // service at once or asks for the permission.
                        requestWriteStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // The user came back without granting the right, so the waiting request is
                    // dropped.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Every result, including request 50, is still passed to the base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // The request code is the sound type passed to requestPermissions: 1 ringtone, 2
        // notification, 3 alarm. A granted result starts the service with the matching
        // RingtoneManager type for the waiting track.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Any other request code belongs to the base activity.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The waiting type and track are cleared after every result, whether it was a grant, a
        // denial or a code handled by the base activity, so a stale index cannot be reused.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds.
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
     * one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.action.LOAD",
                null, this,
                Audioplayer_1591452032_13c5686db5_PlaylistManager.class);
        String fileName = "Audioplayer_1591452032_13c5686db5_playlist.json";
        loadIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. First it registers an
     * empty playlist shell carrying the key, load mode, current modes and class-name id, and only
     * then sends the intent with the array ids and the request to save after expanding. A
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast ends the shown progress.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audioplayer_1591452032_13c5686db5_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.key = "Audioplayer_1591452032_13c5686db5/playlist_8";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The shell must be registered before startService, because the manager expands into its
        // current playlist when the intent arrives.
        Audioplayer_1591452032_13c5686db5_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1591452032_13c5686db5_track_files);
        expandIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1591452032_13c5686db5_track_titles);
        expandIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1591452032_13c5686db5_track_descriptions);
        expandIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1591452032_13c5686db5_track_types);
        expandIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591452032_13c5686db5_playlist.json");
        expandIntent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows progress in the refresh action. If the menu does not exist yet, it is shown once
        // the menu is created.
        startRefreshProgress();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, restores the
     * saved scroll position and then serves any auto-play request. recyclerView is null before
     * onCreate has set it up, and the method does nothing then.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1591452032_13c5686db5));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play runs when the service is stopped, or when
                // it is paused on a different playlist. Example: service paused on this same
                // playlist, so nothing starts and the user's pause is kept; service playing
                // anything, so nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The intent's track is consumed even when playback was not started, so it never
                // fires later.
                autoPlayTrack = -1;
            } else {
                // Without a pending request there is nothing left to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            // Both requests are cleared only on the path where a service and a playlist existed.
            // Otherwise they wait for onServiceConnected.
            autoPlayPending = false;
        }
    }

    // Fills the track info fields from the item (and the stream status, if any) and shows the info dialog.
    @SuppressWarnings("deprecation")
    void showTrackInfo(final AudioItem audioItem, final PlaylistResult result) {
        // The lookup has finished. With pendingTrackItem cleared, onSaveInstanceState stops saving
        // the item, so a recreation does not restart the lookup.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastInfo;
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds a new one and runs onPrepareDialog again.
                    removeDialog(3);
                    // A real stream status puts the current song title after a blank line below
                    // the item title. The block is one line each for online/offline, current and
                    // unique listeners, peak, maximum and bitrate, separated by the platform line
                    // separator. Example: status 0 gives the offline string on the first line.
                    if (result != null && result != PlaylistResult.empty()) {
                        String sepString = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + sepString
                                    + sepString + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder info = new StringBuilder();
                        Resources res = getResources();
                        info.append(
                                res.getString(
                                        (result.status == 0) ?
                                                (R.string.metadata_status_offline) :
                                                (R.string.metadata_status_online)
                                )
                        ).append(sepString);
                        info.append(res.getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners))
                                .append(sepString);
                        info.append(res.getString(R.string.metadata_peak_listeners,
                                result.peakListeners))
                                .append(sepString);
                        info.append(res.getString(R.string.metadata_max_listeners,
                                result.maxListeners))
                                .append(sepString);
                        info.append(res.getString(R.string.metadata_bitrate,
                                result.bitrate));
                        shoutcastInfo = info.toString();
                    } else {
                        // With no status, only the item's own title and description are shown and
                        // the stream section stays hidden.
                        trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // This path sets artist, album and year to empty, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new result starts scrolled to the top, not at the offset of a previous
                    // dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled by onPrepareDialog from the fields set above, so these
                    // fields must be assigned before this call.
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Reuses a single Toast, so a new notice replaces the one on screen instead of waiting behind
     * it. Null and empty messages are ignored.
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
     * Tints the shuffle button with the active color for SHUFFLE and the inactive color otherwise,
     * and sets the plain shuffle drawable for the off states. The button may be missing from the
     * layout, and the method does nothing then.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = primaryColor;
            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's, shuffling on
     * activation, updates the icon and persists the mode. The activity list is shuffled first. The
     * service list is shuffled separately only if it does not already report the same order as the
     * activity's list, so a list already in that order is not shuffled a second time.
     */
    private void setPlaylistMode(ShuffleMode mode, String notice) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Saved under PLAYLIST_MODE with commit, which writes synchronously, so the next
        // getShuffleMode call, which reads this preference first, already returns the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * Shows the repeat state: OFF uses the plain icon in the inactive color, ONE_TRACK the
     * repeat-one icon in the active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = primaryColor;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first and then to the activity's playlist, updates the
     * icon and saves the mode. Because getRepeatMode prefers the saved value, the saved preference
     * is what makes the choice persist across restarts.
     */
    private void setRepeatMode(RepeatMode mode, String notice) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * Both buttons use the same click listener, which tells them apart by the which argument. Back
     * or a tap outside goes to the cancel listener instead.
     */
    @SuppressWarnings("deprecation")
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service's playlist is this activity's. Example: the service is playing a different
     * playlist, so the play button shows. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hidePlay = false;
        if (playing && isPlayingCurrentPlaylist()) {
            hidePlay = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * service's cache path. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True for any non-null string that differs from lastBadHtml. A null input gives false.
     */
    private boolean isDifferentFromLastBad(String htmlString) {
        return (htmlString != null && !htmlString.equals(lastBadHtml));
    }

    /**
     * First step for a device where this app may not yet write system settings. The type and track
     * are stored, then a confirm dialog explains the need. OK opens the system write-settings
     * screen for this package with request 50, whose result arrives in onActivityResult. Negative
     * or cancel clears the waiting request.
     */
    private void requestWriteSettingsPermission(int type, int pos) {
        pendingPermissionType = type;
        pendingTrackIndex = pos;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:com.selvilia.bird.sounds.appsmix"));
                        int requestCode = 50;
                        startActivityForResult(intent, requestCode);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Second step: the storage permission. If it is already granted, the service starts at once.
     * If not, and no rationale is due, the system request is made directly with the sound type as
     * request code. If a rationale is due, a confirm dialog runs first, and its OK makes the same
     * request. Permission results arrive in onRequestPermissionsResult.
     */
    private void requestWriteStoragePermission(int type, int pos) {
        boolean provideRationale = false;
        pendingPermissionType = type;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED) {
            provideRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // shouldShowRequestPermissionRationale is false both on the first ask and after "don't
            // ask again", and in both cases the system request is made directly.
            if (!provideRationale) {
                String[] permissions = new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(this, permissions, type);
                return;
            }
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            String[] permissions = new String[] {
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };
                            ActivityCompat
                                    .requestPermissions(
                                            Audioplayer_1591452032_13c5686db5.this,
                                            permissions, pendingPermissionType);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }

            };
            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message, clickListener, cancelListener);
        } else {
            // Maps the stored type to the RingtoneManager constant. A type other than 1 to 3
            // starts nothing and is still cleared.
            switch (type) {
                case 1:
                    startSetRingtoneService(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds this very playlist, the position search is skipped and
                // the loaded playlist is handed over as is. Otherwise the loaded list must be the
                // same playlist as the service's, or the method returns and the service keeps its
                // own playlist.
                if (!servicePlaylist.isSameListAs(playlist)) {
                    if (servicePlaylist.matches(loadedPlaylist)) {
                        int currentPos = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only when the loaded list's item there is
                        // the one the service reports as current. Otherwise that item is looked up
                        // in the loaded list, first by item and then by URI; it gives -1 when absent.
                        if (!loadedPlaylist.isValidIndex(currentPos)
                                || !AudioItem.areSame(loadedPlaylist.getItem(currentPos),
                                audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            currentPos = -1;
                            if (audioItem != null) {
                                currentPos =
                                        loadedPlaylist.indexOf(audioItem);
                                if (currentPos == -1) {
                                    currentPos = loadedPlaylist.indexOfUri(audioItem.uri);
                                }
                            }
                        }
                        if (loadedPlaylist.isValidIndex(currentPos)) {
                            loadedPlaylist.setCurrentIndex(currentPos);
                        }
                    } else {
                        return;
                    }
                }
                // The loaded list takes the service's playback state, which saveListState later
                // writes from the activity's playlist.
                loadedPlaylist.playerState = audioService.getState();
            }
            // When the service has no playlist at all, the loaded list is handed over without a
            // current index or state taken from the service.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Resolves the active and inactive tints and applies them to the control bar. A swatch of -1
     * means none, so the primary color comes from the toolbar theme and stays unchanged if the
     * theme attribute is absent. The inactive tint is the theme's secondary color for that
     * primary, or the primary itself without a theme.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchColor;
        }
        inactiveColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.obtainTheme(this, toolbarTheme),
                    primaryColor
            );
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton
                    .setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton
                    .setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint. updateShuffleIcon and updateRepeatIcon
        // later recolor them by mode.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Converts a RingtoneManager type to its user-facing label for error toasts. Any other type
     * throws IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Hands one track to SetRingtoneService after checks, each of which ends with a toast when it
     * fails: storage mounted, playlist present, valid index and item, not a live stream, and for
     * the ringtone type only, a phone-capable device. Example: a device reporting PHONE_TYPE_NONE
     * can still set a notification or alarm sound, but not a ringtone. The outcome comes back as
     * SetRingtoneReceiver broadcasts.
     */
    private void startSetRingtoneService(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Resources res = getResources();
                        Toast.makeText(this, res
                                .getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent =
                            new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selvilia.bird.sounds.appsmix.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder travels with the item, so the service can resolve
                    // relative asset names the same way onPrepareDialog does.
                    intent.putExtra("com.selvilia.bird.sounds.appsmix.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.selvilia.bird.sounds.appsmix.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and kept in the field. A missing view makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup and caching as for the current-time view.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes pos current, hands the whole playlist to the service with auto-play reset, then
     * starts playback by index. Clearing titleView makes the next updatePlaybackUi take the
     * title from the service. recyclerView must exist. Nothing plays when the adapter has no item
     * at pos or the service is not bound yet.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(pos);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TRACK_INDEX", pos);
            startService(serviceIntent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Reads the saved shuffle mode, with SEQUENTIAL as the default when none is stored. valueOf
     * throws IllegalArgumentException for a stored name that matches no constant. The result is
     * null only when no preferences object is returned.
     */
    private ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = null;
        if (prefs != null) {
            String shuffleMode = prefs.getString(PLAYLIST_MODE,
                    ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(shuffleMode);
        }
        return mode;
    }

    /**
     * Reads the saved repeat mode, with OFF as the default when none is stored. The same valueOf
     * and null rules apply as for shuffle.
     */
    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = null;
        if (prefs != null) {
            String repeatMode = prefs.getString(REPEAT_MODE,
                    RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(repeatMode);
        }
        return mode;
    }

    /**
     * The saved preference wins. Since getString already supplies OFF as a default, the fallback
     * to the playlist, then the service, then OFF runs only when no preferences object was
     * returned. Example: fresh install, so OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Shuffle and repeat modes live in this named file. List position and player state go to the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selvilia.bird.sounds.appsmix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current track. When
     * no row is fully visible the finder returns -1, which is stored as 0. Nothing is stored
     * before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * True only with a bound service whose playlist matches this activity's. It
     * gates seeking, play and pause display, service broadcasts and prev/next.
     */
    private boolean isPlayingCurrentPlaylist() {
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        return audioService != null &&
                playlist != null &&
                playlist.matches(servicePlaylist);
    }

    /**
     * Below API 23 (M) apps may always write settings. From M on, the user must grant it, and
     * Settings.System.canWrite reports whether they have.
     */
    private boolean canWriteSettings() {
        boolean userAllowed = true;
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {
            userAllowed = Settings.System.canWrite(this);
        }
        return userAllowed;
    }

    /**
     * Only PHONE_TYPE_NONE refuses. A missing TelephonyManager counts as able, so the ringtone
     * option is then still offered.
     */
    private boolean canSetRingtone() {
        boolean canSet = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                canSet = false;
            }
        }
        return canSet;
    }

    /**
     * Expanding the refresh action shows its progress view. Without a menu item, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Also clears the remembered request, so a menu created later does not start a progress that
     * has already ended.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. The seek bar is looked up again on every call
     * because onStop clears the field. Two outcomes: a live display while the service runs this
     * playlist, or an idle reset. Without a seek bar in the layout nothing is updated.
     */
    @SuppressWarnings("deprecation")
    private void updatePlaybackUi() {
        boolean getRealPosition = false;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            String positionText = "0:00";
            if (audioService != null && isPlayingCurrentPlaylist()) {
                getRealPosition = true;
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is cached or shown, or
                    // when it reads no_track, so a stream title or error message set by a
                    // broadcast is not overwritten. playTrackAt clears titleView to force this
                    // refresh.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position yet, and the bar shows 0.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop that progressRunnable keeps going
                        // while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on every refresh. It seeks only for user drags
                // and only while the service is on this playlist, but it updates the time label in
                // every user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            // Idle reset when there is no service or it runs another playlist: disabled bar, 0:00
            // for both times, the no_track title, no blinking, and a list redraw so no row stays
            // marked as playing.
            if (!getRealPosition) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText(positionText);
                setTotalTimeText(positionText);
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view is missing, because other code uses it to
     * decide whether a title is showing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Leaves the time visible, whichever phase the blink was in when it stopped.
     */
    private void stopTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The manager receives the playlist through setCurrentPlaylist before the SAVE intent names the
     * file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.action.SAVE",
                null, this,
                Audioplayer_1591452032_13c5686db5_PlaylistManager.class);
        String fileName = "Audioplayer_1591452032_13c5686db5_playlist.json";
        saveIntent.putExtra(
                "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME",
                fileName);
        Audioplayer_1591452032_13c5686db5_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Moves the seek bar and time label once a second. It posts itself again only while the
     * service reports playing, so the loop ends when playback stops or pauses, and also when
     * onStop clears seekBar. Position -1 is passed as is, and SeekBar clamps it to 0, while the
     * label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles playback broadcasts from the service. Every broadcast is ignored unless the service
     * is playing this activity's playlist, so another player's activity cannot change this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.selvilia.bird.sounds.appsmix.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.selvilia.bird.sounds.appsmix.extra.STATE");
                // The state arrives as the enum's name. valueOf throws for a name that matches no
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button at once with a zeroed bar, before the
                    // service reports Playing.
                    case Preparing:
                        if (audioService != null) {
                            String trackName = audioService.getNowPlayingText();
                            setTrackTitle(trackName);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing needs the full refresh, which reads duration and position and starts
                    // the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // okToBlank is true when the title is null or no_track. Only a real title
                        // is blanked. Example: "Robin" becomes "" on Stopped, while no_track
                        // stays.
                        boolean okToBlank = (statusText == null || statusText
                                .equals(getString(R.string.no_track)));
                        if (!okToBlank) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows' play and cache markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvilia.bird.sounds.appsmix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int progress = intent.getIntExtra(
                            "com.selvilia.bird.sounds.appsmix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String currentTime = TimeFormatter.format(progress);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.selvilia.bird.sounds.appsmix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.selvilia.bird.sounds.appsmix.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked while the service is
                // stopped, unless no_track is already showing, which gives the same result as the
                // Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    boolean okToBlank = (statusText == null || statusText
                            .equals(getString(R.string.no_track)));
                    boolean stopped =
                            (audioService != null
                                    && audioService.getState() == AudioService.PlaybackState.Stopped);
                    if (stopped && !okToBlank) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.selvilia.bird.sounds.appsmix.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selvilia.bird.sounds.appsmix.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.selvilia.bird.sounds.appsmix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A null error message leaves the title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Accepts broadcasts from the cache service and takes no action on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Takes the playlist manager's results and makes the manager's current playlist the activity's
     * playlist. Loaded and expanded lists both get the saved modes, go to the service and the list
     * view, and refresh the icons. A failed load starts an expansion from resources, and an
     * expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before the playlist field is replaced, since afterwards the comparison
                // would use the new list. A service without a playlist counts as the same.
                boolean samePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1591452032_13c5686db5_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved modes override whatever the loaded file held, so the user's last
                    // choice applies to the new list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again at once, carrying the modes just applied.
                    savePlaylist();
                    // If the service was on the old list, it now gets the new one, whatever
                    // applyLoadedPlaylist decided.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            &&
                            audioService.getState() == AudioService.PlaybackState.Paused
                            ) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so the list is rebuilt from resources and saved
                // afterwards.
                expandPlaylist();
            } else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case, but without saving, since the manager was asked to save
                // after expanding, and without the control bar refresh.
                boolean samePlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1591452032_13c5686db5_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The progress ends even if the manager had no playlist to report.
                stopRefreshProgress();
            } else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent
                        .getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING is acted on, so other error statuses leave any progress
                    // running. valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Receives the result of SetRingtoneService. Both the success and the error action are
     * matched, and no action is taken for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvilia.bird.sounds.appsmix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selvilia.bird.sounds.appsmix.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    // Brings the cache state of every playlist item in line with the player and storage settings.
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * Must be set before execute. The background work reads this activity's playlist and
         * services through it.
         */
        Audioplayer_1591452032_13c5686db5 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean that doInBackground returns.
            boolean mustRefresh = (Boolean) result;
            // A cancelled task, or one that changed nothing, does not redraw the list.
            if (!isCancelled() && mustRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean mustRefresh = false;
            // Without a playlist or a bound cache service there is nothing to sync and nothing to
            // redraw.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // saveToDevice decides whether a cached file may count as saved on the device.
                // downloadQueuedTracks lets queued items start downloading.
                boolean saveToDevice = CachePolicy.canDownload();
                boolean downloadQueuedTracks = CachePolicy.isQueuingAllowed();
                AudioItem serviceItem;
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist =
                            (activity.playlist.matches(activity.audioService.getPlaylist()));
                    // The empty item stands in when the service is on another playlist.
                    // isCurrentItem is only acted on together with isPlayingCurrentPlaylist.
                    serviceItem = isPlayingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // isCancelled is checked on every pass, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            CacheItem.CacheState itemState;
                            boolean isCurrentItem = audioItem.isSameAs(serviceItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                        uri);
                                // A saved item whose file is gone, or which may not be kept on the
                                // device, loses its saved mark.
                                if (cacheItem.saved) {
                                    boolean fileUsable = (saveToDevice
                                            && activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (!fileUsable) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        mustRefresh = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileUsable = (saveToDevice
                                            && activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (fileUsable) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    mustRefresh = true;
                                }
                                itemState = cacheItem.state;
                                // A queued remote file that is not a live stream starts
                                // downloading when queuing is allowed.
                                if (downloadQueuedTracks &&
                                        itemState == CacheItem.CacheState.QUEUED) {
                                    boolean downloadable = audioItem.isRemote() &&
                                            !audioItem.type.isLiveStream();
                                    if (downloadable) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item of this playlist is marked STOPPED.
                                    // Example: the service moved on to the next track, so the
                                    // previous row stops showing as playing.
                                    if (itemState == CacheItem.CacheState.PLAYING ||
                                            itemState == CacheItem.CacheState.STREAMING) {
                                        boolean stop = !isPlayingCurrentPlaylist ||
                                                !isCurrentItem;
                                        if (stop) {
                                            activity.audioCacheService.setItemStatus(
                                                    uri, CacheItem.CacheState.STOPPED);
                                            mustRefresh = true;
                                        }
                                    }
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.PAUSED);
                                    } else {
                                        // A current item that is neither playing nor paused keeps
                                        // its state and does not force a redraw.
                                        continue;
                                    }
                                }
                                mustRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the saved and downloaded marks are reconciled.
                    // Playing states are not touched.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                        uri);
                                if (cacheItem.saved) {
                                    boolean fileUsable = (saveToDevice
                                            && activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (!fileUsable) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                    } else {
                                        // A saved item with a usable file needs no change and does
                                        // not count toward the redraw.
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state !=
                                            CacheItem.CacheState.DOWNLOADED) {
                                        // Only DOWNLOADED items without a saved mark get past this
                                        // point, and every one of them changes and counts toward
                                        // the redraw.
                                        continue;
                                    }
                                    boolean fileUsable = (saveToDevice
                                            && activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (fileUsable) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                mustRefresh = true;
                            }
                        }
                    }
                }
            }
            return mustRefresh;
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the activity title string as the name for analytics.
        return getString(R.string.Audioplayer_1591452032_13c5686db5_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The activity type reported to analytics.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Tells the base activity not to apply a custom window color for this screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names that this activity reports as its parents, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Reports this activity as a list screen, not a detail screen.
        return false;
    }

    /**
     * One helper shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the helper for the "material"
        // style.
        return navigationHelper.isReachable(this, "material");
    }
    
    /**
     * Preference keys in the getPrefs file. Changing either one loses saved user choices.
     */
    private final static String REPEAT_MODE = "REPEAT_MODE";
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    
    @Override
    protected boolean isToolbarEnabled() {
        // Keeps the toolbar on for this screen.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play hands the whole playlist to the service
     * and starts the current index, or 0 without a playlist, with player type 0, and it does
     * nothing while no service is bound. Pause and stop send the matching action. Shuffle and
     * repeat change modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    serviceIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TRACK_INDEX",
                            trackIndex);
                    serviceIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYER_TYPE",
                            0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service.
                // Otherwise only the activity's cursor moves and the list redraws, so the marked
                // row changes without any sound.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent
                            = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent
                            = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist
                                .next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, treating any mode other than SEQUENTIAL
                // as on.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    String notice = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(mode, notice);
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                    String notice = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(mode, notice);
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a notice for each
                // step.
                switch (mode) {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        String notice;
                        notice
                                = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, notice);
                        return;
                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
                return;
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id the action, matching
     * onCreateContextMenu. An id of -1 falls through to the base activity. Every group handled
     * here reports the item as consumed, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 (ringtone, notification, alarm) begin the permission chain.
                // Without the right to write settings it starts at the system screen, otherwise at
                // the storage permission.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    result = true;
                    break;
                // Share sends plain text built from the item. If that text is empty, it is
                // "listening to" followed by the app name.
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        String sendText = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                sendText = buildNowPlayingText(audioItem);
                                if (sendText.length() == 0) {
                                    int titleResId = appNameResId;
                                    sendText = AppNameUtils.getAppName(this, titleResId);
                                    sendText = getString(R.string.listening_to, sendText);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    result = true;
                    break;
                // Track info: the item becomes pending, and dialog 3's onPrepareDialog starts the
                // lookup for it.
                case 6:
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(pos);
                    }
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                    result = true;
                    break;
                // Download-then-play, for remote files that are not live streams. The intent built
                // here tells the audio service to play this index of this playlist, with the
                // manager's prefix, the title and a nested PendingIntent that reloads the saved
                // playlist. The cache service fires it once the download succeeds.
                case 11:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(pos);
                        if (downloadItem != null && downloadItem.isRemote()) {
                            if (!downloadItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = downloadItem.title;
                                Intent playIntent = new Intent(
                                        "com.selvilia.bird.sounds.appsmix.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent
                                        .putExtra("com.selvilia.bird.sounds.appsmix.extra.TRACK_INDEX", pos);
                                playIntent
                                        .putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent
                                            .putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                }

                                playIntent
                                        .putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audioplayer_1591452032_13c5686db5_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent
                                            .putExtra("com.selvilia.bird.sounds.appsmix.extra.TITLE", title);
                                }
                                Intent loadIntent
                                        = Audioplayer_1591452032_13c5686db5_PlaylistManager.createLoadIntent(this,
                                        "Audioplayer_1591452032_13c5686db5_playlist.json");
                                playIntent
                                        .putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this,
                                                        RequestCodes.next(), loadIntent, 0));
                                PendingIntent onSuccess =
                                        PendingIntent.getService(
                                                this, requestCode,
                                                playIntent, 0);
                                if (onSuccess != null) {
                                    // When bound, the cache service is called directly. Otherwise
                                    // a DOWNLOAD intent starts it with auto-play on and the same
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(
                                                downloadItem.uri,
                                                false, true, onSuccess
                                        );
                                    } else {
                                        Intent intent
                                                = new Intent("com.selvilia.bird.sounds.appsmix.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.FROM_URI", downloadItem.uri);
                                        intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY", true);
                                        intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY_INTENT", onSuccess);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                // Plain download with no auto-play, again only for remote files that are not live
                // streams, by direct call when bound and by intent otherwise.
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(pos);
                        if (downloadItem != null && downloadItem.isRemote()) {
                            if (!downloadItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(downloadItem.uri);
                                } else {
                                    Intent intent
                                            = new Intent("com.selvilia.bird.sounds.appsmix.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.FROM_URI",
                                            downloadItem.uri);
                                    intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                // Cancelling needs a bound cache service. Without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem downloadItem = playlist.getItem(pos);
                        if (downloadItem != null) {
                            audioCacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    result = true;
                    break;
                // Both groups play the chosen track.
                case 14:
                case 15:
                    playTrackAt(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                // Pause and stop act only when the row is the service's current track of this
                // playlist. Example: a pause chosen on row 3 while row 1 plays does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(pos)
                                ) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    result = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(pos)
                                ) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    result = true;
                    break;
                // On the current track, this seeks to 0 and resets the cached size. On any other
                // row, it only resets the size, and that needs a bound cache service. The list
                // redraws after either change.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needSizeReset = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(pos)
                                ) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(pos), 0);
                            }
                            needSizeReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(pos), 0);
                            needSizeReset = true;
                        }
                        if (needSizeReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                // Deletes the item's cache, by direct call when bound and by DELETE intent
                // otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(pos);
                        if (downloadItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(downloadItem.uri);
                            } else {
                                Intent intent
                                        = new Intent("com.selvilia.bird.sounds.appsmix.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.FROM_URI",
                                        downloadItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
            return result;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the share text "title (album, year, artist)", keeping only the parts present, then
     * appends the URI when the item shows it. Without a title the URI takes its place. The result
     * is wrapped in the listening_to string, or is empty when nothing is known. Example: title
     * "Wren", no album, year "2001", artist "A" gives "Wren (2001, A)" inside listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumName = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasMetadata = hasAlbum || hasYear || hasArtist;
                if (hasMetadata) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        trackTitle =
                                trackTitle + albumName;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + artist;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + artist;
                        }
                    } else if (hasArtist) {
                        trackTitle =
                                trackTitle + artist;
                    }
                    trackTitle = trackTitle + ")";
                }
                if (audioItem.showsUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        String nowPlayingString = trackTitle != null && trackTitle.length() > 0
                ? getString(R.string.listening_to, trackTitle) : "";
        return nowPlayingString;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets up views and listeners, restores saved state, reads the AutoPlayTrack extra, then picks
     * how the playlist arrives. The RecyclerView must be set up before any playlist is shown,
     * because refreshPlaylistView returns without it. The call ends by tinting the bar from the
     * theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audioplayer_1591452032_13c5686db5_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one given
            // by the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameUtils.getAppNameResId(this);
        }
        // Restores dialog and lookup state saved by onSaveInstanceState under the same keys. A
        // restored title is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1
            );
        }
        autoPlayPending = false;
        // While the manager is loading or expanding, its result comes later as a broadcast, so no
        // new request is made here.
        boolean usePlaylistManager =
                (Audioplayer_1591452032_13c5686db5_PlaylistManager.isLoadingOrExpanding(this));
        if (!usePlaylistManager) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audioplayer_1591452032_13c5686db5_track_types,
                            R.array.Audioplayer_1591452032_13c5686db5_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A new playlist is wanted only when no track info is showing or being fetched.
                // maxAge is 86400000 ms, that is 24 hours, in that case, and 0 otherwise.
                boolean needNewPlaylist = !showingTrackInfo;
                if (needNewPlaylist) {
                    needNewPlaylist = (pendingTrackItem == null);
                }
                long maxAgeForNewPlaylist;
                if (needNewPlaylist) {
                    maxAgeForNewPlaylist = 86400000L;
                } else {
                    maxAgeForNewPlaylist = 0;
                }
                loadPlaylist(maxAgeForNewPlaylist);
            } else {
                // Arrays that need no expanding are built into a playlist here, with the same key,
                // load mode, modes and id that expandPlaylist uses.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.key = "Audioplayer_1591452032_13c5686db5/playlist_8";
                builder.addTracks(
                        this,
                        R.array.Audioplayer_1591452032_13c5686db5_track_files,
                        R.array.Audioplayer_1591452032_13c5686db5_track_titles,
                        R.array.Audioplayer_1591452032_13c5686db5_track_descriptions,
                        R.array.Audioplayer_1591452032_13c5686db5_track_types
                );
                builder.loadMode = LoadMode.AUTOMATIC;
                builder.shuffleMode =
                        getShuffleMode();
                builder.repeatMode =
                        getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes whether the playlist is expandable. After recreation
            // the restored value stands.
            boolean needExpandPlaylist =
                    (savedInstanceState == null);
            if (needExpandPlaylist) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1591452032_13c5686db5_track_types,
                        R.array.Audioplayer_1591452032_13c5686db5_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1591452032_13c5686db5_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no swatch yet. onToolbarSwatchReady calls this again with the real one.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info. The framework keeps it after the first showDialog, so
     * onPrepareDialog fills it on every show. Dialog 3 is an indeterminate progress dialog. Its
     * cancel handler stops a running lookup and removes the dialog, so the next request creates it
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog
                        = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handledByParent = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item stays in the action bar with its icon, or is removed when sharing is off.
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
        // The refresh item is kept and remembered only when a refresh is possible. A progress
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        handledByParent = super.onCreateOptionsMenu(inflater, menu, handledByParent);
        return handledByParent;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        // Loads the content ad into the same layout as in onCreate.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
        
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so it does not report into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Drops the service reference. Unbinding has already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = false;
        switch (item.getItemId()) {
            // Always answers that no current track is available.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consume = true;
                break;
            case R.id.refresh:
                // The list position is saved before the rebuild, so refreshPlaylistView restores
                // it afterwards.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consume = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // While the service has a prepared track, its now-playing text is used, unless it
                // is empty or no_track, and the URI is appended for items that show it. Otherwise
                // the playlist's current item supplies the text. The app-name fallback covers both
                // paths.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))
                            ) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUri()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText = nowPlayingText + " ";
                            }
                            nowPlayingText = nowPlayingText + currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    int titleResId = appNameResId;
                    nowPlayingText = AppNameUtils.getAppName(this, titleResId);
                    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                consume = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent
                            = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                consume = true;
                break;
            // The shuffle items do not set consume here, so the base activity also sees them.
            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }
            // The repeat items change the mode only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    consume = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    consume = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    consume = true;
                }
                break;
        }
        // Anything not consumed here goes to the base activity.
        consume = consume || super.onOptionsItemSelected(item);
        return consume;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved every time the screen leaves the foreground, so it can be
        // restored when the list is next shown.
        saveListState();
        retainingConfig = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the info dialog. The title falls back to track_has_no_title, and each of
            // artist, album, year, stream and description hides its heading, line and text when
            // its string is empty.
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            String title = getString(
                                    R.string.track_has_no_title
                            );
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            }
                            titleTextView.setText(title);
                        }
                        View artistHeading = trackInfoView
                                .findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView
                                .findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView
                                .findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading =
                                trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText =
                                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading =
                                trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine =
                                trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText =
                                (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so that it runs after the dialog has
                                    // laid out the new text.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Starts the lookup for the pending item. A live stream is queried for server
                // metadata unless its URI equals lastBadHtml, in which case empty info shows at
                // once. Other items read tags from an asset or from their URI.
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    if (audioItem.type.isLiveStream()) {
                        boolean queryServer = isDifferentFromLastBad(audioItem.uri);
                        if (queryServer) {
                            pendingTrackItem = audioItem;
                            MetadataLoader task =
                                    new MetadataLoader(new Audioplayer_1591452032_13c5686db5$16(this, audioItem));
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, PlaylistResult.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        TrackInfoCallback onSuccessTask = new Audioplayer_1591452032_13c5686db5$17(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task =
                                    new AssetMetadataTask(onSuccessTask);
                            trackInfoTask = task;
                            try {
                                // Asset names are relative to the playlist folder when one is set.
                                // Example: folder "birds" and uri "wren.mp3" open
                                // "birds/wren.mp3".
                                String name = audioItem.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                boolean prependPath = (playlistFolder != null &&
                                        !("".equals(playlistFolder)));
                                if (prependPath) {
                                    name = playlistFolder + "/" + name;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                task.execute(afd);
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                // On a missing asset the lookup is abandoned and a runnable is
                                // posted to the handler for this item.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1591452032_13c5686db5$18(this, audioItem));
                                }
                            }
                        } else {
                            StreamLoader task =
                                    new StreamLoader(onSuccessTask);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Nothing is pending, for example after a lookup finished or was cancelled, so
                    // the progress dialog is removed and the user told.
                    if (handler != null) {
                        handler.post(new Audioplayer_1591452032_13c5686db5$19(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean responded = false;
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu is shown, so menu, icons and preferences agree.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int resId = (mode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on
                );
                MenuItem shuffleOnItem = shuffleMenu.findItem(resId);
                if (shuffleOnItem != null) {
                    shuffleOnItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatOnItem = repeatMenu.findItem(resId);
                if (repeatOnItem != null) {
                    repeatOnItem.setChecked(true);
                }
            }
        }
        responded = super.onPrepareOptionsMenu(menu);
        return responded;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on return. The manager's status decides: EXPANDED
        // rebuilds from resources, SAVED loads the file with a 24-hour maxAge, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audioplayer_1591452032_13c5686db5_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is being retained, before delegating.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is pending, which lets onCreate restart it after recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows. Otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the audio service once per start with the START action and player type 0.
        // onServiceConnected then reconciles the playlists and serves auto-play.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent(
                        "com.selvilia.bird.sounds.appsmix.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYER_TYPE",
                        0);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on each start and unbound in onStop. Its connection callback
        // starts the sync task.
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        // The three receivers are registered with LocalBroadcastManager, so they only get
        // broadcasts sent inside this app's process. Each is created only when its field is null,
        // which onStop ensures.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter(
                            "com.selvilia.bird.sounds.appsmix.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager
                        .registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter =
                    new IntentFilter(
                            "com.selvilia.bird.sounds.appsmix.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.selvilia.bird.sounds.appsmix.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver =
                    new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager
                        .registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591452032_13c5686db5.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                    new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager
                        .registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Until the service connects, this shows the idle bar, and onServiceConnected refreshes
        // it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audioplayer_1591452032_13c5686db5_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelled before the cache unbind, since the task reads the cache service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds even if the connection never arrived, then clears both flags so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing seekBar ends progressRunnable on its next tick. Clearing titleView makes the
        // next refresh look the title up again.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A toolbar color of -1 means none, and the control bar keeps its background. The swatch,
     * possibly -1, is passed on to re-tint the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarSwatch) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(
                        this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A negative index does nothing. Otherwise the track plays through playTrackAt.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds actions for a valid row, with the group id as the action and the item id as the track
     * index, which is how onContextItemSelected reads them back. Track info appears only when the
     * row has an item, and the ringtone option only on phone-capable devices.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (canSetRingtone()) {
                    menu.add(1, trackIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }


    /** Blanks the info of the last lookup before a new one fills it. */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = "";
        trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /** A tag the track lacks is shown as empty. */
    void refreshTrackInfoViews() {
        trackInfoArtist = trackInfoArtist == null ? "" : trackInfoArtist;
        trackInfoAlbum = trackInfoAlbum == null ? "" : trackInfoAlbum;
        trackInfoYear = trackInfoYear == null ? "" : trackInfoYear;
    }

    /** New info is shown from its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }
}
