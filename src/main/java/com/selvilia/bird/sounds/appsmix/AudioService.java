/*
 * The one live instance sits in a static field so that PlaylistManager callbacks, posted to the
 * main thread, can reach it. A PLAY for a playlist the service lacks records the awaited id, index
 * and title and fires the playlist's load intent; onPlaylistLoaded later installs the matching
 * playlist and plays it. Each track gets a fresh MediaPlayer prepared asynchronously: onPrepared
 * starts it and enters the foreground, and completion either advances or stops. Every state change
 * goes through setState, which broadcasts the state with the player type.
 */
package com.selvilia.bird.sounds.appsmix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with the platform's MediaPlayer: asset tracks from the playlist's
 * assets folder, files and remote tracks by their uri, a cached remote track from its copy. The
 * screens bind to it for its state and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it
 * reports through local broadcasts and keeps a notification in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared; isPrepared counts only Playing and Paused.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.selvilia.bird.sounds.appsmix.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    /**
     * Carries PlayerType's ordinal both in PLAY intents and in state broadcasts.
     */
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /**
     * Set in onCreate and cleared in onDestroy; the static callbacks read it on the main thread.
     */
    private static volatile AudioService instance;
    /**
     * The static callbacks post here so that they touch service state on the main thread, where
     * onStartCommand and play run.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where in the track the next play starts, in milliseconds; used once. */
    public int startPosition;
    /** Whether the service starts the awaited playlist by itself when it arrives. */
    private boolean autoPlay;
    /**
     * Null means no playlist is awaited; onPlaylistLoaded only matches a non-null id.
     */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex;
    private String awaitedTitle;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Stays STREAM until a PLAY intent sets it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing extra gives ordinal 0, the first PlayerType.
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, 0)];
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // E.g. a PLAY with index 3 and id "B" while playlist "A" is held waits for "B" to load
            // instead of playing.
            if (index >= 0 && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else if (state == PlaybackState.Paused && (index < 0 || index == playlist.getCurrentIndex())) {
                // PLAY of the paused track resumes it.
                resume();
            } else if (index >= 0) {
                // A new index, or any index while playing, preparing or stopped, restarts at that
                // track.
                play(index);
            } else if (playlist != null && state == PlaybackState.Stopped) {
                // PLAY without an index restarts the current track only when stopped; while
                // playing or preparing it does nothing.
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next reports no move, nothing is played and the current track continues.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: a killed service is not recreated just to receive a null intent.
        return START_NOT_STICKY;
    }

    /** A track of a playlist the service does not hold: its PlaylistManager is asked to load it. */
    private void awaitPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        awaitedPlaylistId = playlistId;
        awaitedTrackIndex = index;
        awaitedTitle = title;
        // autoPlay makes onPlaylistLoaded play awaitedTrackIndex once the playlist arrives.
        autoPlay = true;
        if (title != null) {
            // Sent at once so screens show the title before the playlist loads; getNowPlayingText
            // returns it while stopped.
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, title));
        }
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The awaited fields stay set, so a load started elsewhere can still match.
                reportError(e.getMessage());
            }
        }
    }

    /** Plays the playlist's track at index from its start, or from startPosition. */
    public void play(int index) {
        // An index outside the playlist is ignored with no state change and no broadcast.
        if (playlist == null || index < 0 || index >= playlist.size()) {
            return;
        }
        // At most one MediaPlayer exists; the previous one is released before a new one is made.
        releasePlayer();
        // Set before preparing, so getCurrentItem and onError's message refer to this track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // E.g. folder "birds" and uri "robin.mp3" open "birds/robin.mp3"; a null or empty
                // folder opens the uri alone.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows the caller to close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            } else {
                // A remote track kept in the offline cache plays from its saved copy.
                String cached = item.isCacheable() ? AudioCacheService.findDownloadedFile(item.uri) : null;
                // A null from findDownloadedFile, or a non-cacheable item, plays from the uri
                // itself.
                player.setDataSource(this, Uri.parse(cached != null ? cached : item.uri));
            }
            // Returns at once; onPrepared starts playback later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // MediaPlayer's illegal-state or illegal-argument exceptions land here too; no
            // Preparing state or track broadcast is sent.
            releasePlayer();
            reportError(getString(R.string.audio_error_playing, item.title));
            return;
        }
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Used once and reset, so later tracks start at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
        // Calling again with the same id replaces the shown notification.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /** In AUTOMATIC mode the playlist plays on as its repeat mode says; otherwise it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Manual modes stop after each track; AUTOMATIC asks Playlist.next with TRACK_COMPLETED.
        if (playlist != null && playlist.loadMode == Playlist.LoadMode.AUTOMATIC
                && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        reportError(getString(R.string.audio_error_playing, getCurrentItem().title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public void pause() {
        // Only a playing track pauses; one still preparing is left alone.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // false leaves the notification shown while the service leaves the foreground.
            stopForeground(false);
        }
    }

    public void resume() {
        if (state == PlaybackState.Paused) {
            // Restarts the kept player where it paused, without preparing again.
            player.start();
            setState(PlaybackState.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    public void stop() {
        releasePlayer();
        // setState(Stopped) also removes the notification.
        setState(PlaybackState.Stopped);
    }

    public void seekTo(int position) {
        // Position is in milliseconds; ignored while stopped or preparing.
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Does not touch the current player.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : AudioItem.empty();
    }

    public String getNowPlayingText() {
        if (state == PlaybackState.Stopped) {
            // While stopped, the awaited title is shown only while autoPlay is on; otherwise the
            // text is empty.
            return awaitedTitle != null && autoPlay ? awaitedTitle : "";
        }
        AudioItem item = getCurrentItem();
        // A track with a null or empty title shows its uri.
        return item.title != null && !item.title.isEmpty() ? item.title : item.uri;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        // A remote track counts as streaming only once it is playing or paused.
        return isPrepared() && getCurrentItem().isRemote();
    }

    public int getDuration() {
        // Returns 0 while stopped or preparing, without asking the player.
        return isPrepared() ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Switching it off drops a playlist the service was waiting to start by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            // With the id cleared, onPlaylistLoaded no longer matches the awaited playlist.
            awaitedPlaylistId = null;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (newState == PlaybackState.Stopped) {
            // Only Stopped removes the notification; pause keeps it.
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()));
    }

    private void reportError(String message) {
        // Every error leaves the service Stopped before the error broadcast.
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Added to every broadcast so receivers whose filters name CATEGORY_DEFAULT match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The notification names the track and opens the screen whose playlist plays. */
    private Notification buildNotification() {
        // Channels exist from Android O; creating an existing channel again leaves it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The playlist's id is used as the activity class name, so the notification opens that
        // screen with fromNotification set.
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }

    /** A PlaylistManager loaded a playlist: the service takes the one it waits for and plays it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the playlist whose id matches the awaited one is taken; others are ignored.
                if (service != null && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
                    // Cleared first, so a second load of the same id is not taken again.
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(loaded);
                    if (service.autoPlay) {
                        // With autoPlay off, the playlist is installed but not started; play
                        // ignores an out-of-range index.
                        service.play(service.awaitedTrackIndex);
                    }
                }
            }
        });
    }

    /** A PlaylistManager replaced this playlist by its expansion: a stopped service lets it go. */
    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Compared by identity: only that exact object is dropped, and only while stopped;
                // a playing or paused service keeps it.
                if (service != null && service.playlist == expanded && service.isStopped()) {
                    service.setPlaylist(null);
                }
            }
        });
    }
}
