/*
 * Tests AudioService directly, apart from any screen. Each test builds the service with
 * Robolectric, feeds it intents through onStartCommand and idles the main looper, then checks the
 * service's state and the local broadcasts it sent. A receiver registered in setup for five
 * broadcast actions collects every intent into a list. send clears that list first, and received
 * turns it into readable ACTION:value strings. Playlists are built from asset file names, and
 * every media source reports a 3000 ms track, so letting a track end takes just over three seconds
 * of looper time.
 */
package com.selvilia.bird.sounds.appsmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playback through the real AudioService, its MediaPlayer standing in for the device's. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's broadcast actions; received strips it to leave names such as
     * STATE_CHANGED.
     */
    private static final String BROADCAST = "com.selvilia.bird.sounds.appsmix.broadcast.";
    /**
     * Prefix for extras such as TRACK_INDEX and PLAYLIST_ID that the service reads from its start
     * intents.
     */
    private static final String EXTRA = "com.selvilia.bird.sounds.appsmix.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioService service;

    @Before
    public void startService() {
        Isolation.reset();
        // Every data source is reported as 3000 ms long with no preparation delay; the 3100 ms
        // waits below depend on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // The default category is added so that broadcasts carrying it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void stopReceiving() {
        // Unregistering keeps this test's receiver from collecting broadcasts in later tests.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void playsATrackOfThePlaylistInTheForeground() {
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF, "robin.wav", "blackbird.wav"));
        // Index 1 picks Blackbird; the expected broadcasts run from preparing through the track
        // change and the new text to playing.
        send(service.getPlayAction(), 1);

        assertTrue(received().toString(), service.isPlaying());
        assertEquals("blackbird.wav", service.getCurrentItem().uri);
        assertEquals("Blackbird", service.getNowPlayingText());
        assertEquals(List.of("STATE_CHANGED:Preparing", "TRACK_CHANGED:1", "NOW_PLAYING_TEXT_CHANGED:Blackbird",
                "STATE_CHANGED:Playing"), received());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pausesResumesStopsAndSeeks() {
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF, "robin.wav"));
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        broadcasts.clear();
        // Seeking while paused is expected to send exactly one POSITION_CHANGED carrying the new
        // position.
        service.seekTo(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, service.getCurrentPosition());
        assertEquals(List.of("POSITION_CHANGED:1200"), received());
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(0, service.getDuration());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, "robin.wav", "blackbird.wav");
        service.setPlaylist(playlist);
        // Next from the last track with repeat off stays at index 1; after 3100 ms that 3000 ms
        // track has ended and the service stops.
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue("off: the last track ends the playlist", service.isStopped());

        // With ALL_TRACKS, next from index 1 wraps to 0 and previous from 0 wraps back to 1.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With ONE_TRACK, the end of the track starts the same index again, which shows as a fresh
        // TRACK_CHANGED:1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        broadcasts.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(received().contains("TRACK_CHANGED:1"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesAnError() {
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF, "missing.wav"));
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // The error names the title built from the file name, so missing.wav becomes Missing.
        assertEquals(List.of("STATE_CHANGED:Stopped", "ERROR:Can't play Missing"), received());
    }

    @Test
    public void aTrackOfAnotherPlaylistPlaysOnceItsManagerHasLoadedIt() {
        // The start intent carries a PendingIntent for the playlist manager service; the service
        // starts that service to load the playlist and shows the passed title meanwhile.
        Intent load = new Intent(context, Audioplayer_1591452055_c82c46e0ca_PlaylistManager.class);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "screen").putExtra(EXTRA + "TITLE", "Blackbird")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals(load.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
        assertEquals("Blackbird", service.getNowPlayingText());

        // Handing the loaded playlist to the static callback lets the waiting play request go
        // ahead at index 1.
        AudioService.onPlaylistLoaded(playlist(Playlist.RepeatMode.OFF, "robin.wav", "blackbird.wav"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    private void send(String action, int trackIndex) {
        // Clearing first means received reports only the broadcasts from this action.
        broadcasts.clear();
        Intent intent = new Intent(action);
        // A negative trackIndex leaves the extra out, for actions such as pause that name no
        // track.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each broadcast as ACTION:its value. */
    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The value starts as the first extra and is replaced by every extra whose key doesn't
            // end in PLAYER_TYPE, so the last such extra wins; an intent whose only extra is the
            // player type keeps that value.
            String value = String.valueOf(intent.getExtras().get(intent.getExtras().keySet().iterator().next()));
            for (String key : intent.getExtras().keySet()) {
                if (!key.endsWith("PLAYER_TYPE")) {
                    value = String.valueOf(intent.getExtras().get(key));
                }
            }
            names.add(intent.getAction().substring(BROADCAST.length()) + ":" + value);
        }
        return names;
    }

    private static Playlist playlist(Playlist.RepeatMode repeatMode, String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("screen", "Garden birds");
        builder.key = "Audioplayer_1591451835_464ed2693e/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.repeatMode = repeatMode;
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // The title is the file name capitalised and cut at the first dot, so robin.wav
            // becomes Robin.
            titles[i] = Character.toUpperCase(files[i].charAt(0)) + files[i].substring(1, files[i].indexOf('.'));
            // Every track is typed as an asset, so its uri is read as a file name among the
            // assets.
            types[i] = "asset";
        }
        return builder.addTracks(files, titles, titles, types).build();
    }
}
