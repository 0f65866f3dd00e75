/*
 * Each case drives the cache service, then runs the intents it started through AppHost and checks
 * the recorded broadcast actions and the items' CacheState. Setup serves two zero-filled tracks
 * from a LocalServer and registers the receiver. It makes AsyncTasks run inline and runs the work
 * that choosing the current cache file starts. Then it clears the record, so each case sees only
 * its own broadcasts. After each case the server is closed and the receiver removed.
 */
package com.selvilia.bird.sounds.appsmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Downloads, cancels, deletes, saves and loads through the real AudioCacheService, with the
 * services it starts (FileDownloader, AudioCacheLoader, AudioCacheSaver) run as Android would run
 * them (AppHost), from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The receiver strips this prefix, so the record holds short names such as "DOWNLOADED".
     */
    private static final String BROADCAST = "com.selvilia.bird.sounds.appsmix.AudioCache.broadcast.";
    private static final String ROBIN = LocalServer.BASE + "/robin.mp3";
    private static final String WREN = LocalServer.BASE + "/wren.mp3";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order, and compared as whole lists, so both the order and the count of
     * actions matter.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(BROADCAST.length());
            // Status changes are left out, so the assertions check only the other actions and
            // their order.
            if (!action.equals("STATUS_CHANGE")) {
                broadcasts.add(action);
            }
        }
    };
    private LocalServer server;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void start() throws Exception {
        Isolation.reset();
        server = new LocalServer();
        // These byte counts are what the file-length checks compare against.
        server.files.put("/robin.mp3", new byte[20000]);
        server.files.put("/wren.mp3", new byte[30000]);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "CANCELLED",
                "STATUS_CHANGE", "ERROR", "ALREADY_IN_CACHE"}) {
            filter.addAction(BROADCAST + name);
        }
        // Broadcasts sent with CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // AsyncTask bodies run at once on the calling thread instead of on a pool, so their work
        // is done by the time the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new AppHost();
        cache = host.cacheService;
        cache.setCurrentFile("audio_cache.dat");
        host.runStartedServices();
        broadcasts.clear();
    }

    @After
    public void stop() {
        server.close();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void downloadsARemoteTrackIntoTheCache() throws Exception {
        // download only queues the track: it stays QUEUED until the started FileDownloader intent
        // is run.
        assertTrue(cache.download(ROBIN));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(ROBIN).state);
        host.runStartedServices();

        // After the download the cache writes its file, which shows up as SAVED after DOWNLOADED.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts);
        assertTrue(cache.isDownloaded(ROBIN));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(ROBIN).state);
        assertEquals(20000, new File(cache.getFilePath(ROBIN)).length());
        // The static lookup finds the same path as the running service.
        assertEquals(cache.getFilePath(ROBIN), AudioCacheService.findDownloadedFile(ROBIN));

        broadcasts.clear();
        // A second request for a cached track still returns true, but it only reports
        // ALREADY_IN_CACHE once the main looper delivers it.
        assertTrue(cache.download(ROBIN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ALREADY_IN_CACHE"), broadcasts);
        // Nothing is downloaded, so the service stays out of the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aQueuedDownloadWaitsForTheOneBeforeIt() throws Exception {
        cache.download(ROBIN);
        cache.download(WREN);
        // Started intents come out in request order, so first is ROBIN's download and second is
        // WREN's. Running them one at a time shows WREN staying QUEUED while ROBIN completes.
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        host.run(first);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(ROBIN).state);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(WREN).state);
        host.run(second);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(WREN).state);
    }

    @Test
    public void aCancelledDownloadKeepsNoFile() throws Exception {
        cache.download(ROBIN);
        // Collects FileDownloader's own CANCELLED broadcasts, which are separate from the cache's
        // actions.
        List<Intent> downloaderCancels = new ArrayList<>();
        IntentFilter cancels = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
        cancels.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloaderCancels.add(intent);
            }
        }, cancels);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Built by hand instead of through AppHost, so the download runs on the service's real
        // worker thread and can be held in the middle of the request.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // The server signals that the request has arrived, then holds its answer until cancelled
        // is counted down. That makes the cancel land while the download is in progress.
        server.beforeAnswer = () -> {
            requested.countDown();
            LocalServer.await(cancelled);
        };
        // The download runs on the service's own worker thread; the cancel comes on the main
        // thread, and the service, stopped by itself, is destroyed as Android destroys it.
        downloader.startCommand(0, 1);
        // Waits until the request has reached the server before cancelling.
        LocalServer.await(requested);
        cache.cancelDownload(ROBIN);
        // Delivers the cancel intent that cancelDownload started, as the second start of the same
        // service.
        downloader.get().onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Releases the server, so the worker's blocked request returns and sees the cancel.
        cancelled.countDown();
        // The worker thread ends the cancelled download on its own time, and says so a second time.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && downloaderCancels.size() < 2; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // EXTRA_TO_PATH is where the download wrote, so the partial file must be gone from there.
        File partial = new File(download.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(ROBIN).state);
        assertFalse(partial.exists());
        assertFalse(cache.isDownloaded(ROBIN));
    }

    @Test
    public void aCancelIsNoDownloadRequest() throws Exception {
        cache.download(ROBIN);
        cache.download(WREN);
        // The cancel of the queued track reaches the downloader's queue behind both downloads.
        cache.cancelDownload(WREN);
        // The cancel is handled only after WREN has already downloaded, so WREN ends DOWNLOADED
        // and the cancel raises no ERROR.
        host.runStartedServices();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(WREN).state);
        assertFalse(broadcasts.contains("ERROR"));

        // A cancel-all with no extras stops the downloader.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // An ACTION_CANCEL with no extras names no track, and the downloader stops itself.
        downloader.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
    }

    @Test
    public void deletesACachedFileOrSaysWhyNot() throws Exception {
        cache.download(ROBIN);
        cache.download(WREN);
        host.runStartedServices();
        broadcasts.clear();
        File robin = new File(cache.getFilePath(ROBIN));
        // deleteCache returns true on the request alone; the outcome arrives later as a broadcast.
        assertTrue(cache.deleteCache(ROBIN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("DELETED"), broadcasts);
        assertFalse(robin.exists());
        assertFalse(cache.isDownloaded(ROBIN));

        // A folder with a file in it in place of the copy cannot be deleted.
        File wren = new File(cache.getFilePath(WREN));
        // Puts a non-empty folder where the copy was, so the delete fails. The && chain checks
        // that each of the three steps worked.
        assertTrue(wren.delete() && wren.mkdir() && new File(wren, "inside").createNewFile());
        broadcasts.clear();
        assertTrue(cache.deleteCache(WREN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR"), broadcasts);
        // The failed delete leaves WREN counted as downloaded.
        assertTrue(cache.isDownloaded(WREN));
    }

    @Test
    public void theCacheIsSavedToItsFileAndMergedBackWhenAsked() throws Exception {
        cache.download(ROBIN);
        host.runStartedServices();
        // The download's SAVED step has written the cache to the current file.
        assertTrue(context.getFileStreamPath("audio_cache.dat").exists());

        // Switching files starts with the other file's contents, in which ROBIN is absent.
        cache.setCurrentFile("other_cache.dat");
        host.runStartedServices();
        assertFalse(cache.hasItem(ROBIN));
        broadcasts.clear();
        // Loading the first file merges its items back in, and afterwards that file no longer
        // exists.
        cache.requestLoad("audio_cache.dat");
        host.runStartedServices();
        assertTrue(broadcasts.contains("LOADED"));
        assertTrue(cache.isDownloaded(ROBIN));
        assertFalse(context.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void aServerErrorOrAMissingFileGivesAnError() throws Exception {
        // With the file removed, the server no longer has the track, so the download must end in
        // ERROR.
        server.files.remove("/robin.mp3");
        cache.download(ROBIN);
        host.runStartedServices();
        assertTrue(broadcasts.contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(ROBIN).state);

        broadcasts.clear();
        // Switching to a file that was never written ends its load with ERROR as the last
        // broadcast.
        cache.setCurrentFile("never_saved.dat");
        host.runStartedServices();
        assertEquals("ERROR", broadcasts.get(broadcasts.size() - 1));
    }
}
