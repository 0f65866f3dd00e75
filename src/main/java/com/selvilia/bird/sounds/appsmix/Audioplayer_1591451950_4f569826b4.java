/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, skip, seek, shuffle and
 * repeat controls, and drives playback by sending intents to a bound AudioService while mirroring
 * its state from local broadcasts. The playlist is either built straight from resource arrays or
 * loaded, expanded and saved through the PlaylistManager service, whose broadcasts replace the
 * playlist field and pass it on to the audio service. A bound AudioCacheService keeps download
 * records, and a CacheSyncTask checks those records against files on disk each time that service
 * connects. Context menu entries encode an action in the group id and the row in the item id; they
 * lead to track info dialogs, sharing, cache actions, or setting a track as a ringtone,
 * notification or alarm sound after a settings-then-storage permission chain. Services and
 * receivers are bound and registered in onStart and released in onStop, and shuffle and repeat
 * modes persist in shared preferences.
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * An activity that presents a list of audio tracks together with music player controls.
 */
public class Audioplayer_1591451950_4f569826b4 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Key set on both PlaylistBuilders this activity creates, the direct one in onCreate and the
     * one in expandPlaylist.
     */
    private final static String KEY = "Audioplayer_1591451950_4f569826b4/playlist_5";
    /**
     * Cache record file name passed to the cache service's requestLoad when that service connects.
     */
    private final static String AUDIO_CACHE_FILENAME = "Audioplayer_1591451950_4f569826b4_cache.dat";
    /**
     * File name the PlaylistManager loads from and saves to; loadPlaylist, expandPlaylist,
     * savePlaylist and the download-and-play menu action all pass it.
     */
    private final static String PLAYLIST_FILENAME = "Audioplayer_1591451950_4f569826b4_playlist.json";

    // Request codes used when asking for permission to set a sound
    private final static int SET_RINGTONE = 1;
    /**
     * These values are also used as the permission request codes, so onRequestPermissionsResult
     * can switch on them and know which sound to set. They differ from AUTHORIZE_WRITE_SETTINGS
     * (50), so the two kinds of result are never confused.
     */
    private final static int SET_NOTIFICATION_SOUND = 2;
    private final static int SET_ALARM_SOUND = 3;

    // Sound types passed to the SetRingtoneService
    private final static int SOUND_TYPE_RINGTONE = 1;
    /**
     * getSoundTypeLabel accepts only these three values and throws IllegalArgumentException for
     * any other, so callers must pass one of them.
     */
    private final static int SOUND_TYPE_NOTIFICATION = 2;
    private final static int SOUND_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending sound request.
     */
    private final static int AUTHORIZE_WRITE_SETTINGS = 50;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591451950_4f569826b4_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    private static boolean firstRun = true;

    /**
     * Matches the two SetRingtoneService actions it is registered for in onStart; neither branch
     * changes any state of this activity.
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

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Reacts to the PlaylistManager's local broadcasts: a loaded or expanded playlist replaces the
     * playlist field, a missing saved playlist starts expansion, and an expansion error ends the
     * refresh progress. It is registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // needResume is true when a service is bound and it either has no playlist or its
            // playlist matches the one on screen. For example a service holding an unrelated list
            // gives false, and the explicit setPlaylist further down is then skipped.
            if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451950_4f569826b4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Note if service is playing the current playlist, so we can resume playing the same track at the same offset
                boolean needResume = (audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                // The modes are read before the playlist field is replaced, since getRepeatMode
                // and getShuffleMode may fall back to the current playlist, and are then copied
                // onto the loaded list so the user's choice survives the reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist nextPlaylist = Audioplayer_1591451950_4f569826b4_PlaylistManager.getCurrentPlaylist();

                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field is assigned first because updateServicePlaylist compares the
                    // service's list with this field.
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the cached copy
                    savePlaylist();

                    if (needResume) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A service paused on this playlist restarts the blinking time display, as the
                    // Paused state broadcast does.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451950_4f569826b4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, need to expand it
                expandPlaylist();
            } else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451950_4f569826b4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Note if service is playing the current playlist, so we can resume playing the same track at the same offset
                boolean needResume = (audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                // Same steps as the loaded case, except that nothing is saved here: the expand
                // request already asked the manager to save once expansion is done.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist nextPlaylist = Audioplayer_1591451950_4f569826b4_PlaylistManager.getCurrentPlaylist();

                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needResume) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expansion has finished whether or not a playlist came back, so the refresh
                // progress stops in both cases.
                hideRefreshAction();
            } else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451950_4f569826b4.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451950_4f569826b4.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect. A missing extra is skipped by the null
                // check, while a name that is not a PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                String statusString = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the controls and the list, restores saved dialog and flag state, and prepares the
     * playlist: either from the PlaylistManager (load, and expand if none is saved) or directly
     * from the track resource arrays. Services are not bound here; that happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set our toolbar title
        setToolbarTitle(R.string.Audioplayer_1591451950_4f569826b4_activity_title);

        // Load the music controls
        ViewStub controlsStub = findViewById(R.id.music_controls);
        // The controls are inflated before the findViewById calls below so that views from the
        // music_controls layout can be found by them.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated view's own id instead of replacing it with another.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsInflated = controlsStub.inflate();
            if (controlsInflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields; each is looked up only if not set yet, and every one found
        // sends its clicks to this activity's onClick.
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Use a LinearLayoutManager
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet resolved; the resolved id supplies the
        // fallback share text.
        if (appNameResId == -1) {
            appNameResId = AppNameUtils.getAppNameResId(this);
        }

        boolean showingInfoPrev = false;

        // Restores the dialog state written by onSaveInstanceState. A saved pendingItem means a
        // metadata fetch was in progress, which counts as showing info when the playlist max age
        // is chosen below.
        if (savedInstanceState != null) {
            showingInfoPrev = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showingInfoPrev;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                showingInfoPrev = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restoring the status text also puts it back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no track should start on its own; a non-negative value is consumed once, by
            // refreshList or by the service connection.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;

        // When the PlaylistManager is idle the playlist is prepared now: an expandable list is
        // loaded from the saved file, anything else is built straight from the four resource
        // arrays.
        if (!Audioplayer_1591451950_4f569826b4_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591451950_4f569826b4_track_types, R.array.Audioplayer_1591451950_4f569826b4_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is requested when a track info dialog was open or being fetched
                // before recreation, otherwise one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms).
                // The result arrives later through PlaylistManagerReceiver.
                loadPlaylist(showingTrackInfo || showingInfoPrev ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // The playlist does not need expanding, so use what we have
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = KEY;
                // The builder returned by addTracks is the one given the load, shuffle and repeat
                // modes and this class's name as its id, and then built.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audioplayer_1591451950_4f569826b4_track_files, R.array.Audioplayer_1591451950_4f569826b4_track_titles, R.array.Audioplayer_1591451950_4f569826b4_track_descriptions, R.array.Audioplayer_1591451950_4f569826b4_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                refreshList();
            }
        } else {
            // The manager is already loading or expanding and its broadcast will deliver the
            // playlist, so only the flags are set here. On recreation the saved flags are kept
            // instead of being worked out again.
            if (savedInstanceState == null) {
                // Need to know whether the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591451950_4f569826b4_track_types, R.array.Audioplayer_1591451950_4f569826b4_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh progress at once if an expansion is running; showRefreshAction
            // defers it when the menu does not exist yet.
            if (Audioplayer_1591451950_4f569826b4_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        // Get the display rotation
        Display display = ((WindowManager)
                getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme; onToolbarSwatchReady
        // may call it again later with a swatch colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Create (not prepare!) the requested Dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs made here are reused by showDialog until removeDialog discards them;
        // onPrepareDialog fills them each time they are shown.
        Dialog dialog;

        switch (id) {
            // The view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position. Both OK and cancel clear
            // showingTrackInfo, so a later state save no longer records the dialog as open.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            // Indeterminate progress shown while track metadata is fetched; onPrepareDialog starts
            // the fetch each time this dialog is shown.
            case DIALOG_FETCH_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and forgets pendingItem so it is not
                        // saved for recreation; removeDialog discards the dialog so the next
                        // showDialog builds a fresh one and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_FETCH_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Builds share text for one track. With a title, the artist, album and year that are present
     * go in parentheses in that order, comma separated, and remote items add a space and the URI;
     * without a title the URI alone is used. For example title "Robin", no artist, album "Dawn",
     * year "1999" gives "Robin (Dawn, 1999)". A non-empty result is formatted into
     * R.string.listening_to; a null item, or one with neither title nor URI, gives an empty
     * string, which callers replace with the app name.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                String info = item.title;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                	info += " (";
                    if (hasArtist) {
                    	info += artist;
                    	if (hasAlbum) {
                    		info += ", " + album;
                    	}
                    	if (hasYear) {
                    		info += ", " + year;
                    	}
                    } else if (hasAlbum) {
                    	info += album;
                    	if (hasYear) {
                    		info += ", " + year;
                    	}
                    } else if (hasYear) {
                    	info += year;
                    }
                    info += ")";
                }
                if (item.isRemote()) {
                    // info here always begins with the non-empty title, so the space before the
                    // URI is always added.
                    if (info.length() > 0)
                        info += " ";
                    info += item.uri;
                }
                trackDescription = info;
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Before Android M (API 23) write-settings access comes with installation, so true is
     * returned; from M on, the user's grant is checked with Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }

        return canSet;
    }

    /**
     * True when the device reports a phone type other than NONE, and also when no TelephonyManager
     * is available. Used to hide and refuse the ringtone option on devices without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks if external storage is available for read and write
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or a removed card gives false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * The step after write-settings access. The request type and row are stored in
     * permissionRequestCode and pendingItemIndex so the rationale dialog,
     * onRequestPermissionsResult and onActivityResult can finish the job. With
     * WRITE_EXTERNAL_STORAGE already granted the sound is set at once and both fields go back to
     * -1; otherwise a rationale dialog or the system request follows, with the SET_* type as its
     * request code.
     */
    private void requestStorageThenSetTrack(int type, int position) {
        permissionRequestCode = type;
        pendingItemIndex = position;
        
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to user why permission is required
                String message = getString(R.string.file_save_permission_request);

                // Only the positive button goes on to the system permission request; negative,
                // neutral and cancel all clear the pending request.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1591451950_4f569826b4.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // Permission has not been granted yet. Request it directly
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Request types map to sound types: SET_RINGTONE (1) to 1, SET_NOTIFICATION_SOUND
                // (2) to 2, SET_ALARM_SOUND (3) to 4. Any other type sets nothing but still clears
                // the pending fields.
                case SET_RINGTONE:
                    setTrackAsSound(position, SOUND_TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND:
                    setTrackAsSound(position, SOUND_TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND:
                    setTrackAsSound(position, SOUND_TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the user, through a confirm dialog, to open the system screen that grants this package
     * write-settings access. The answer comes back in onActivityResult under
     * AUTHORIZE_WRITE_SETTINGS, which checks access again and continues with
     * requestStorageThenSetTrack using the stored type and row.
     */
    private void requestSettingsThenSetTrack(int type, int position) {
        permissionRequestCode = type;
        pendingItemIndex = position;

        // Explain to the user the application needs to modify system settings
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.selvilia.bird.sounds.appsmix"));
                        startActivityForResult(intent, AUTHORIZE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Label used inside toast messages; expects a SOUND_TYPE_* value.
     */
    private String getSoundTypeLabel(int soundType) {
        int resId;

        switch (soundType) {
            case SOUND_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case SOUND_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case SOUND_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, a
     * track that is not a live stream, and for ringtones a device with telephony. Each failure
     * shows a long toast and stops. Only when all pass is SetRingtoneService started with the
     * item, the playlist folder and the sound type; its outcome comes back as RINGTONE_SET or
     * ERROR broadcasts to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                // An invalid index, such as -1 from a cleared pendingItemIndex, leaves
                // selectedItem null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && soundType == SOUND_TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selvilia.bird.sounds.appsmix.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.selvilia.bird.sounds.appsmix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.selvilia.bird.sounds.appsmix.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            // Inform the user we can't set a ringtone
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * RecyclerView.NO_POSITION and any other negative position are ignored; a valid row starts
     * playing through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the row in the item id, which onContextItemSelected decodes. Nothing is added
     * for an invalid row. The ringtone entry also needs telephony, and each entry needs its
     * enabled flag.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group and item ids set when the menu was built. Item id -1 and unknown groups go
     * to the superclass, and every group handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Stores the item and shows the progress dialog; onPrepareDialog reads pendingItem to
        // start the metadata fetch.
        if (groupId == 6) {
            // Show the track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(DIALOG_FETCH_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Write-settings access is checked first; without it the settings request runs,
                // and onActivityResult continues to the storage step once access is granted.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetTrack(SET_RINGTONE, position);
                    } else {
                        requestSettingsThenSetTrack(SET_RINGTONE, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetTrack(SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestSettingsThenSetTrack(SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetTrack(SET_ALARM_SOUND, position);
                    } else {
                        requestSettingsThenSetTrack(SET_ALARM_SOUND, position);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // An empty description, as for an item with neither title nor URI,
                            // falls back to suggesting the app by name.
                            String text = describeTrack(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Builds an AudioService play intent for this row carrying the playlist id, the
            // PlaylistManager action prefix and a PendingIntent for loading the saved playlist,
            // wraps it in a PendingIntent and gives it to the cache service together with the
            // track URI. The bound cache service is used when connected, otherwise a DOWNLOAD
            // intent with AUTOPLAY true starts AudioCacheService.
            case 11:
                // Download the track and play it when ready
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.selvilia.bird.sounds.appsmix.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1591451950_4f569826b4_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TITLE", title);
                        }

                        Intent loadIntent = Audioplayer_1591451950_4f569826b4_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.selvilia.bird.sounds.appsmix.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without autoplay, through the bound cache service when connected or a
            // DOWNLOAD intent with AUTOPLAY false otherwise. Live streams and items that are not
            // cacheable are skipped.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.selvilia.bird.sounds.appsmix.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Cancel a download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when the service holds this playlist and the row is its
            // current track; autoplay is turned off first.
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the service's current track the player also seeks to 0; for any other row only
            // the cache service's recorded size for the URI is reset, which needs the cache
            // service bound. The list is redrawn only when something changed.
            case 18:
                // Rewind the track to the start
                if (audioService != null && playlist != null) {
                    boolean updated = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes through the bound cache service when connected, otherwise through a
            // DELETE intent to AudioCacheService.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.selvilia.bird.sounds.appsmix.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Only the write-settings return is handled here: if access is now granted and a request is
     * pending, it goes on to the storage step; if not, the pending request is dropped. The
     * superclass always sees the result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AUTHORIZE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageThenSetTrack(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called by the system when the activity is paused. This happens when another
     * activity is activated, and also when the system goes to sleep or when
     * the screen rotates.
     */
    @Override
    public void onPause() {
        // The list scroll position is saved on every pause so refreshList can restore it.
        // retainingInstance is cleared here and set in onRetainCustomNonConfigurationInstance.
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Prepare the Track Info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For the fetch dialog it starts a metadata task
        // for pendingItem according to its kind: live streams use MetadataLoader, assets
        // AssetMetadataTask on an AssetFileDescriptor, other items StreamLoader. The task is kept
        // in trackInfoTask so cancelling the dialog or onDestroy can stop it. For the info dialog
        // it fills the view from the trackInfo fields.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_FETCH_TRACK_INFO: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    // A live stream whose URI equals lastBadHtml is not fetched again; the info
                    // dialog is shown at once with an empty result.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;

                            MetadataLoader loader = new MetadataLoader(new Audioplayer_1591451950_4f569826b4$16(this, item));
                            trackInfoTask = loader;
                            loader.execute(item.uri);
                        } else {
                            showTrackInfo(item, PlaylistResult.empty());
                        }

                    } else {
                        pendingItem = item;

                        // Get the metadata for an audio clip or stream
                        TrackInfoCallback metadata = new Audioplayer_1591451950_4f569826b4$17(this, item);

                        // The asset loader and the stream loader both report to the same callback,
                        // metadata.
                        if (item.isAsset()) {
                            // This is an asset item, so get any metadata from the track itself
                            AssetMetadataTask retriever = new AssetMetadataTask(metadata);
                            trackInfoTask = retriever;

                            try {
                                String path = item.uri;

                                // Add subfolder to file path, if it exists
                                String folderName = playlist != null ? playlist.folder : null;
                                // A null or empty folder leaves the path as the bare URI;
                                // otherwise folder "sounds" and URI "robin.mp3" become
                                // "sounds/robin.mp3".
                                if (folderName != null && !"".equals(folderName)) {
                                    path = folderName + '/' + path;
                                }

                                // openFd throws IOException for a missing asset and also for one
                                // stored compressed in the package, since only uncompressed assets
                                // can be opened as file descriptors.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                retriever.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;
                                // The track's own title and description are shown instead.
                                if (handler != null) {
                                    handler.post(new Audioplayer_1591451950_4f569826b4$18(this, item));
                                }
                            }

                        } else {
                            // This item has a URL, so load the metadata from the stream
                            StreamLoader loader = new StreamLoader(metadata);
                            trackInfoTask = loader;
                            loader.execute(item.uri);
                        }
                    }
                } else {
                    // Nothing to look up: the dialog goes and the user is told.
                    if (handler != null) {
                        handler.post(new Audioplayer_1591451950_4f569826b4$19(this));
                    }
                }

                break;
            }

            // Each optional field shows its heading, divider and text only when its value is
            // non-empty and hides all three otherwise; the title falls back to the no-title
            // string.
            case DIALOG_TRACK_INFO:
                String emptyString = "";

                // Nothing is filled unless showingTrackInfo is set and the view made in
                // onCreateDialog exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = emptyString;

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHorizontal = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistHorizontal != null) {
                            artistHorizontal.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistHorizontal != null) {
                            artistHorizontal.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumHorizontal = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumHorizontal != null) {
                            albumHorizontal.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumHorizontal != null) {
                            albumHorizontal.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearHorizontal = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearHorizontal != null) {
                            yearHorizontal.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearHorizontal != null) {
                            yearHorizontal.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHorizontal = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastHorizontal != null) {
                            shoutcastHorizontal.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastHorizontal != null) {
                            shoutcastHorizontal.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHorizontal = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionHorizontal != null) {
                            descriptionHorizontal.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the view has laid out the new
                            // text, restoring the offset kept in trackInfoScrollY.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionHorizontal != null) {
                            descriptionHorizontal.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
        }
    }

    /**
     * Set to false in onCreate; refreshList and the service connection play track 0 when it is
     * true.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation read in onCreate; -1 until it has been read.
     */
    private int displayRotation = -1;

    @Override
    protected void onRestart() {
        // Acts only for expandable playlists: on coming back to the screen it expands again if the
        // last status was EXPANDED, or reloads the saved file with a one-day max age if it was
        // SAVED, and does nothing for any other status.
        super.onRestart();

        if (playlistExpandable) {
            // Refresh the ads
            AdLoader.refresh();

            PlaylistStatus status = Audioplayer_1591451950_4f569826b4_PlaylistManager.loadStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called by the system when activity is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called to retain data during a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called by the system to save the state of the activity before stopping it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // pendingItem is written only while a fetch is pending, and onCreate treats its presence
        // as a dialog being shown. The scroll offset is read from the live view only while the
        // info dialog is showing; otherwise no offset is written and onCreate restores 0.
        super.onSaveInstanceState(savedState);

        if (pendingItem != null) {
            savedState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        savedState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        savedState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        savedState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        savedState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        savedState.putString(STATUS_TEXT_KEY, statusText);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so all instances of this activity share one helper.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Ids of the managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCH_TRACK_INFO = 3;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each value written under a key in
     * one is read under the same key in the other.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Contents of the track info dialog, filled by showTrackInfo and kept across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; null when no fetch is pending.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by hasNewHtml before a live stream fetch; volatile, so a write on any thread is
     * seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * Asks the PlaylistManager service to load the saved playlist file, passing the max age in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Context context = this;

        Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451950_4f569826b4.PlaylistManager.action.LOAD", null, context, Audioplayer_1591451950_4f569826b4_PlaylistManager.class);
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        context.startService(intent);
    }

    /**
     * Sets the manager's static current playlist to one built with only the key, modes and id,
     * then asks the manager to fill it from the four resource arrays and save it afterwards.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status later ends the refresh progress this method
     * shows.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();

        Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451950_4f569826b4.PlaylistManager.action.EXPAND", null, context, Audioplayer_1591451950_4f569826b4_PlaylistManager.class);

        // Set up our playlist retrieval properties in a static instance we can access from the background (non-UI) thread
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = KEY;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // Set before startService so it is already in place when the manager handles the EXPAND
        // intent.
        Audioplayer_1591451950_4f569826b4_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591451950_4f569826b4_track_files);
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591451950_4f569826b4_track_titles);
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591451950_4f569826b4_track_descriptions);
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591451950_4f569826b4_track_types);
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The fetch state is cleared on the calling thread, and the dialog work is posted to handler,
     * which runs on the thread that created the activity. A non-empty result appends the current
     * song after a blank line and builds five stream status lines: online state, listeners, peak,
     * maximum and bitrate. For example "Radio X" with song "Tune" gives "Radio X", two line
     * separators, then "Tune". Artist, album and year are blanked and the description comes from
     * the item.
     */
    private void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Won't be needing the "Loading track info..." dialog
                    removeDialog(DIALOG_FETCH_TRACK_INFO);

                    String shoutcast;

                    // result.status 0 is shown as offline, any other value as online.
                    if (result != null && result != PlaylistResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the track resources have to be expanded through the PlaylistManager; worked out in
     * onCreate and saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * shows it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item found in onCreateOptionsMenu; null while the menu has none or has not been
     * built.
     */
    private MenuItem refreshMenuItem;

    /**
     * With lastBadHtml equal to a stream's URI, that stream gives false and its metadata is not
     * fetched again; a null argument also gives false.
     */
    private boolean hasNewHtml(String html) {
        // Avoid looking again at the same bad html
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * With no menu item yet, the request is kept in startProgressWhenReady and carried out by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu built later does not start the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The share item stays only with showShareAction and the refresh item only with
     * needRefreshAction; in the latter case a progress asked for earlier is shown now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // Add our own flavour of Share
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    /**
     * Called by the system when we are about to destroy the activity.
     */
    @Override
    public void onDestroy() {
        // Cancels any metadata task and drops the item and service references before the
        // superclass teardown; unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for items handled here; anything else, including an item left unhandled, is
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The scroll position is saved first, because the expanded list is installed through
            // refreshList, which restores it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // setShuffleMode and setRepeatMode update the service, the local playlist, the
            // indicator and the saved preference; the menu passes a null message, so no toast
            // appears.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
                break;
            }

            // Repeat entries need a playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent broadcastIntent = new Intent(audioService.getStopAction(), null,  this, audioService.getClass());
                    startService(broadcastIntent);
                }
                handled = true;
                break;

            // Share text prefers what the prepared service has: its now-playing text unless it
            // equals the no-track string, plus the URI of a remote current item. Without a
            // prepared service the local playlist's current item is described. An empty result
            // becomes a line suggesting the app by name.
            case R.id.share:
                String text = "";

                // Get the details of what we're listening to, and what is playing now
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem lastItem = audioService.getCurrentItem();
                    if (lastItem != null && lastItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += lastItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        text = describeTrack(item2);
                    }
                }

                if (text.length() == 0) {
                    // This app has never played anything, so just suggest it to a friend
                    text = getString(R.string.listening_to, AppNameUtils.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; cancelling
     * the dialog calls cancelListener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown:
     * SEQUENTIAL checks shuffle off and any other shuffle mode shuffle on; OFF or an unknown
     * repeat mode checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(selectedId);

                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId;

                switch (repeatMode) {
                    case OFF:
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeItem = repeatMenu.findItem(selectedId);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the SET_* types from requestStorageThenSetTrack, and a grant sets the
     * stored row as the matching sound. An empty grantResults array, which the system gives when
     * the request is interrupted, counts as a denial. The pending fields are always cleared
     * afterwards, also for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, SOUND_TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE unless it is bound or a bind is pending, binds
     * AudioCacheService unless bound, and registers the three local receivers, each only while its
     * field is null. onStop undoes all of it. updateSeekBar runs last, so the controls show the
     * service state when it is already connected and the no-track state until the connection
     * arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to our service, starting it if need be, if we haven't connected yet
        if (!serviceBound && !bindRequested) {
            // Set before bindService so a repeated onStart does not bind again while this
            // connection is pending.
            bindRequested = true;
            Intent serviceIntent = new Intent("com.selvilia.bird.sounds.appsmix.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only in onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register the broadcast receiver that gets player broadcasts
            IntentFilter intentFilter = new IntentFilter("com.selvilia.bird.sounds.appsmix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register the broadcast receiver that gets ringtone setup events
            IntentFilter intentFilter = new IntentFilter("com.selvilia.bird.sounds.appsmix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Register the broadcast receiver that gets playlist manager events
            IntentFilter intentFilter = new IntentFilter("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451950_4f569826b4.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451950_4f569826b4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451950_4f569826b4.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451950_4f569826b4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451950_4f569826b4.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds both services and unregisters all receivers. Clearing titleView and
     * seekBar makes the next use look the views up again and ends the progressUpdater loop, which
     * stops once seekBar is null.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1591451950_4f569826b4_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the service and the broadcast receivers
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (serviceBound || bindRequested) {
            // A bind still waiting for its connection is released too. Both flags are cleared so
            // the next onStart binds again.
            unbindService(audioServiceConnection);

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
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means no sound request is pending; otherwise it holds a SET_* type, set together with
     * pendingItemIndex.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Writes to this activity's own preferences from getPreferences, separate from the file
     * holding the modes: the first fully visible row, 0 when no row is fully visible, plus the
     * player state name and current index when a playlist exists. commit writes synchronously
     * before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor spe = preferences.edit();
                if (spe != null) {
                    spe.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        spe.putString("playerState", playlist.playerState.name());
                        
                        int currentIndex = playlist.getCurrentIndex();
                        spe.putInt("currentTrack", currentIndex);
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, 0 when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisible = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Shows the playlist field in the list, creating the adapter once and later only swapping its
     * playlist, then restores the scroll. With a bound service, a requested autoplay track plays
     * if the service is stopped, or paused on another playlist; for example autoPlayTrack 2 with
     * the service paused on this same list leaves it paused. The request is used up either way.
     * Without a service, autoplay waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1591451950_4f569826b4));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isCurrent): a stopped service always
                // plays the track.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A swatch colour of -1 means none was found: the controls keep their background, while the
     * text colour, or -1, still goes to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColour, int swatchTextColour) {
        if (swatchColour != -1) {
            toolbarColor = swatchColour;

            LinearLayout music_controls = (LinearLayout)findViewById(R.id.music_controls);

            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColour);
    }

    /**
     * Indicator colours; both start at the same value and are replaced by applyToolbarTheme, which
     * onCreate calls.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The active colour is the swatch text colour, or with -1 the toolbar theme's primary colour
     * when that theme attribute resolves. The inactive colour starts equal to it and becomes the
     * theme's secondary colour, derived from the active one, when the theme resolves. Play, pause,
     * prev, next and the time and title texts take the active colour; the shuffle and repeat
     * indicators take the inactive one until their update methods recolour them.
     */
    private void applyToolbarTheme(int swatchTextColour) {
        if (swatchTextColour == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            activeColor = swatchTextColour;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE tints the button with the active colour and keeps its drawable; SEQUENTIAL and any
     * other mode reset the shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Changing to SHUFFLE shuffles the local playlist and, when the service holds a different list
     * object, that one as well. The mode name is stored under PLAYLIST_MODE so getShuffleMode
     * returns it later, and a non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't shuffle the same playlist twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameListAs(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active and ALL_TRACKS the
     * repeat icon active; the final SRC_IN filter sets the tint for each of these three modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service first, then to the local playlist, the indicator and the
     * REPEAT_MODE preference that getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The stored preference decides, and it reads as OFF when nothing is stored. The playlist,
     * service and OFF chain is reached only when loadSavedRepeatMode returns null, which it does
     * only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE preference, SEQUENTIAL when nothing is
     * stored, and the playlist and service only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else  {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * One named preferences file holds REPEAT_MODE and PLAYLIST_MODE for this screen.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.selvilia.bird.sounds.appsmix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(value);
        } else {
            repeat = null;
        }

        return repeat;
    }

    /**
     * A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(value);
        } else {
            shuffle = null;
        }

        return shuffle;
    }

    /**
     * Always gives "audio_event": "Audio" lower-cased to "audio" plus the suffix.
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    private Toast toast = null;
    /**
     * One Toast is made on first use and reused, so a new message replaces the text of the current
     * one instead of queueing another toast.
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
     * Handles presses on the buttons
     */
    @Override
    public void onClick(View v) {
        // Each button press is handled only when it has the matching id; a null view does nothing.
        if (v != null) {
            Context context = this;
            switch (v.getId()) {
                // Play hands the service this playlist and asks it to play the playlist's current
                // index, or 0 without a playlist. Nothing happens before the service connects.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
                        intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, context, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service holds this playlist it changes tracks itself; otherwise only
                // the local current index moves and the list is redrawn to show it.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, context, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, context, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.RepeatMode newMode = null;

                    switch (repeatMode) {
                        case ONE_TRACK:
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                            break;

                        case OFF:
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(newMode, getString(R.string.repeating_current_song));
                            break;

                        case ALL_TRACKS:
                            newMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(newMode, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onStart's bind request until onStop; it keeps onStart from binding twice before
     * the connection arrives.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Bound cache service, set on connection and null before it.
     */
    private AudioCacheService cacheService;
    /**
     * On connection the service is taken from the binder, told its current file name and asked to
     * load its records from AUDIO_CACHE_FILENAME, and a CacheSyncTask starts to check those
     * records against this playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad(AUDIO_CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            // The activity must be set before execute, because doInBackground reaches all its
            // state through this field.
            cacheSyncTask.activity = Audioplayer_1591451950_4f569826b4.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheRequest = null;
        }
    };
    private AudioCacheManager cacheRequest;
    /**
     * Replaced in onStart by the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags gate both the context menu entries and their handling; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share item in the options menu.
     */
    private boolean showShareAction = true;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no-track
     * string to decide whether the title is refreshed or blanked.
     */
    private String statusText;
    private int appNameResId = -1;
    private int toolbarColor;

    /**
     * Looks the view up on first use and caches it; a layout without the view leaves the text
     * unset.
     */
    private void setCurrentTime(String formattedSeconds) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedSeconds);
        }
    }

    /**
     * Same lazy lookup and caching as setCurrentTime, for the total time label.
     */
    private void setTotalTime(String formattedSeconds) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedSeconds);
        }
    }
    /**
     * Info dialog content view from onCreateDialog; null until that dialog is first made.
     */
    private View trackInfoView;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // On connection the controls are refreshed, the blinking time restarts if the service is
        // paused on this playlist, and the playlists are reconciled. A service with no or an empty
        // playlist receives ours; a matching one replaces our field so both use one instance, and
        // the list shows it; an unrelated one is left alone. A pending autoplay then starts, and
        // the indicators show the current modes.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to the service, so get the service instance
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.service.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Compare the service's playlist with ours

                Playlist checkPlaylist = audioService.getPlaylist();

                if (checkPlaylist == null || checkPlaylist.size() == 0) {
                    // The service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(checkPlaylist)) {
                    // After this both references point to the same object, so a change made
                    // through either is seen by the other.
                    playlist = checkPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // recyclerView is set in onCreate, which runs before onStart binds, so it is
                    // present here.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(checkPlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Marks the row current in the local playlist, then, if the adapter has an item there and a
     * service is connected, hands the service the playlist and sends a play intent for that index.
     * Clearing titleView makes setTrackTitle look the view up again. If the connection is gone,
     * the same intent is used to bind again; otherwise the controls refresh at once. Without a
     * service only the local index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // See if we have an item to play at this position
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        Intent intent;

        if (item != null && audioService != null) {
            Context context = this;

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null,  context, audioService.getClass());
            intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Gives the service our playlist, keeping the service's current track where it can be found.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; a service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // When the service's list is a different object from the playlist field, the new
                // list must match it; if not, the service keeps its own list and this method
                // returns without changes.
                if (!servicePlaylist.isSameListAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Start from the service's own current index. It is kept only if the item at
                    // that index of newPlaylist is the same track the service reports as current.
                    int index = servicePlaylist.getCurrentIndex();

                    // For example with the service at index 3: if item 3 of the new list is the
                    // service's current track, 3 stays; otherwise the track is searched by item
                    // and then by URI, say found at 5, and 5 becomes current. Not found, or no
                    // current track, leaves the new list's index unchanged.
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Despite the name, true whenever a service is bound and its playlist matches ours, whether or
     * not anything is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrentPlaylist = false;

        if (audioService != null && playlist != null) {
            isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
        }

        return isCurrentPlaylist;
    }

    /**
     * Called from onStart, on connection, after a playlist load and on Playing broadcasts; the
     * seek bar is looked up again on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a service, or with the service on another playlist, all controls show the
            // idle state: a disabled bar at 0, the play button, 0:00 times, the no-track title and
            // no blinking.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Enable the seekbar and let it get the player's position
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // The bar's max and progress use the same units as getDuration and
                // getCurrentPosition, and TimeFormatter turns those same values into the labels.
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when no title view is cached, no
                // status text exists, or the status is the no-track string.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();

                // -1 from the service means no position and is shown as 0 and 0:00; a -1 duration
                // likewise shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();
                setTotalTime((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

                // Post a message to ourselves that updates the seekbar, every 1 second
                if (audioService.isPlaying()) {
                    // Starts the one-second progressUpdater chain while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            // The user can specify a new current position with the seekbar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only drags by the user seek, and only when the service holds this playlist;
                // setProgress calls from code arrive with fromUser false and are ignored.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) { }
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            // Update play/pause buttons for play state
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Used for the Stopped state; unlike updateSeekBar it reuses the cached seek bar when there is
     * one.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * statusText is updated even when the view is missing, so it can still be saved and compared
     * later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    // Blinks the current time while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the visibility; blinkVisible starts false, so the first run hides the
            // time.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Leaves the time visible, so a pause that ends partway through a blink does not leave it
     * hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private boolean blinkVisible = false;

    /**
     * When both views exist, exactly one of play and pause is visible: pause only when the caller
     * reports playing and the service holds this playlist. For example isPlaying true while the
     * service plays another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Made on the thread that constructs the activity, so runnables posted from showTrackInfo and
     * the metadata failure paths run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Periodically update the progress bar while a track is playing
     */
    private Runnable progressUpdater = new Runnable() {
        // Each run copies the service position into the bar and time label and posts itself again
        // after 1000 ms while the service is playing. The chain ends when playback stops, when
        // audioService is null, or when onStop has cleared seekBar.
        @Override
        public void run() {
            // Make sure audioService is still around
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Re-arm ourselves for another update, if we're still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the player broadcasts registered in onStart. Everything is ignored unless the
     * service holds this playlist, so another list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.selvilia.bird.sounds.appsmix.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.extra.STATE");
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // name and for a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the loading item's title and the pause button, stops
                    // blinking and resets the time to 0:00.
                    case Preparing:
                        // Get the title of the currently loading item
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        // The Play button becomes the Pause button
                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        // Start the seekbar at zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Stopped blanks a real title but leaves the no-track text as it is.
                    case Stopped:
                        resetSeekBar();

                        // The Pause button becomes the Play button
                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // Show that we're not playing anything
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar also restarts the one-second progress updates.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.selvilia.bird.sounds.appsmix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.selvilia.bird.sounds.appsmix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; with the service stopped, a non-empty
                // text blanks the title unless no-track is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Show that we're not playing anything
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.selvilia.bird.sounds.appsmix.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selvilia.bird.sounds.appsmix.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }
    /**
     * Reference to the audio service so we can interact with it
     */
    private AudioService audioService;
    /**
     * Tracks connection of the audio service
     */
    private boolean serviceBound = false;
    /**
     * -1 means no autoplay request; set from the AutoPlayTrack extra in onCreate.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the info dialog is open; saved across recreation and read by onCreate when
     * choosing the playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * The list on screen; replaced when a load or expansion arrives or when the service's matching
     * instance is adopted.
     */
    private Playlist playlist;

    /**
     * Hands the playlist to the manager's static field and asks it to write PLAYLIST_FILENAME; the
     * field is set before startService so it is in place when the SAVE intent is handled.
     * PLAYLIST_SAVED arrives afterwards and changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451950_4f569826b4.PlaylistManager.action.SAVE", null, this, Audioplayer_1591451950_4f569826b4_PlaylistManager.class);
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1591451950_4f569826b4_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Checks the cache records against the playlist and the files on disk in the background after
     * the cache service connects. Saved records whose file is gone are marked unsaved; DOWNLOADED
     * records become saved if the file exists, else NONE. With a player bound it also resumes
     * QUEUED downloads when queuing is allowed, marks stale PLAYING or STREAMING rows STOPPED, and
     * sets the current track's state from the player. The result says whether the list must be
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1591451950_4f569826b4 activity;

        @Override
        protected Object doInBackground(Object[] param) {
            boolean needUpdateUI = false;

            // Go through the playlist tracks to verify the status of all cache items
            if (activity.playlist != null && activity.cacheService != null) {
                // When downloading is not allowed, fileExists is always false, so every saved
                // record is marked unsaved and every DOWNLOADED one is reset to NONE.
                boolean cacheToDisk = CachePolicy.canDownload();
                boolean queueOffline = CachePolicy.isQueuingAllowed();

                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is compared with each
                    // row instead of the service's current item.
                    boolean isPlayingList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Get a track item to compare with each playlist item
                    AudioItem currentItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Check the cache state of each track
                    int count = activity.playlist.size();

                    // isCancelled is checked for each row, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean matchedItem = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.saved) {
                                    // The media file may have been deleted externally
                                    boolean fileExists = (cacheToDisk && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(url, false);
                                        needUpdateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The media file may have been deleted externally
                                    boolean fileExists = (cacheToDisk && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        activity.cacheService.setItemSaved(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needUpdateUI = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (queueOffline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row left in PLAYING or STREAMING becomes STOPPED unless it
                                    // is the service's current track on this list.
                                    if (!isPlayingList || !matchedItem) {
                                        state = CacheItem.CacheState.STOPPED;
                                        activity.cacheService.setItemStatus(url, state);
                                        needUpdateUI = true;
                                    }
                                }
                            }

                            // Ensure the track currently playing is in a valid state
                            if (isPlayingList && matchedItem) {
                                // The current track is set to STREAMING or PLAYING while the
                                // player plays and PAUSED while it is paused; otherwise its state
                                // is left alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdateUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    needUpdateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check the cache state of each track
                    int count = activity.playlist.size();
                    // Without a player only the file checks run; play states are left as they are.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.saved) {
                                    // The media file may have been deleted externally
                                    boolean fileExists = (cacheToDisk && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        activity.cacheService.setItemSaved(url, false);
                                        needUpdateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The media file may have been deleted externally
                                    boolean fileExists = (cacheToDisk && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        activity.cacheService.setItemSaved(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needUpdateUI = true;
                                }
                            }
                        }
                    }
                }
            }

            return needUpdateUI;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never redraws; otherwise the boolean from doInBackground decides.
            boolean updateUI = isCancelled() ? false : (Boolean) result;

            if (updateUI) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /** The track info listeners $16 to $19 reach the screen through these. */
    static void showTrackInfo(Audioplayer_1591451950_4f569826b4 activity, AudioItem item, PlaylistResult result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons through updateSeekBar.
     */
    static void updateCurrentTrackViews(Audioplayer_1591451950_4f569826b4 activity) {
        activity.updateSeekBar();
    }

    static void updatePlayButton(Audioplayer_1591451950_4f569826b4 activity) {
        // isPlayingCurrentPlaylist is false without a service, so the && keeps
        // audioService.isPlaying() from being reached while audioService is null.
        activity.updatePlayPauseButtons(activity.isPlayingCurrentPlaylist() && activity.audioService.isPlaying());
    }

    /**
     * Sets both indicators from the current shuffle and repeat modes.
     */
    static void updateAudioButtons(Audioplayer_1591451950_4f569826b4 activity) {
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }
}
