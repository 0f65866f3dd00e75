/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService and a bound
 * AudioCacheService. In onCreate the list is either built at once from resource arrays or
 * requested from the playlist-manager service, which loads a saved JSON file or expands the arrays
 * and replies by local broadcast; PlaylistManagerReceiver then swaps the list in and hands it to
 * the audio service. Playback state returns through AudioServiceReceiver broadcasts and a
 * one-second progress poller, which update the seek bar, times, title and button visibility.
 * Shuffle and repeat modes are kept in SharedPreferences, and a per-track context menu offers
 * track info, sharing, and setting a track as ringtone, notification or alarm sound after a chain
 * of permission checks. Bindings and receivers are set up in onStart and released in onStop, so
 * broadcasts are only handled while the activity is started.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist rows; refreshAdapter passes `this` three times when it
 * first creates the PlaylistAdapter.
 */
public class Audioplayer_1591451884_f5696a6712 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    
    /**
     * Registered on the local broadcast manager in onStart and unregistered in onStop; every
     * branch reads and writes the enclosing activity's fields directly, so handlers run with
     * whatever views and service the activity holds at that moment.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            
            // Quit if another playlist is playing
            if (!isPlayingThisPlaylist()) {
                return;
            }
            
            if ("com.selvilia.bird.sounds.appsmix.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.extra.STATE");
                
                // The state extra must hold the exact name of a PlaybackState constant, because
                // valueOf throws an exception for any other string and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // onStop drops the seekBar reference, so a Stopped broadcast after a
                        // restart looks the view up again before resetting its progress.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the "no
                        // track" text, so that placeholder stays on screen after a stop while a
                        // track name is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // In Paused the current-time text starts blinking; every other state calls
                        // stopBlinking, which also leaves the text visible.
                        if (blinker != null) blinker.start();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the service's now-playing text and the pause button
                            // right away, and rewinds the seek bar and time to zero, since
                            // updatePlayerViews only sets the seek bar maximum once the service
                            // reports it is prepared.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing runs the full updatePlayerViews, which sets the seek bar range
                        // and both times from the service and schedules progressUpdater to poll
                        // the position.
                        updatePlayerViews();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are rebound after any state change; this relies on recyclerView having been
                // set in onCreate, which runs before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            
            } else if ("com.selvilia.bird.sounds.appsmix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0; the same value drives both the seek
                    // bar and, through TimeFormatter, the current-time text.
                    int seekPos = intent.getIntExtra("com.selvilia.bird.sounds.appsmix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                
            } else if ("com.selvilia.bird.sounds.appsmix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the "no track" string; otherwise, when the service
                // is stopped and the title shows a real name, the text is blanked, matching the
                // Stopped case so a late text broadcast does not put a track name back after a
                // stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && 
                            audioService.getState() == AudioService.PlaybackState.Stopped && 
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            
            } else if ("com.selvilia.bird.sounds.appsmix.broadcast.TRACK_CHANGED".equals(action)) {
            
            } else if ("com.selvilia.bird.sounds.appsmix.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without the message extra
                // leaves the title as it is.
                String msg = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    
    /**
     * Registered in onStart for the result and error broadcasts of the SetRingtoneService that
     * setAsSound starts.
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
    
    /**
     * Handles the replies to loadPlaylist, expandPlaylist and savePlaylistToFile; the manager
     * hands the playlist over through its static getLoadedPlaylist slot rather than inside the
     * broadcast intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            
            if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451884_f5696a6712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                
                // Make a note if audio service is playing the replaced (old) playlist
                boolean isPlayingOldPlaylist = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                
                // Save repeat and shuffle modes from the replaced (old) playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // This note and both modes must be taken before `playlist` is reassigned below,
                // since matches() compares against the old list and getRepeatMode and
                // getShuffleMode can fall back to the old list's fields.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // Get the loaded playlist
                Playlist loadedPlaylist = Audioplayer_1591451884_f5696a6712_PlaylistManager.getLoadedPlaylist();
                // A null loaded playlist leaves the screen, the adapter and the service exactly as
                // they were.
                if (loadedPlaylist != null) {
                    // Replace the current song list and notify the adapter
                    playlist = loadedPlaylist;
                    // Copying the saved modes onto the loaded list means the user's current
                    // shuffle and repeat choice wins over whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Sync playlist state with audio service
                    syncPlaylistWithService(playlist);
                    
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    // Save the new playlist to JSON file
                    savePlaylistToFile();
                    
                    // If the audio service with the old playlist was playing, then swap in the new one.
                    if (isPlayingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    // updatePlayerViews re-evaluates isPlayingThisPlaylist against the new list,
                    // enabling or disabling the seek bar and resetting times to match.
                    updatePlayerViews();
                    
                    // Ensure that the blinker is active when it should be.
                    if (audioService != null && isPlayingThisPlaylist() && 
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        // The blinker is restarted here because replacing the list and refreshing
                        // views does not itself re-raise a Paused state broadcast.
                        if (blinker != null) blinker.start();
                    }
                }
            
            } else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451884_f5696a6712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no saved playlist was loaded, the list is rebuilt from
                // the resource arrays by expandPlaylist, which also starts the refresh spinner.
                expandPlaylist();
            
            } else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451884_f5696a6712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                
                // Make a note if audio service is playing the replaced (old) playlist
                boolean updateAudioService = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // Get the expanded playlist
                Playlist expandedPlaylist = Audioplayer_1591451884_f5696a6712_PlaylistManager.getLoadedPlaylist();
                // Unlike the loaded case, no save is started here, because expandPlaylist already
                // asked the manager to save after expanding.
                if (expandedPlaylist != null) {
                    // Replace the current song list and notify the adapter
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Sync playlist state with audio service
                    syncPlaylistWithService(playlist);
                    
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    // If the audio service with the old playlist was playing, then swap in the new one.
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden whether or not an expanded playlist was returned, ending
                // the wait that expandPlaylist started.
                hideRefreshItem();
            
            } else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451884_f5696a6712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451884_f5696a6712.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the screen, by ending the refresh spinner, and other errors are ignored
                // here.
                String statusName = intent.getStringExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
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
    
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper =
            new AndromoActivity.NavigationHelper();
    /**
     * -1 means the app name resource is not resolved yet; onCreate fills it from AppNameUtils and
     * the share actions pass it to getAppName as a fallback title.
     */
    int appNameResId = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu then
     * starts the spinner once refreshMenuItem is found. It is kept across recreation through
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it from playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Decided in onCreate from the track type and file arrays; it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu runs and whenever the refresh action is not needed;
     * showRefreshItem and hideRefreshItem test it before touching the menu.
     */
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheBound;
    /**
     * The list shown by the adapter; after onServiceConnected adopts the service's matching list,
     * this field and the service refer to the same object, so index changes are seen by both.
     */
    private Playlist playlist;
    private boolean autoPlayPending;
    /**
     * Track to start automatically, read from the launching intent's "AutoPlayTrack" extra; -1
     * means none, and it is reset to -1 once refreshAdapter or onServiceConnected has acted on it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The trackInfo fields hold the text of track info dialog 2; showTrackInfoDialog fills them,
     * onPrepareDialog copies them into views, and instance state carries them across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Connection for AudioService; the same object is passed to bindService in onStart and
     * playTrack and to unbindService in onStop.
     */
    private ServiceConnection serviceConnection = new AudioServiceConnection();
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The context-menu group (1 ringtone, 2 notification, 3 alarm) and track waiting on a
     * permission answer; both are -1 when nothing waits and are always reset together.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The track whose info lookup is under way; saved under "GettingTrackInfo" so onCreate can
     * tell a lookup was interrupted and load the playlist without a max age.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; it is cancelled when progress dialog 3 is cancelled and in
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a stream URI by isDifferentHtml to decide whether a live stream's metadata
     * must be fetched; saved and restored through instance state.
     */
    volatile String lastHtml;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int accentColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and onStop or a disconnect; with serviceBindRequested
     * it stops a second bindService call.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStop unbinds even
     * a binding that has not connected yet.
     */
    private boolean serviceBindRequested = false;
    private View trackInfoView;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;
    private String statusText;
    private boolean retainingInstance;
    /**
     * Toggled by the blinker on each run to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Reconciles cache records with files and playback; started when the cache service connects
     * and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheManager cacheRequest;
    
    /**
     * On connect the service is stored before CacheSyncTask starts, since the task reads
     * activity.cacheService; the cache file is set and loaded first so the task works on loaded
     * records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder b) {
            ServiceBinder binder = (ServiceBinder) b;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Audioplayer_1591451884_f5696a6712_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task keeps the activity in a plain field, so cancelling it in onStop is what
            // ends its use of the activity between starts.
            cacheSyncTask.activity = Audioplayer_1591451884_f5696a6712.this;
            cacheSyncTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheRequest = null;
        }
    };
    
    /**
     * Walks the playlist on a background thread and corrects each cache record against the files
     * on disk and the service's live playback; it returns whether anything changed, and
     * onPostExecute redraws rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Void, Object, Boolean> {
        
        Audioplayer_1591451884_f5696a6712 activity;
        
        @Override
        protected final Boolean doInBackground(Void... noParams) {
            boolean playlistChanged = false;
            
            // Without a playlist or a cache service nothing is checked and the result is false, so
            // no redraw happens.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean downloadAllowed = CachePolicy.canDownload();
                boolean queuingAllowed = CachePolicy.isQueuingAllowed();
                if (activity.audioService != null) {
                    // When the service plays another list, serviceItem is AudioItem.empty() as a
                    // placeholder; every later use of sameTrack is guarded by isPlayingList.
                    boolean isPlayingList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt; ++i) {
                        // Checked per item, so onStop's cancel(true) ends the walk between items
                        // rather than mid-update.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        
                        String uri = item.uri;
                        boolean sameTrack = item.isSameAs(serviceItem);
                        
                        if (activity.cacheService.hasItem(uri)) {
                            // Exists in cache
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A saved record counts only if downloads are allowed and its file is
                            // present; with downloads disallowed the file is not checked at all
                            // and the record is marked unsaved. Example: a saved record whose file
                            // was removed becomes unsaved and the result becomes true.
                            if (cacheItem.saved) {
                                boolean fileExists = false;
                                if (downloadAllowed) {
                                    if (activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getCachedFilePath(cacheItem.fileName));
                                        if (f.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.cacheService.setItemSaved(uri, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (downloadAllowed) {
                                    if (activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getCachedFilePath(cacheItem.fileName));
                                        if (f.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }
                                if (fileExists) {
                                    activity.cacheService.setItemSaved(uri, true);
                                    
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                            
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are downloaded only when the policy allows queuing and
                            // the track is cacheable and not a live stream.
                            if (queuingAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || 
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track of this list is reset to STOPPED.
                                if (!isPlayingList || !sameTrack) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    
                        // The service's current track takes STREAMING, PLAYING or PAUSED from the
                        // live service; a stopped service leaves that row's state untouched.
                        if (isPlayingList && sameTrack) {
                            // Update playing item state
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                playlistChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                
                } else {
                    // No audio service, update cache state based on policies only
                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        
                        String uri = item.uri;
                        
                        if (activity.cacheService.hasItem(uri)) {
                            // Exists in cache
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                boolean fileExists = false;
                                if (downloadAllowed) {
                                    if (activity.cacheService != null &&
                                            cacheItem.fileName != null && 
                                            cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getCachedFilePath(cacheItem.fileName));
                                        if (f.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.cacheService.setItemSaved(uri, false);
                                    playlistChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (downloadAllowed) {
                                    if (activity.cacheService != null &&
                                            cacheItem.fileName != null && 
                                            cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.cacheService.getCachedFilePath(cacheItem.fileName));
                                        if (f.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }
                                if (fileExists) {
                                    activity.cacheService.setItemSaved(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
        
            return playlistChanged;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Boolean playlistChanged) {
            // A result arriving after cancellation is dropped so a stopped activity's rows are not
            // redrawn.
            if (isCancelled()) return;
            if (playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Polls the service's position into the seek bar and time text; a position of -1 shows "0:00".
     * It reschedules itself after 1000 ms only while the service is playing, so it stops on pause
     * or stop and updatePlayerViews starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Check progress frequently while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Each run flips the current-time view's visibility; stopBlinking stops it and forces the view
     * visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Expanding the refresh item's action view shows the spinner; without a menu yet, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * The pending-start flag is cleared even without a menu, so a spinner requested earlier will
     * not appear later.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    // Bring the service's playlist state in line with the given playlist and hand it to the service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Callers assign the new list to `playlist` before calling, so this compares the
                // service's list with the new list itself; when they are the same list no index
                // mapping is needed.
                if (!serviceList.isSameListAs(playlist)) {
                    // A service list that neither is nor matches the new list belongs to another
                    // playlist, so the service is left alone and keeps playing it.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the new list's item at that index is
                    // the one it is playing. Otherwise that item is looked up in the new list, first by
                    // identity and then by URI. Example: the service reports index 3, but its
                    // current item now sits at index 5 of the new list, so 5 is used.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(serviceIndex) || !AudioItem.areSame(newPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1, meaning the playing item was not found, leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The player state is copied from the service whenever the service holds a list,
                // even when index mapping was skipped.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service has no list yet, so a freshly bound service receives
            // the new list here.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * The seek bar is looked up on each call; it is enabled only when the service plays this
     * playlist, otherwise every player view is reset to its empty state.
     */
    private void updatePlayerViews() {
        
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The service's title replaces the shown one only when no title view is
                    // cached, nothing is stored, or it reads "no track", so an error message set
                    // by the receiver is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    String time = "0:00";
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00"; any other value is formatted by TimeFormatter
                    // for the total-time text.
                    if (duration == -1) {
                        time = "0:00";
                    } else {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(time);
                    
                    if (audioService.isPlaying()) {
                        // Check progress frequently while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                // The listener is set again on each call; only user drags seek, only while this
                // playlist plays, yet the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn because no list of this screen is playing any more, so no
                // row should show a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Creates the adapter on first use with this screen's row layout and otherwise swaps its list,
     * then restores the saved scroll position before checking autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1591451884_f5696a6712));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        
        // If playlist loaded, check for autoplay
        if (playlist != null) {
            if (audioService != null) {
                // The intent's track plays only if the service is stopped, or paused on another
                // list; the index is cleared either way so a later reload does not start it again.
                if (autoPlayTrackIndex >= 0) {
                    boolean audioServicePlayingThisList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlayingThisList)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else {
                    if (autoPlayPending) {
                        boolean audioServicePlayingThisList = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlayingThisList)) {
                            playTrack(0);
                        }
                    } else {
                        // Returning here skips clearing autoPlayPending, which is already false;
                        // without a bound service all autoplay waits for onServiceConnected.
                        return;
                    }
                }
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * Shared by the shuffle and repeat methods; unlike getPreferences in restoreListPosition, this
     * file name does not depend on the activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selvilia.bird.sounds.appsmix.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The stored string must be a RepeatMode constant name, since valueOf throws for any
        // other; OFF is the default when nothing is stored.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }
    
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same rules as the repeat mode: the stored string must be a ShuffleMode constant name,
        // and SEQUENTIAL is the default.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }
    
    /**
     * Pushes the mode to the service, the playlist, the icon and preferences; commit writes
     * synchronously. Menu items pass null, so only the repeat button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    
    /**
     * The stored preference wins; the playlist, then the service, then OFF are used only when
     * getSavedRepeatMode returns null, which happens only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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
    
    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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
     * SHUFFLE reshuffles the displayed list each time it is chosen, while the playing list is
     * reshuffled only when its order differs from the displayed one; SEQUENTIAL only sets the mode
     * fields on both lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null && playingPlaylist.hasSameOrder(playlist)) {
                    // Do nothing, since the displayed playlist is the same as the playing one
                } else {
                    // Shuffle the playing playlist
                    playingPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    
    /**
     * One Toast is created on first use and reused, with its text replaced on each call; empty or
     * null messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    /**
     * Reads the activity-private preferences written by saveListPosition; with nothing stored the
     * list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, or 0 when there is none, such as for an empty list; the
     * player state and current track are stored only when a playlist exists.
     */
    private void saveListPosition() {
        // Remember scrolled position
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * The current index is set first so the list handed to the service already points at the
     * chosen track. If the adapter has no item there or no service is bound, nothing starts but
     * the index stays changed.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // Update the audio service's playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // Start audio service to play the track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, 
                    audioService.getClass());
            intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again on the next
            // title update.
            trackTitleView = null;
            // If the binding was released, the start intent is also used to bind again;
            // onServiceConnected then refreshes the views instead of this call.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerViews();
            }
        }
    }
    
    /**
     * Uses matches() rather than identity, so a reloaded copy of the same playlist still counts as
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * The playlist goes into the manager's static slot before the service is started, because the
     * SAVE action reads it from there rather than from the intent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451884_f5696a6712.PlaylistManager.action.SAVE", null, 
                this, 
                Audioplayer_1591451884_f5696a6712_PlaylistManager.class);
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", "Audioplayer_1591451884_f5696a6712_playlist.json");
        Audioplayer_1591451884_f5696a6712_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * The list is built here without tracks and placed in the manager's static slot; the intent
     * supplies the resource array ids the manager uses to fill it, and asks it to save the result
     * afterwards.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451884_f5696a6712.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(),
                Audioplayer_1591451884_f5696a6712_PlaylistManager.class);
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audioplayer_1591451884_f5696a6712/playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audioplayer_1591451884_f5696a6712_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591451884_f5696a6712_track_files);
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591451884_f5696a6712_track_titles);
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591451884_f5696a6712_track_descriptions);
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591451884_f5696a6712_track_types);
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", "Audioplayer_1591451884_f5696a6712_playlist.json");
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // Watch the rotating wheel on the options menu until we get either a 
        // PLAYLIST_EXPANDED or an ERROR broadcast from PlaylistManager.
        showRefreshItem();
    }
    
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry's group id names the action and its item id carries the track position, which
     * onContextItemSelected decodes; the ringtone entry appears only on devices with a cellular
     * radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int pos) {
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }
        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            if (hasCellularRadio()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591451884_f5696a6712_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Passes the string "material" to the shared navigation helper to decide whether the
        // parent screen is reachable.
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * True only when external storage is mounted read-write; setAsSound checks it before anything
     * else.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * The pause button shows only when playing and the service plays this list; exactly one of the
     * two buttons is visible after each call.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * On connect the views are refreshed first, then the lists are reconciled: a non-empty
     * matching service list replaces this screen's list object, an empty or missing one receives
     * this list, and a service playing another list is left alone. Autoplay and icon updates come
     * last.
     */
    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updatePlayerViews();
            
            if (audioService != null && isPlayingThisPlaylist() && 
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            
            // Check if new playlist should be used
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's object means later changes made by the service,
                        // such as its current index, show in the rows without copying.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                
                if (autoPlayTrackIndex >= 0) {
                    // An explicit track index takes priority over autoPlayPending; both flags are
                    // cleared after either one starts playback.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    }
    
    /**
     * statusText is stored even when the view is missing, so instance state and the Stopped checks
     * compare against the last title set.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(s);
    }
    
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(s);
    }
    
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(s);
    }
    
    /**
     * Does nothing until currentTimeView has been looked up by setCurrentTimeText.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * -1 means take the primary color from the toolbar theme; without that theme attribute the
     * previous primaryColor stays. Play, pause, prev, next, the title and both times get the
     * primary color, while the shuffle and repeat indicators get the accent color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The accent comes from the theme's secondary color, with primaryColor as the fallback
            // argument; without a toolbar theme the accent equals the primary color.
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
        }
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int themeColor) {
        // A palette color of -1 means none, so the controls background keeps its current color
        // while the theme color is still applied.
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout musicControls = 
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeColor);
    }
    
    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }
    
    /**
     * Assumes a radio when no TelephonyManager is returned; PHONE_TYPE_NONE means a device without
     * cellular service, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasCellularRadio() {
        boolean hasCellular = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            hasCellular = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasCellular;
    }
    
    /**
     * Before Android M the write-settings permission is granted at install, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    
    /**
     * OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles; Cancel or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The result is handled in onActivityResult().
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.selvilia.bird.sounds.appsmix"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        // Intentional fall-through
                            Audioplayer_1591451884_f5696a6712.this.permissionRequestCode = -1;
                            Audioplayer_1591451884_f5696a6712.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audioplayer_1591451884_f5696a6712.this.permissionRequestCode = -1;
                        Audioplayer_1591451884_f5696a6712.this.pendingTrackIndex = -1;
                    }
                });
    }
    
    /**
     * With storage permission already granted the sound is set immediately and the pending request
     * cleared; otherwise a rationale dialog or a direct request follows, and
     * onRequestPermissionsResult answers with the same code 1 to 3.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
    
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 
                PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
            case 1: 
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: 
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: 
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
            
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                            new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1591451884_f5696a6712.this, 
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            // Intentional fall-through
                                Audioplayer_1591451884_f5696a6712.this.permissionRequestCode = -1;
                                Audioplayer_1591451884_f5696a6712.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audioplayer_1591451884_f5696a6712.this.permissionRequestCode = -1;
                        Audioplayer_1591451884_f5696a6712.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Android wants this Activity to handle the response.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                        requestCode);
            }
        }
    }
    
    /**
     * Checks run in order: storage mounted, playlist present, index valid, track not a live
     * stream, and for ringtones a cellular radio. Example: an alarm on a device without cellular
     * passes, while a ringtone there stops with a toast. Passing tracks go to SetRingtoneService
     * with item, folder and type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        
                        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selvilia.bird.sounds.appsmix.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selvilia.bird.sounds.appsmix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selvilia.bird.sounds.appsmix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the `which` value it receives;
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener 
            positiveListener, DialogInterface.OnCancelListener cancelListener) {
        
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The max age is in milliseconds; onCreate passes 0 while track info is being shown or
     * restored and 24*60*60*1000 = 86,400,000 otherwise.
     */
    private void loadPlaylist(long cutoffTimeInMillis) {
        Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451884_f5696a6712.PlaylistManager.action.LOAD", null, this, 
                Audioplayer_1591451884_f5696a6712_PlaylistManager.class);
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.FILENAME", "Audioplayer_1591451884_f5696a6712_playlist.json");
        intent.putExtra("com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoffTimeInMillis);
        startService(intent);
    }
    
    /**
     * Clears the lookup state, then posts to the handler so the dialog work runs on the UI thread
     * whichever thread the result came from; it removes progress dialog 3, fills the info fields
     * and shows dialog 2, which onPrepareDialog fills from those fields.
     */
    private void showTrackInfoDialog(final AudioItem item, final PlaylistResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                removeDialog(3);
                String meta = "";
                // A null result or the object PlaylistResult.empty() returns gives the track title
                // alone with no stream section.
                if (result != null && result != PlaylistResult.empty()) {
                    String newLine = System.getProperty("line.separator");
                    
                    // Title
                    if (result.getSongTitle().length() > 0) {
                        // A non-empty song title from the stream is shown under the track title,
                        // separated by a blank line.
                        trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    
                    // Shoutcast info
                    StringBuilder sb = new StringBuilder();
                    // A non-zero status counts as online; listener counts, peak, maximum and
                    // bitrate follow, one per line.
                    int statusResId = result.status != 0 ? R.string.metadata_status_online : 
                            R.string.metadata_status_offline;
                    sb.append(getString(statusResId));
                    sb.append(newLine);
                    String listeners = getString(R.string.metadata_current_listeners, 
                            result.currentListeners, result.uniqueListeners);
                    sb.append(listeners).append(newLine);
                    sb.append(getString(R.string.metadata_peak_listeners, 
                            result.peakListeners)).append(newLine);
                    sb.append(getString(R.string.metadata_max_listeners, 
                            result.maxListeners)).append(newLine);
                    sb.append(getString(R.string.metadata_bitrate, 
                            result.bitrate));
                    meta = sb.toString();
                    
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = meta;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                
                isDifferentHtml(item.uri);
            }
        });
    }

    /**
     * True for a non-null value unequal to lastHtml; null is never counted as different.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * The info dialog's scroll position is read only while it shows; every key written here is
     * read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
    
    /**
     * SEQUENTIAL sets the plain shuffle drawable in the accent color, SHUFFLE keeps the drawable
     * and uses the primary color, and any other value resets to the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF uses the accent color and both repeat-on
     * modes the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Binds the audio service with player type 0 and the cache service, then registers the three
     * receivers on the broadcast manager created in onCreate, and finally refreshes the player
     * views.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to audio service
        if (!serviceBound && !serviceBindRequested) {
            
            // Set up info for audio service
            serviceBindRequested = true;
            Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvilia.bird.sounds.appsmix.broadcast.STATE_CHANGED");
            filter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvilia.bird.sounds.appsmix.broadcast.ERROR");

            // CATEGORY_DEFAULT is added to each filter, so broadcasts must match these actions
            // under the default category to reach the receivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvilia.bird.sounds.appsmix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvilia.bird.sounds.appsmix.SetRingtoneService.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451884_f5696a6712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451884_f5696a6712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451884_f5696a6712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451884_f5696a6712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvilia.bird.sounds.appsmix.Audioplayer_1591451884_f5696a6712.PlaylistManager.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
            
        }
        updatePlayerViews();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task before unbinding the service it reads, then unbinds and unregisters everything.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audioplayer_1591451884_f5696a6712_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these view references makes the next onStart and broadcasts look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }
    
    @Override
    public void onDestroy() {
        // Cancelling the lookup and clearing the service reference stop late callbacks from
        // working on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout used in onCreate.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Checks the submenu entries that match the current modes each time the menu opens; a SHUFFLE
     * mode checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set selected item in shuffle submenu
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int selectedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? 
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(selectedId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        
        // Set selected item in repeat submenu
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int selectedId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                }
                MenuItem menuItem = subMenu.findItem(selectedId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The share item is forced onto the toolbar with its icon, or removed; the refresh item is
     * kept only when needed, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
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
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Shuffle items leave handled false, so they also pass to the base class; repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share : {
                String msg = "";
                // A prepared service supplies the text: "listening to" with its title unless that
                // is the "no track" string, plus the URI of a remote track. Otherwise the
                // displayed list's current track is formatted, and an empty result falls back to
                // the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = formatNowPlaying(playlist.getCurrentItem());
                }
                
                // Fall back to the app name
                if (msg.length() == 0) {
                    String appName = AppNameUtils.getAppName(this, appNameResId);
                    msg = getString(R.string.listening_to, appName);
                }
                
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // This entry only shows a toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds "title (artist, year, album)" with missing parts left out; example: title "Robin",
     * artist "A", year "2001", no album gives "Robin (A, 2001)". A remote track adds a space and
     * its URI, a track without a title uses its URI alone, and non-empty text is wrapped in the
     * "listening to" string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            String titleText = audioItem.title;
            if (titleText != null && titleText.length() > 0) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasOptionalData = hasArtist || hasYear || hasAlbum;
                if (hasOptionalData) {
                    titleText += " (";
                    if (hasArtist) {
                        titleText += audioItem.artist;
                        if (hasYear) {
                            titleText += ", " + audioItem.year;
                        }
                        if (hasAlbum) {
                            titleText += ", " + audioItem.album;
                        }
                    } else if (hasYear) {
                        titleText += audioItem.year;
                        if (hasAlbum) {
                            titleText += ", " + audioItem.album;
                        }
                    } else if (hasAlbum) {
                        titleText += audioItem.album;
                    }
                    titleText += ")";
                }
                msg = titleText;
                if (audioItem.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    msg = titleText + audioItem.uri;
                }
            } else {
                String streamTitle = audioItem.uri;
                if (streamTitle != null && streamTitle.length() > 0) {
                    msg = streamTitle;
                }
            }
        }
        msg = msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
        return msg;
    }
    
    /**
     * The item id is the track index and the group id the action; group 6 shows progress dialog 3
     * to start an info lookup, groups 1 to 4 are the entries built in onCreateContextMenu, and
     * others fall into the nested switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    
                    case 1:
                        if (ringtoneMenuEnabled) {
                            // Set track as ringtone
                            if (canWriteSettings()) {
                                requestStoragePermission(1, trackIndex);
                            } else {
                                requestWriteSettingsPermission(1, trackIndex);
                            }
                        }
                        break;
                        
                    case 2:
                        if (notificationMenuEnabled) {
                            // Set track as notification sound
                            if (canWriteSettings()) {
                                requestStoragePermission(2, trackIndex);
                            } else {
                                requestWriteSettingsPermission(2, trackIndex);
                            }
                        }
                        break;
                        
                    case 3:
                        if (alarmMenuEnabled) {
                            // Set track as alarm sound
                            if (canWriteSettings()) {
                                requestStoragePermission(3, trackIndex);
                            } else {
                                requestWriteSettingsPermission(3, trackIndex);
                            }
                        }
                        break;
                        
                    case 4:
                        if (shareMenuEnabled) {
                            Intent sendIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    String titleText = formatNowPlaying(audioItem);
                                    
                                    // Fall back to the app name
                                    if (titleText.length() == 0) {
                                        String appName = AppNameUtils.getAppName(this, appNameResId);
                                        titleText = getString(R.string.listening_to, appName);
                                    }
                                    
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }
                        break;
                        
                    default:
                        
                    switch (groupId) {
                    
                    case 11: // Play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    
                                    // Two distinct request codes from RequestCodes.next keep the
                                    // play and load PendingIntents from being matched to earlier
                                    // ones, since intents differing only in extras count as equal
                                    // to PendingIntent.
                                    int requestCode = RequestCodes.next();
                                    Playlist thisPlaylist = this.playlist;
                                    String trackTitle = audioItem.title;
                                    
                                    Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.audio.action.PLAY", null, 
                                            this, AudioService.class);
                                    intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYER_TYPE", 0);
                                    if (thisPlaylist != null) {
                                        intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYLIST_ID", thisPlaylist.id);
                                    }
                                    intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYLIST_MANAGER_PREFIX", 
                                            Audioplayer_1591451884_f5696a6712_PlaylistManager.getActionPrefix());
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TITLE", trackTitle);
                                    }
                                
                                    // The load intent rides along as a PendingIntent, letting the
                                    // audio service reload this playlist file.
                                    Intent loadIntent = Audioplayer_1591451884_f5696a6712_PlaylistManager.createLoadIntent(
                                            this, "Audioplayer_1591451884_f5696a6712_playlist.json");
                                    PendingIntent pendingLoad = PendingIntent.getService(this, 
                                            RequestCodes.next(), loadIntent, 0);
                                    intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
                                    
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (pendingIntent != null) {
                                        // With a bound cache service the download starts directly;
                                        // otherwise a DOWNLOAD intent with AUTOPLAY true starts
                                        // the cache service with the same play PendingIntent.
                                        if (cacheService != null) {
                                            cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                            
                                        } else {
                                            intent = new Intent("com.selvilia.bird.sounds.appsmix.AudioCache.action.DOWNLOAD", null, 
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY", true);
                                            intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
                                                Toast.LENGTH_LONG).show();
                                    }
                                    
                                }
                            }
                        }
                        break;
                        
                    case 12: // Download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isCacheable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    Intent intent;
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri);
                                        
                                    } else {
                                        intent = new Intent("com.selvilia.bird.sounds.appsmix.AudioCache.action.DOWNLOAD", null, 
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break;
                        
                    case 13: // Cancel download
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                        
                    case 14:
                    case 15:
                        playTrack(trackIndex);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                        
                    case 16: // Pause
                        if (audioService != null && playlist != null) {
                            // Pause only acts when the service plays this list and the chosen
                            // track is its current one; any other track is ignored.
                            boolean audioServicePlayingPlaylist = playlist.matches(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(trackIndex);
                            if (!audioServicePlayingPlaylist) {
                                break;
                            }
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                        
                    case 17: // Stop
                        if (audioService != null && playlist != null) {
                            // Stop follows the same rule as pause: it only acts for the current
                            // track of this playing list.
                            boolean audioServicePlayingPlaylist = playlist.matches(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(trackIndex);
                            if (!audioServicePlayingPlaylist) {
                                break;
                            }
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                        
                    case 18: // Rewind
                        if (audioService != null && playlist != null) {
                            boolean audioServicePlayingPlaylist = playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                            boolean doStatusUpdate = false;
                            // The current track is sought back to 0 and its cached size reset;
                            // another track only has its cached size reset, and that needs the
                            // cache service.
                            if (audioServicePlayingPlaylist) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                
                                // Seek back to the start
                                audioService.seekTo(0);
                                
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                                }
                                doStatusUpdate = true;
                                
                            } else if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                                doStatusUpdate = true;
                            }
                            if (doStatusUpdate) {
                                // Update playlist status
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                        
                    case 19: // Delete
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // Deleting goes through the bound cache service when present, else
                                // through a DELETE intent that starts it.
                                if (cacheService != null) {
                                    cacheService.deleteFile(audioItem.uri);
                                    
                                } else {
                                    Intent intent = new Intent("com.selvilia.bird.sounds.appsmix.AudioCache.action.DELETE", null, 
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                        
                    default:
                        return super.onContextItemSelected(item);
                    }
                }
            } else {
                // Show file information
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, since onPrepareDialog for
                        // dialog 3 reads it to start the lookup.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The broadcast manager created here must exist before onStart, which registers every
        // receiver on it.
        super.onCreate(savedInstanceState);
        
        // Get this activity's broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set toolbar title
        setToolbarTitle(R.string.Audioplayer_1591451884_f5696a6712_activity_title);
        
        // Inflate the music controls inside the conditional section
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout; a null result hides
            // the stub.
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Set button click handlers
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameUtils.getAppNameResId(this);
        }
        
        // restoringTrackInfo becomes true when the info dialog was showing or a lookup was
        // interrupted, which makes the later playlist load ignore file age.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once so the screen does not start blank before the
            // service reports its state.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Autoplay of the first track starts off here; only the intent's explicit track index can
        // trigger autoplay from this activity's creation.
        autoPlayPending = false;

        // When the manager is not already busy, an expandable list is loaded from file while a
        // plain one is built from the arrays and shown at once; when it is busy its broadcast will
        // deliver the list later.
        if (!Audioplayer_1591451884_f5696a6712_PlaylistManager.isLoadingOrExpanding(this)) {
            
            // Check if we can expand the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1591451884_f5696a6712_track_types, 
                    R.array.Audioplayer_1591451884_f5696a6712_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // causes menu option to be shown
                // Example: with no info dialog involved the max age is 24*60*60*1000 = 86,400,000
                // ms; restoring info passes 0.
                long maxAge = showingTrackInfo || restoringTrackInfo ? 0L : 24*60*60*1000; // 24 hours
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audioplayer_1591451884_f5696a6712/playlist_2";
                builder = builder.addTracks(this, 
                    R.array.Audioplayer_1591451884_f5696a6712_track_files, 
                    R.array.Audioplayer_1591451884_f5696a6712_track_titles, 
                    R.array.Audioplayer_1591451884_f5696a6712_track_descriptions, 
                    R.array.Audioplayer_1591451884_f5696a6712_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // Flags are recomputed only on a fresh start, since a restore already read them from
            // instance state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1591451884_f5696a6712_track_types, 
                        R.array.Audioplayer_1591451884_f5696a6712_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still under way shows the spinner, which the EXPANDED or ERROR
            // broadcast will hide.
            if (Audioplayer_1591451884_f5696a6712_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            // The current rotation is stored once per creation.
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColor take its primary color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
        
    }
    
    /**
     * Dialog 2 inflates the info view once and keeps it in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it; OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel aborts the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            break;
            
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only clears state when a lookup task exists; otherwise the
                        // progress dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            break;
            
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Each section's heading, rule and text are shown when its field is non-empty and
            // hidden otherwise; the title alone always shows, with a placeholder when empty.
            if (showingTrackInfo && trackInfoView != null) {
                
                // Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(titleText);
                }
                
                // Artist
                View headingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View lineTextView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                // Album
                headingTextView = trackInfoView.findViewById(R.id.album_heading);
                lineTextView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                // Year
                headingTextView = trackInfoView.findViewById(R.id.year_heading);
                lineTextView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                // Shoutcast
                headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                // Description
                headingTextView = trackInfoView.findViewById(R.id.description_heading);
                lineTextView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollView = 
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out, otherwise the saved offset would exceed the content height.
                            scrollView.post(new Runnable() { 
                                @Override
                                public void run() { 
                                    scrollView.scrollTo(0, trackInfoScrollY); 
                                }
                            });
                        }
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineTextView != null) {
                        lineTextView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            
        case 3:
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream's metadata is fetched only when its URI differs from lastHtml;
                // otherwise the info dialog opens with an empty result.
                if (item.type.isLiveStream()) {
                    if (isDifferentHtml(item.uri)) {
                        pendingItem = item;
                        MetadataLoader task = new MetadataLoader(new Audioplayer_1591451884_f5696a6712$16(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, PlaylistResult.empty());
                    }
                    
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new Audioplayer_1591451884_f5696a6712$17(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset tracks live under the playlist's folder when one is set, so
                            // the path becomes folder/uri before AssetManager.openFd opens it.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + '/' + path;
                            }
                            
                            AssetFileDescriptor assetFile = getAssets().openFd(path);
                            task.execute(assetFile);
                            
                        } catch (IOException e) {
                            // When the asset cannot be opened the lookup state is cleared before
                            // the fallback runnable is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1591451884_f5696a6712$18(this, item));
                            }
                        }
                    } else {
                        StreamLoader loader = new StreamLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item, as after recreation finished a lookup, a runnable is
                // posted instead of starting a task.
                if (handler != null) {
                    handler.post(new Audioplayer_1591451884_f5696a6712$19(this));
                }
            }
            break;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * For an expandable list the saved status decides the reload: EXPANDED expands again, SAVED
     * loads the file if under 24 hours old, and other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            
            // Check if we can reload the playlist
            AdLoader.refresh();
            PlaylistStatus status = Audioplayer_1591451884_f5696a6712_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24*60*60*1000; // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on each pause so refreshAdapter can restore it later.
        saveListPosition();
        retainingInstance = false;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the one passed when opening the write-settings screen; if access now exists
        // and a request is pending, the storage step follows, otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as from an interrupted request, counts as denied;
                // the pending request is cleared afterwards in every case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Play hands this list to the service and plays its current index, or index 0 without a list.
     * Prev and next go to the service when it plays this list, otherwise they only move the list's
     * cursor and redraw rows without playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()){
            case R.id.play:
                // Update the audio service's playlist
                if (audioService != null) {
                    
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selvilia.bird.sounds.appsmix.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                break;
            default:
                break;
        }
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void setContentView() {
        // Supplies this screen's layout; the control, list and ad views looked up in onCreate come
        // from it.
        setContentView(R.layout.audio_main);
    }

    /** The track info listeners $16 to $19 reach the screen through these. */
    static void showTrackInfoDialog(Audioplayer_1591451884_f5696a6712 activity, AudioItem item, PlaylistResult result) {
        // The instance method posts its work to the handler, so callers on any thread end up
        // updating the dialog on the UI thread.
        activity.showTrackInfoDialog(item, result);
    }

    /** Blanks the info of the last lookup before a new one fills it. */
    static void clearTrackInfo(Audioplayer_1591451884_f5696a6712 activity) {
        // The chained assignments set all six info fields to the empty string.
        activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = "";
        activity.trackInfoYear = activity.trackInfoShoutcast = activity.trackInfoDescription = "";
    }

    /**
     * Removes progress dialog 3 that the info lookup showed.
     */
    static void hideTrackInfoProgress(Audioplayer_1591451884_f5696a6712 activity) {
        activity.removeDialog(3);
    }

    /** A tag the track lacks is shown as empty. */
    static void prepareTrackInfoFields(Audioplayer_1591451884_f5696a6712 activity) {
        // A missing tag becomes empty while present values stay, so onPrepareDialog hides that
        // section instead of showing null.
        activity.trackInfoArtist = activity.trackInfoArtist == null ? "" : activity.trackInfoArtist;
        activity.trackInfoAlbum = activity.trackInfoAlbum == null ? "" : activity.trackInfoAlbum;
        activity.trackInfoYear = activity.trackInfoYear == null ? "" : activity.trackInfoYear;
    }
}
