package com.selvilia.bird.sounds.appsmix;

import static com.selvilia.bird.sounds.appsmix.ScreenSupport.contextItem;
import static com.selvilia.bird.sounds.appsmix.ScreenSupport.rows;
import static com.selvilia.bird.sounds.appsmix.ScreenSupport.shown;
import static com.selvilia.bird.sounds.appsmix.ScreenSupport.tapRow;
import static com.selvilia.bird.sounds.appsmix.ScreenSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Every job of the 2055 screen, run as a user runs it, through the screen and the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1591452055_c82c46e0caTest {
    private static final List<String> TRACKS = List.of("Dawn Chorus Radio", "Song thrush", "Goldfinch");
    private ScreenSupport support;
    private ActivityController<Audioplayer_1591452055_c82c46e0ca> controller;
    private Audioplayer_1591452055_c82c46e0ca screen;

    @Before
    public void open() throws Exception {
        support = new ScreenSupport("/garden-birds-podcast.xml");
        controller = support.openFromDashboard(Audioplayer_1591452055_c82c46e0ca.class, null);
        screen = controller.get();
    }

    @After
    public void close() {
        support.close();
    }

    @Test
    public void opensWithItsTitleTracksControlsAndAdSlot() {
        assertEquals("Garden Birds", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(TRACKS, rows(screen));
        assertTrue(shown(screen, R.id.play) && shown(screen, R.id.seekbar) && shown(screen, R.id.indicator_shuffle));
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void aTappedTrackPlaysAndItsTimesFollow() {
        tapRow(screen, 1);
        support.settle();
        assertTrue(support.host.audioService.isPlaying());
        assertEquals("Song thrush", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertFalse(shown(screen, R.id.play));
        assertTrue(shown(screen, R.id.pause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        support.settle();
        assertTrue(shown(screen, R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("the paused time blinks", View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void theAutoPlayTrackOfTheIntentPlaysOnce() throws Exception {
        controller.pause().stop().destroy();
        support.host.audioService.stop();
        ActivityController<Audioplayer_1591452055_c82c46e0ca> opened = support.openFromDashboard(
                Audioplayer_1591452055_c82c46e0ca.class, new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(support.host.audioService.isPlaying());
        assertEquals("Goldfinch", text(opened.get(), R.id.track_title));
    }

    @Test
    public void controlsPauseResumeStopSkipAndSeek() {
        tapRow(screen, 1);
        support.settle();
        screen.findViewById(R.id.next).performClick();
        support.settle();
        assertEquals("Goldfinch", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        support.settle();
        assertEquals("Song thrush", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
        support.settle();
        assertEquals(2100, support.host.audioService.getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        support.settle();
        assertTrue(support.host.audioService.isPaused());
        screen.findViewById(R.id.play).performClick();
        support.settle();
        assertTrue(support.host.audioService.isPlaying());
        int resumedAt = support.host.audioService.getCurrentPosition();
        assertTrue("resumed where it paused: " + resumedAt, resumedAt >= 2100 && resumedAt < 2500);

        shadowOf(screen).clickMenuItem(R.id.stop);
        support.settle();
        assertTrue(support.host.audioService.isStopped());
        assertTrue(shown(screen, R.id.play));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreSavedAndReadBackWhenTheScreenOpensAgain() throws Exception {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.host.audioService.getRepeatMode());

        controller.pause().stop().destroy();
        support.settle();
        support.host.audioService.setPlaylist(null);
        support.openFromDashboard(Audioplayer_1591452055_c82c46e0ca.class, null);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.host.audioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoShowsTagsStationStatusOrTheFallback() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(LocalServer.BASE + "/thrush.mp3",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Garden Club");
        contextItem(screen, 6, 1);
        support.settle();
        assertEquals("Song thrush", dialogText(R.id.title_text));
        assertEquals("Garden Club", dialogText(R.id.artist_text));
        assertEquals("Thrush at dawn", dialogText(R.id.description_text));

        contextItem(screen, 6, 0);
        support.settle();
        assertEquals("Dawn Chorus Radio\n\nNightingale live", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The station is on the air\nListeners: 12 (9 unique)"));

        // A track without tags, and a station whose status page is gone, show title and description.
        contextItem(screen, 6, 2);
        support.settle();
        assertEquals("Goldfinch", dialogText(R.id.title_text));
        dialogText(R.id.title_text);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        support.server.files.remove("/7.html");
        contextItem(screen, 6, 0);
        support.settle();
        assertEquals("Dawn Chorus Radio", dialogText(R.id.title_text));
        assertEquals("Live birdsong from the woods, day and night.", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        screen.showDialog(3);
        support.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsRingtoneOnceStorageMayBeUsed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(screen, 1, 1);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        support.settle();
        assertEquals("Song thrush is now your ringtone", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // The alarm is set at once now that storage may be used; a live stream is refused.
        contextItem(screen, 3, 2);
        support.settle();
        assertEquals("Goldfinch is now your alarm sound", ShadowToast.getTextOfLatestToast());
        contextItem(screen, 2, 0);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTrackThatPlaysOrTheOnePicked() {
        tapRow(screen, 1);
        support.settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Song thrush " + LocalServer.BASE + "/thrush.mp3", shared.getStringExtra(Intent.EXTRA_TEXT));

        contextItem(screen, 4, 2);
        assertEquals("Listening to Goldfinch (Garden Birds Podcast, Garden Club) " + LocalServer.BASE + "/goldfinch.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAndLeavingSavesItForTheReturn() {
        support.server.files.put("/garden-birds-podcast.xml", ScreenSupport.FEED.replace("<item><title>Goldfinch</title>",
                "<item><title>Nuthatch</title><enclosure url=\"" + LocalServer.BASE + "/nuthatch.mp3\"/></item><item><title>Goldfinch</title>")
                .getBytes());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(Audioplayer_1591452055_c82c46e0ca_PlaylistManager.isExpanding(screen) || shadowOf(screen.getApplication()).peekNextStartedService() != null);
        support.settle();
        assertEquals(List.of("Dawn Chorus Radio", "Song thrush", "Nuthatch", "Goldfinch"), rows(screen));

        controller.pause().stop();
        support.settle();
        assertTrue(screen.getFileStreamPath("Audioplayer_1591452055_c82c46e0ca_playlist.json").exists());
        support.server.files.clear();
        controller.restart().resume();
        support.settle();
        assertEquals(4, rows(screen).size());
    }

    @Test
    public void theListPositionAndTheInfoDialogSurviveARotation() {
        StringBuilder episodes = new StringBuilder("<rss><channel>");
        for (int i = 0; i < 12; i++) {
            episodes.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"" + LocalServer.BASE + "/e")
                    .append(i).append(".mp3\"/></item>");
        }
        support.server.files.put("/garden-birds-podcast.xml", episodes.append("</channel></rss>").toString().getBytes());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        support.settle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(10);
        support.settle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        contextItem(screen, 6, first);
        support.settle();

        controller.recreate();
        support.settle();
        Audioplayer_1591452055_c82c46e0ca rotated = controller.get();
        LinearLayoutManager rotatedList = (LinearLayoutManager) ((RecyclerView) rotated.findViewById(R.id.recycler)).getLayoutManager();
        assertTrue(rotatedList.findFirstCompletelyVisibleItemPosition() <= first
                && first <= rotatedList.findLastCompletelyVisibleItemPosition());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Episode " + (first - 1), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void upReturnsToTheDashboard() {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(DashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** A text of the info dialog as shown; Android prepares a managed dialog at each show, Robolectric only once. */
    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        screen.onPrepareDialog(2, dialog);
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
