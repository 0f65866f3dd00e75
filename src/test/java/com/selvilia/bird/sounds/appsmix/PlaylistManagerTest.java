/*
 * Runs each playlist manager, an IntentService, one job at a time. The runner makes one instance
 * of this class per parameter pair. Before each test the manager is created, its static current
 * playlist is cleared, and a receiver collects every broadcast it sends on the local bus under the
 * screen's prefix. Jobs go through AppHost.handleIntent on the calling thread, and then the main
 * looper is idled so the queued broadcasts reach the receiver. The manager's static status method,
 * playlist getter and setter, and busy checks are found by reflection on their signatures.
 */
package com.selvilia.bird.sounds.appsmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The LOAD, SAVE, EXPAND and CANCEL jobs, sent as the screens send them, through each of the ten managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras are keyed under this shared PlaylistManager prefix, while actions and broadcasts use
     * the per-screen prefix built in the constructor.
     */
    private static final String EXTRA = "com.selvilia.bird.sounds.appsmix.PlaylistManager.extra.";
    /**
     * A two-item feed. Robin has a description and Wren has none; both enclosures point at the
     * local server, and the channel's itunes:author is what the expand test reads back.
     */
    private static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Birds</title><itunes:author>Garden Club</itunes:author>"
            + "<item><title>Robin</title><description>Dawn song</description><enclosure url=\"" + LocalServer.BASE
            + "/robin.mp3\" type=\"audio/mpeg\"/></item><item><title>Wren</title><enclosure url=\"" + LocalServer.BASE
            + "/wren.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    /**
     * The display name {1} is the screen id, so each run is named after its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        // Nine managers follow the Audioplayer_<id>_PlaylistManager pattern; the tenth has a class
        // name without the id and is added below with its id, so its prefix still carries it.
        for (String id : new String[] {"1591451802_7d34eda682", "1591451835_464ed2693e", "1591451884_f5696a6712",
                "1591451928_ddb4eed61d", "1591451950_4f569826b4", "1591451975_63e7fc866d", "1591452002_4be5085dbe",
                "1591452032_13c5686db5", "1591452055_c82c46e0ca"}) {
            managers.add(new Object[] {"Audioplayer_" + id + "_PlaylistManager", id});
        }
        managers.add(new Object[] {"AudioplayerPlaylistManager", "1591451904_6fad437e00"});
        return managers;
    }

    private final Class<? extends IntentService> managerClass;
    private final String prefix;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; handle clears the list before each job and reads it after
     * idling the looper.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private IntentService service;

    public PlaylistManagerTest(String className, String id) throws ClassNotFoundException {
        // asSubclass fails with ClassCastException if the named class is not an IntentService, so
        // a wrong parameter stops the run at construction.
        managerClass = Class.forName("com.selvilia.bird.sounds.appsmix." + className).asSubclass(IntentService.class);
        // For example, id 1591451950_4f569826b4 gives actions like
        // ...Audioplayer_1591451950_4f569826b4.PlaylistManager.action.LOAD and broadcasts like
        // ...PlaylistManager.broadcast.PLAYLIST_LOADED.
        prefix = "com.selvilia.bird.sounds.appsmix.Audioplayer_" + id + ".PlaylistManager.";
    }

    @Before
    public void startManager() throws Exception {
        // The broadcast manager singleton is cleared first, so the receiver below joins a bus with
        // no receivers left by earlier tests.
        Isolation.reset();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Android matches an intent only if every one of its categories is in the filter, so the
        // default category is listed here for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        service = Robolectric.buildService(managerClass).create().get();
        // The current playlist is cleared through the static void setter that takes a Playlist, so
        // a playlist from an earlier test or another manager cannot show up here.
        staticMethod(void.class, Playlist.class).invoke(null, (Object) null);
    }

    @After
    public void stopReceiving() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        service.onDestroy();
    }

    @Test
    public void savesThePlaylistAndLoadsItBack() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "screen";
        builder.key = "folder";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // One asset track with a description. The builder's key comes back as the playlist's
        // folder, and the description and repeat mode are checked after the round trip.
        setCurrent(builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"asset"}).build());

        // SAVE must send exactly one PLAYLIST_SAVED broadcast, which echoes the file name, and
        // must leave the status at SAVED.
        Intent saved = handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json"), "PLAYLIST_SAVED");
        assertEquals("list.json", saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // With the current playlist cleared, the LOAD that follows is the only source of the
        // checked values.
        setCurrent(null);
        Intent loaded = handle(action("LOAD").putExtra(EXTRA + "FILENAME", "list.json"), "PLAYLIST_LOADED");
        assertEquals("screen", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A playlist just loaded from a file reports FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = current();
        assertEquals("folder", playlist.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals("first", playlist.getItem(0).description);
        // After the job has returned, no busy check may still be true.
        assertFalse(isBusy());
    }

    @Test
    public void aFileThatIsMissingUnreadableOrTooOldIsNotLoaded() throws Exception {
        assertNotLoaded("missing.json", 0L, PlaylistStatus.NOT_FOUND);
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        // Content that is not JSON must give ERROR_LOADING rather than NOT_FOUND, so a broken file
        // is told apart from an absent one.
        assertNotLoaded("bad.json", 0L, PlaylistStatus.ERROR_LOADING);
        try (FileOutputStream out = context.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":1,\"id\":\"screen\"}".getBytes(StandardCharsets.UTF_8));
        }
        // A readable file whose timestamp field is 1, loaded with a maximum age of 60000 ms, must
        // be reported STALE.
        assertNotLoaded("old.json", 60000L, PlaylistStatus.STALE);
        // None of the three failed loads may set a current playlist.
        assertNull(current());
    }

    @Test
    public void savingWithoutAPlaylistOrAFileNameFails() throws Exception {
        // No playlist is current after setup, so SAVE fails with an ERROR broadcast whose STATUS
        // extra is ERROR_SAVING.
        Intent error = handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list.json"), "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        setCurrent(new Playlist.PlaylistBuilder(context).build());
        // With a playlist but no FILENAME extra, SAVE fails the same way.
        error = handle(action("SAVE"), "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsThePodcastFeedAndSavesTheResult() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The feed is served before the job runs; the next test, which serves nothing at
            // first, expects no items from the same job.
            server.files.put("/birdsong-podcast.xml", FEED.getBytes(StandardCharsets.UTF_8));
            setCurrent(screenPlaylist());
            // With SAVE_AFTER_EXPANDING set, one job must broadcast PLAYLIST_EXPANDED and then
            // PLAYLIST_SAVED, in that order; handle returns the first of them.
            Intent expanded = handle(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILENAME", "expanded.json"), "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            assertEquals("screen", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
        // The playlist is read after the server has closed, so these checks see only what the job
        // stored.
        Playlist playlist = current();
        // There is one item per feed entry, in feed order. The second item's uri is its enclosure
        // url and must be cacheable, and the channel author becomes the playlist's author.
        assertEquals(2, playlist.size());
        assertEquals("Robin", playlist.getItem(0).title);
        assertEquals(LocalServer.BASE + "/wren.mp3", playlist.getItem(1).uri);
        assertTrue(playlist.getItem(1).isCacheable());
        assertEquals("Garden Club", playlist.author);
        assertEquals(PlaylistStatus.SAVED, status());
        // The save wrote the named file into the app's private files directory.
        assertTrue(context.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void aFeedThatCannotBeFetchedAddsNothingAndACancelStopsTheExpansion() throws Exception {
        setCurrent(screenPlaylist());
        try (LocalServer server = new LocalServer()) {
            // No feed is served yet, so the fetch gets a 404. The expansion still reports
            // PLAYLIST_EXPANDED but adds no items.
            handle(expand(), "PLAYLIST_EXPANDED");
            assertEquals(0, current().size());

            // CANCEL comes on the main thread while the worker thread waits for the feed.
            server.files.put("/birdsong-podcast.xml", FEED.getBytes(StandardCharsets.UTF_8));
            // requested tells the test that the worker has reached the server. cancelled holds
            // back the server's answer until CANCEL has been delivered, so the cancel arrives
            // while the fetch is still in flight.
            CountDownLatch requested = new CountDownLatch(1);
            CountDownLatch cancelled = new CountDownLatch(1);
            server.beforeAnswer = () -> {
                requested.countDown();
                LocalServer.await(cancelled);
            };
            broadcasts.clear();
            // The job runs on its own thread because the test thread must stay free to send
            // CANCEL.
            Thread worker = new Thread(() -> AppHost.handleIntent(service, expand()));
            worker.start();
            LocalServer.await(requested);
            // CANCEL is delivered through onStartCommand on the test thread while the job is still
            // waiting for the feed.
            service.onStartCommand(action("CANCEL"), 0, 1);
            cancelled.countDown();
            // join waits ten seconds at most, and the server is closed only after it returns.
            worker.join(10000);
        }
        // Local broadcasts are delivered when the main looper idles, so this collects everything
        // the cancelled job sent.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast, carrying CANCELLED_EXPANDING, is allowed; a further
        // PLAYLIST_EXPANDED from the same job would fail here.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    /**
     * An empty playlist with the id "screen", which the EXPANDED broadcast echoes as PLAYLIST_ID.
     */
    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "screen";
        return builder.build();
    }

    /**
     * Sends LOAD with a file name and a maximum age. It expects exactly one PLAYLIST_NOT_LOADED,
     * whose STATUS extra must be the enum's name and must match the status the manager then
     * reports.
     */
    private void assertNotLoaded(String filename, long maxAge, PlaylistStatus expected) throws Exception {
        Intent notLoaded = handle(action("LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge), "PLAYLIST_NOT_LOADED");
        assertEquals(expected.name(), notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(expected, status());
    }

    /**
     * Every manager under test is given the 1802 screen's four resource arrays, so each one
     * expands the same track list.
     */
    private Intent expand() {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1591451802_7d34eda682_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1591451802_7d34eda682_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591451802_7d34eda682_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1591451802_7d34eda682_track_types);
    }

    /**
     * An explicit intent to the manager class, with the per-screen action and no data.
     */
    private Intent action(String name) {
        return new Intent(prefix + "action." + name, null, context, managerClass);
    }

    /** Runs the intent as the service's worker thread runs it and returns the first broadcast it sent. */
    private Intent handle(Intent intent, String... expectedBroadcasts) throws Exception {
        // Clearing first keeps broadcasts from setup or an earlier job out of the comparison.
        broadcasts.clear();
        AppHost.handleIntent(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Cutting off prefix + "broadcast." leaves the short name, such as PLAYLIST_SAVED, so
            // the list can be compared in order with the expected names.
            actions.add(broadcast.getAction().substring((prefix + "broadcast.").length()));
        }
        assertEquals(Arrays.asList(expectedBroadcasts), actions);
        // Every caller names at least one expected broadcast, so once the comparison has passed
        // the first one exists.
        return broadcasts.get(0);
    }

    private PlaylistStatus status() throws Exception {
        // The status method is the static one that takes a ContextWrapper and returns
        // PlaylistStatus.
        return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, service);
    }

    /** The manager's static checks of a running job, all false once it is done. */
    private boolean isBusy() throws Exception {
        // Every static boolean method taking a ContextWrapper counts as a busy check. The results
        // are ORed, so any single true makes the manager busy.
        boolean busy = false;
        for (Method method : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == boolean.class
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {ContextWrapper.class})) {
                method.setAccessible(true);
                busy |= (Boolean) method.invoke(null, service);
            }
        }
        return busy;
    }

    private void setCurrent(Playlist playlist) throws Exception {
        staticMethod(void.class, Playlist.class).invoke(null, playlist);
    }

    private Playlist current() throws Exception {
        // The getter is the static method with no parameters that returns Playlist.
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    /** Each manager names its status, playlist getter and setter its own way; they are found by type. */
    private Method staticMethod(Class<?> returns, Class<?>... parameters) {
        // The first declared method that matches is returned. Declared methods come in no set
        // order, so this relies on each wanted signature being unique in the class.
        for (Method method : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no static method " + returns + Arrays.toString(parameters) + " in " + managerClass);
    }
}
