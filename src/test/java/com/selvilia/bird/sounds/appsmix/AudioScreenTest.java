/*
 * Drives an audio-player screen through its user-facing jobs under Robolectric. Each test opens
 * the screen from the dashboard through ScreenSupport. It then taps rows, buttons, menu and
 * context items, and checks the screen's views, toasts, dialogs and started intents, along with
 * the state of the host's audio and cache services. Subclasses pass the screen class, its toolbar
 * title and whether its playlist expands. tracks, playable, stream and the two share texts turn
 * that flag into the expected rows and indexes, and subclasses may override them. Most steps call
 * support.settle() between an action and the assertions that follow it.
 */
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
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Every job of an audio-player screen, run as a user runs it, through the screen's own code and the
 * real services; each screen's test names the screen and what its playlist holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest<A extends AndromoActivity> {
    /** The podcast feed of an expanding playlist; null for a playlist of the screen's own tracks. */
    static final String FEED = "/garden-birds-podcast.xml";
    /**
     * Made anew in open and closed in close; the host, server and services reached through it are
     * what the tests assert on and change.
     */
    private ScreenSupport support;
    /**
     * Tests drive the screen's lifecycle through it (pause, stop, destroy, restart, recreate) to
     * reopen or rotate the screen.
     */
    private ActivityController<A> controller;
    /**
     * The screen instance from the controller; after recreate a test must fetch the new one from
     * the controller instead of using this.
     */
    private A screen;

    private final Class<A> screenClass;
    private final String title;
    /**
     * Chooses between the two playlist shapes; tracks, playable, stream and both share texts
     * branch on it.
     */
    private final boolean expands;

    /**
     * A screen whose playlist expands holds a live stream and a podcast feed; any other holds three
     * sounds of its own and a live stream.
     */
    AudioScreenTest(Class<A> screenClass, String title, boolean expands) {
        this.screenClass = screenClass;
        this.title = title;
        this.expands = expands;
    }

    /** The tracks the screen lists, the live stream among them. */
    List<String> tracks() {
        // The expanding order puts the stream first and then the feed's episodes; the other lists
        // the three own sounds before the stream, which is why stream() returns 0 or 3.
        return expands ? List.of("Dawn Chorus Radio", "Song thrush", "Goldfinch") : List.of("Robin", "Blackbird", "Wren", "Dawn Chorus Radio");
    }

    /** The index of a track that plays, followed by another that plays. */
    int playable() {
        // Tests also use playable()+1, so the pair is Song thrush then Goldfinch (indexes 1 and 2)
        // when expanding, and Robin then Blackbird (0 and 1) otherwise; index 1 skips the stream
        // at 0.
        return expands ? 1 : 0;
    }

    /**
     * The index of the live stream in tracks(): 0 when the playlist expands, 3 otherwise.
     */
    int stream() {
        return expands ? 0 : 3;
    }

    /** What the menu's share sends while the playable track plays. */
    String sharedWhilePlaying() {
        // For an expanding screen the expected text ends with the episode's URL; for the other it
        // is the title alone.
        return expands ? "Listening to Song thrush " + LocalServer.BASE + "/thrush.mp3" : "Listening to Robin";
    }

    /** What the context menu's share sends for the track after it. */
    String sharedForNext() {
        // The expanding form puts album and artist in parentheses before the URL; a subclass whose
        // screen orders them differently overrides this.
        return expands ? "Listening to Goldfinch (Garden Birds Podcast, Garden Club) " + LocalServer.BASE + "/goldfinch.mp3"
                : "Listening to Blackbird";
    }

    /** Whether the info dialog shows the track's file name where other screens show its description. */
    boolean showsFileName() {
        // False here, so described picks the description unless a subclass overrides this.
        return false;
    }

    private String described(String description, String fileName) {
        // For example described("Thrush at dawn", "thrush.mp3") gives "Thrush at dawn" here and
        // "thrush.mp3" where showsFileName returns true.
        return showsFileName() ? fileName : description;
    }

    private String track(int index) {
        return tracks().get(index);
    }

    @Before
    public void open() throws Exception {
        // Each test gets a fresh ScreenSupport built around FEED; a null intent opens the screen
        // with no extras, so no AutoPlayTrack.
        support = new ScreenSupport(FEED);
        controller = support.openFromDashboard(screenClass, null);
        screen = controller.get();
    }

    @After
    public void close() {
        support.close();
    }

    @Test
    public void opensWithItsTitleTracksControlsAndAdSlot() {
        assertEquals(title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(tracks(), rows(screen));
        assertTrue(shown(screen, R.id.play) && shown(screen, R.id.seekbar) && shown(screen, R.id.indicator_shuffle));
        // Before anything plays, the title view shows the fallback text.
        assertEquals("No track", text(screen, R.id.track_title));
        // The ad slot is expected to start with no child views.
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void aTappedTrackPlaysAndItsTimesFollow() {
        // Tapping a row starts playback without pressing play; the expected total of 0:03 is what
        // this track reports.
        tapRow(screen, playable());
        support.settle();
        assertTrue(support.host.audioService.isPlaying());
        assertEquals(track(playable()), text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertFalse(shown(screen, R.id.play));
        assertTrue(shown(screen, R.id.pause));
        // Advancing the main looper by one second moves the current-time text to 0:01, showing the
        // screen refreshes it while playback runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        support.settle();
        assertTrue(shown(screen, R.id.play));
        // Half a second after the pause the current time is hidden, because while paused it blinks
        // instead of staying on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("the paused time blinks", View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void theAutoPlayTrackOfTheIntentPlaysOnce() throws Exception {
        // The first screen is torn down and the service stopped, so only the new intent can be
        // what starts playback.
        controller.pause().stop().destroy();
        support.host.audioService.stop();
        // AutoPlayTrack carries the index playable()+1; the checks after opening expect that track
        // to be playing with no tap.
        ActivityController<A> opened = support.openFromDashboard(
                screenClass, new Intent().putExtra("AutoPlayTrack", playable() + 1));
        assertTrue(support.host.audioService.isPlaying());
        assertEquals(track(playable() + 1), text(opened.get(), R.id.track_title));
    }

    @Test
    public void controlsPauseResumeStopSkipAndSeek() {
        tapRow(screen, playable());
        support.settle();
        screen.findViewById(R.id.next).performClick();
        support.settle();
        assertEquals(track(playable() + 1), text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        support.settle();
        assertEquals(track(playable()), text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, seeking to
        // 2100 ms, which the screen shows as 0:02.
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
        // The window from 2100 to 2500 ms allows for time that passes while settling, yet rules
        // out a restart from zero.
        assertTrue("resumed where it paused: " + resumedAt, resumedAt >= 2100 && resumedAt < 2500);

        shadowOf(screen).clickMenuItem(R.id.stop);
        support.settle();
        assertTrue(support.host.audioService.isStopped());
        assertTrue(shown(screen, R.id.play));

        // With nothing playing, going to the current track only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreSavedAndReadBackWhenTheScreenOpensAgain() throws Exception {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat is set to all, the indicator then turns it off, and the single-track menu item
        // sets it last, so the service ends in ONE_TRACK.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.host.audioService.getRepeatMode());

        controller.pause().stop().destroy();
        support.settle();
        // Clearing the service's playlist makes the reopened screen build a new one, so the modes
        // checked below must come from what was saved, not from the old playlist object.
        support.host.audioService.setPlaylist(null);
        support.openFromDashboard(screenClass, null);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.host.audioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoShowsTagsStationStatusOrTheFallback() {
        // Only a playlist that lists Song thrush tests tags; indexOf gives -1 otherwise and the
        // block is skipped.
        int tagged = tracks().indexOf("Song thrush");
        if (tagged >= 0) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(LocalServer.BASE + "/thrush.mp3",
                    new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Garden Club");
            // In these tests, context item 6 on a row is the one that brings up its info dialog.
            contextItem(screen, 6, tagged);
            support.settle();
            assertEquals("Song thrush", dialogText(R.id.title_text));
            assertEquals("Garden Club", dialogText(R.id.artist_text));
            assertEquals(described("Thrush at dawn", "thrush.mp3"), dialogText(R.id.description_text));
        }

        contextItem(screen, 6, stream());
        support.settle();
        // For the stream, the title carries the station's current song after a blank line, and the
        // status text begins with the on-air state and listener counts.
        assertEquals("Dawn Chorus Radio\n\nNightingale live", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The station is on the air\nListeners: 12 (9 unique)"));

        // A track without tags, and a station whose status page is gone, show title and description.
        contextItem(screen, 6, playable() + 1);
        support.settle();
        assertEquals(track(playable() + 1), dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        // With this file gone from the local server, the station status can't be read, so the
        // dialog falls back to title and description and hides the status view.
        support.server.files.remove("/7.html");
        contextItem(screen, 6, stream());
        support.settle();
        assertEquals("Dawn Chorus Radio", dialogText(R.id.title_text));
        assertEquals(described("Live birdsong from the woods, day and night.", "dawn-chorus-radio"), dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        // Showing dialog 3 directly is expected to end in the fallback toast rather than a dialog.
        screen.showDialog(3);
        support.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsRingtoneOnceStorageMayBeUsed() {
        // Storage reports mounted, so setting a ringtone waits only on the write-storage
        // permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(screen, 1, playable());
        // The first attempt asks for WRITE_EXTERNAL_STORAGE instead of setting the ringtone.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is made both in the shadow application and through the callback with request
        // code 1; after that the ringtone is set and its toast shown.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        support.settle();
        assertEquals(track(playable()) + " is now your ringtone", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // The alarm is set at once now that storage may be used; a live stream is refused.
        contextItem(screen, 3, playable() + 1);
        support.settle();
        assertEquals(track(playable() + 1) + " is now your alarm sound", ShadowToast.getTextOfLatestToast());
        contextItem(screen, 2, stream());
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheRightToChangeSettingsTheSettingsScreenComesFirst() {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // Denying the write-settings app op means the notification sound from item 2 first needs
        // the user's confirmation.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextItem(screen, 2, playable());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming opens the system's write-settings screen, started for a result.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the app op allowed, storage mounted and the permission granted, a RESULT_OK for
        // that same intent lets the screen finish setting the notification sound.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        support.settle();
        assertEquals(track(playable()) + " is now your notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTrackThatPlaysOrTheOnePicked() {
        tapRow(screen, playable());
        support.settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(sharedWhilePlaying(), shared.getStringExtra(Intent.EXTRA_TEXT));

        // Context item 4 shares the picked row, here the track after the playable one.
        contextItem(screen, 4, playable() + 1);
        assertEquals(sharedForNext(), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAndLeavingSavesItForTheReturn() {
        // A screen whose playlist doesn't expand has no refresh item, and the test ends after
        // checking that.
        if (!expands) {
            assertEquals("a playlist that does not expand has no refresh", null, ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
            return;
        }
        // The new feed has Nuthatch just before Goldfinch, so the refreshed rows become Dawn
        // Chorus Radio, Song thrush, Nuthatch, Goldfinch, and Goldfinch moves from index 2 to 3.
        support.server.files.put(FEED, ScreenSupport.FEED.replace("<item><title>Goldfinch</title>",
                "<item><title>Nuthatch</title><enclosure url=\"" + LocalServer.BASE + "/nuthatch.mp3\"/></item><item><title>Goldfinch</title>")
                .getBytes());
        // Goldfinch plays and moves down a place in the refreshed list; the service keeps playing it.
        tapRow(screen, playable() + 1);
        support.settle();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the refresh runs and collapses once
        // it has settled.
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        support.settle();
        assertFalse(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        List<String> refreshed = new java.util.ArrayList<>(tracks());
        refreshed.add(refreshed.indexOf("Goldfinch"), "Nuthatch");
        assertEquals(refreshed, rows(screen));
        assertEquals("Goldfinch", support.host.audioService.getCurrentItem().title);

        controller.pause().stop();
        support.settle();
        // Stopping the screen leaves a file ending in _playlist.json among the app's files.
        assertTrue(java.util.Arrays.stream(screen.fileList()).anyMatch(name -> name.endsWith("_playlist.json")));
        // With the server's files emptied, the rows after restart can only come from that saved
        // file.
        support.server.files.clear();
        controller.restart().resume();
        support.settle();
        assertEquals(refreshed, rows(screen));
    }

    @Test
    public void aTrackKeptInTheCacheStaysKeptWhenTheScreenOpensAgainAndPlaysFromItsCopy() {
        if (!expands) {
            return;
        }
        String goldfinch = LocalServer.BASE + "/goldfinch.mp3";
        // The screen is stopped before the download, so the reopening below goes through restart
        // and resume.
        controller.pause().stop();
        support.settle();
        support.host.cacheService.download(goldfinch);
        support.settle();
        String copy = AudioCacheService.findDownloadedFile(goldfinch);
        assertNotNull(copy);

        List<DataSource> played = new java.util.ArrayList<>();
        // From here on, each data source the media player opens is recorded, and every one reports
        // a 3000 ms track with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        controller.restart().resume();
        support.settle();
        // The cached copy is still found after the screen opens again.
        assertEquals(copy, AudioCacheService.findDownloadedFile(goldfinch));
        tapRow(screen, tracks().indexOf("Goldfinch"));
        support.settle();
        // Only the cached copy is opened, never the remote URL.
        assertEquals(List.of(DataSource.toDataSource(copy)), played);
    }

    @Test
    public void theListPositionAndTheInfoDialogSurviveARotation() {
        if (expands) {
            // For an expanding screen the feed is replaced with twelve episodes and refreshed,
            // making the list long enough to scroll.
            StringBuilder episodes = new StringBuilder("<rss><channel>");
            for (int i = 0; i < 12; i++) {
                episodes.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"" + LocalServer.BASE + "/e")
                        .append(i).append(".mp3\"/></item>");
            }
            support.server.files.put(FEED, episodes.append("</channel></rss>").toString().getBytes());
            shadowOf(screen).clickMenuItem(R.id.refresh);
            support.settle();
        }
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        support.settle();
        // The first fully visible row after scrolling is the one whose info dialog opens, and its
        // position must stay visible after the rotation.
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        String firstTitle = ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(first)).title;
        contextItem(screen, 6, first);
        support.settle();

        controller.recreate();
        support.settle();
        A rotated = controller.get();
        LinearLayoutManager rotatedList = (LinearLayoutManager) ((RecyclerView) rotated.findViewById(R.id.recycler)).getLayoutManager();
        assertTrue(rotatedList.findFirstCompletelyVisibleItemPosition() <= first
                && first <= rotatedList.findLastCompletelyVisibleItemPosition());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Only the first line of the title is compared, since a stream's title can carry a second
        // part after a line break.
        assertEquals(firstTitle, ((TextView) info.findViewById(R.id.title_text)).getText().toString().split("\n")[0]);
    }

    @Test
    public void upReturnsToTheDashboard() {
        // The up button is the android.R.id.home menu item.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(DashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** A text of the info dialog as shown; Android prepares a managed dialog at each show, Robolectric only once. */
    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        try {
            // onPrepareDialog is protected in Activity, so it is reached by reflection and made
            // accessible.
            Method prepare = android.app.Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
            prepare.setAccessible(true);
            // The dialog is prepared as id 2, which fills its views before they are read.
            prepare.invoke(screen, 2, dialog);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of letting it read unprepared text.
            throw new AssertionError(e);
        }
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
