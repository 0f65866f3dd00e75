/*
 * Copies an HTTP resource into a file. A non-200 answer or a listed content type is refused before
 * the file is opened. Bytes come in 8 KB reads, and the listener first gets the total length.
 * After that it is asked whether to cancel each time at least its buffer size of new bytes has
 * arrived, and once more at the end. A cancel or an I/O error while copying deletes the file, and
 * the connection is disconnected on every path.
 */
package com.selvilia.bird.sounds.appsmix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener that can cancel it; a
 * cancelled or failed download leaves no partial file.
 */
public final class Downloader {

    public interface ProgressListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** @return true to cancel the download */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    public static void download(String url, File out, String acceptHeader, Collection<String> unacceptableMimeTypes,
            ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
                throw new IOException(type + ": " + url);
            }
            // getContentLengthLong gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream file = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    file.write(buffer, 0, n);
                    progress += n;
                    // For example, with a buffer size of 65536, the listener is called after every
                    // eight full 8192-byte reads.
                    if (progress - reported >= listener.getBufferSize()) {
                        reported = progress;
                        cancelled = listener.onProgress(progress);
                    }
                }
                // This last report lets the listener see the final count. When the loop already
                // cancelled, the short-circuit skips the call.
                cancelled = cancelled || listener.onProgress(progress);
            } catch (IOException e) {
                out.delete();
                throw e;
            }
            if (cancelled) {
                out.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
