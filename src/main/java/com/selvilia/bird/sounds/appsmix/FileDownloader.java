/*
 * Downloads one URL per queued intent into a file, or into a directory under a name guessed from
 * the URL, on the IntentService worker thread. Progress is reported through local broadcasts
 * (downloading, progress, downloaded, error, cancelled), and each copies the request's extras.
 * Cancel intents are handled in onStartCommand on the main thread before they are queued. They set
 * volatile flags on the service and on the current progress listener, and the worker checks those
 * flags during and after the transfer. sourceUrl and timestamp hold the running request so that a
 * cancel can be matched against it.
 */
package com.selvilia.bird.sounds.appsmix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String BROADCAST_DOWNLOADING = "com.selvilia.bird.sounds.appsmix.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.selvilia.bird.sounds.appsmix.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.selvilia.bird.sounds.appsmix.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.selvilia.bird.sounds.appsmix.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.selvilia.bird.sounds.appsmix.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_CANCEL = "com.selvilia.bird.sounds.appsmix.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.selvilia.bird.sounds.appsmix.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.selvilia.bird.sounds.appsmix.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.selvilia.bird.sounds.appsmix.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.selvilia.bird.sounds.appsmix.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.selvilia.bird.sounds.appsmix.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.selvilia.bird.sounds.appsmix.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.selvilia.bird.sounds.appsmix.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.selvilia.bird.sounds.appsmix.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.selvilia.bird.sounds.appsmix.extra.ERROR_MESSAGE";
    /**
     * Set from the main thread by a cancel or by onDestroy; the worker reads it after the transfer
     * returns to choose between the cancelled and downloaded broadcasts.
     */
    private volatile boolean cancelled;
    /**
     * Written by the worker when a request starts and read by onStartCommand to decide whether a
     * cancel targets the running download.
     */
    private volatile String sourceUrl;
    private volatile long timestamp;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download, so a cancel reaches only the transfer currently running.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A transfer still running on the worker thread stops at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                // 0 means the cancel carries no timestamp, and the check below then always passes.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // Cancel requests older than the current download are ignored
                boolean timestampOk = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // A null URI cancels whatever is running. An empty URI matches nothing. Otherwise
                // the URI must equal the running one with a passing timestamp: with a running
                // timestamp of 100, a cancel stamped 90 is ignored, and one stamped 100 or 0 is
                // accepted.
                if (from == null || (from.length() > 0 && from.equals(sourceUrl) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The cancelled broadcast carries the cancel intent's extras, not the download
                    // request's.
                    broadcastCancelled(sourceUrl, intent);
                    stopSelf();
                }
            }
        }

        // The superclass queues every intent for onHandleIntent, cancels included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued after it, it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is missing.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUrl == null || toPath == null) {
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(sourceUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel overrides success, so a file that finished while the flag was set is still
        // reported as cancelled.
        if (cancelled) {
            broadcastCancelled(sourceUrl, intent);
            return;
        }

        // null here means downloadFile caught an IOException and has already broadcast the error.
        if (file != null) {
            broadcastDownloaded(sourceUrl, file.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(final String sourceUrl, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent requestIntent) {
        if (sourceUrl == null || toPath == null) {
            return null;
        }
        File out = new File(toPath);
        // For a directory target the name comes from the URL, so ".../calls/robin.mp3" saved into
        // /sounds becomes /sounds/robin.mp3.
        if (out.isDirectory()) {
            final String filename = URLUtil.guessFileName(sourceUrl, null, null);
            if (filename == null) {
                // This exception is not caught here and propagates out of onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            out = new File(out, filename);
        }
        // An existing file is reported as downloaded without any network access.
        if (!overwrite && out.exists()) {
            return out;
        }
        // The Wi-Fi lock keeps the radio on while the transfer runs.
        WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so one release frees the lock however many acquires were
                // made.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            broadcastDownloading(sourceUrl, out.getAbsolutePath(), requestIntent);
            // The listener gets its own copy of the request intent for its progress broadcasts;
            // the transfer runs synchronously on the worker thread.
            progressListener = new DownloadProgressListener(sourceUrl, new Intent(requestIntent));
            Downloader.download(sourceUrl, out, acceptHeader, unacceptableMimeTypes, progressListener);
            return out;
        } catch (final IOException e) {
            e.printStackTrace();
            broadcastError(sourceUrl, e.getMessage(), requestIntent);
        } finally {
            // Checking isHeld also covers the case where acquire threw and the lock was never
            // taken.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    /**
     * The request's extras are copied first, then the source and destination are written over
     * them, so the broadcast reports the resolved file path and not a directory.
     */
    private void broadcastDownloading(final String fromPath, final String toPath, final Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromPath);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String fromPath, final String toPath, final Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromPath);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The message comes from the caught exception or a string resource and may be null.
     */
    private void broadcastError(final String fromPath, final String errorMessage, final Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromPath);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(final String fromPath, final Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // A cancel-all may come with no extras at all.
            intent.putExtras(requestIntent);
        }
        // This is the running download's URL, which is null if no request has started yet.
        intent.putExtra(EXTRA_FROM_URI, fromPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Bridges Downloader callbacks to progress broadcasts and carries the cancel flag back to the
     * transfer.
     */
    final class DownloadProgressListener implements Downloader.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size but never below 2 MiB: 100 MB gives 5 MB, while
            // 10 MB gives 0.5 MB, so 2 MiB is used. Before the total is set it is 0, giving 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // Once cancelled, no further progress broadcasts are sent.
            if (!cancelled) {
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                // This is 0 if setTotalBytes was never called.
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            // The returned flag tells the transfer on each callback whether to stop.
            return cancelled;
        }
    }
}
