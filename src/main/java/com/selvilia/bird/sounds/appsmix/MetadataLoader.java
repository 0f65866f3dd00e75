package com.selvilia.bird.sounds.appsmix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station status from its server's status page, 7.html beside the stream:
 * "current listeners,status,peak,max,unique listeners,bitrate,song" in the page's body. A page
 * that can't be had is reported by its stream's uri and a code, and then as no status.
 */
public class MetadataLoader extends MetadataTask<String, PlaylistResult> {

    public interface PlaylistLoadListener {
        void onResult(PlaylistResult result);

        void onError(String message, int code);
    }

    /** The page is not a status page. */
    public static final int ERROR_NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached. */
    public static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = -3;

    private final PlaylistLoadListener listener;
    private String uri;
    private int errorCode;

    public MetadataLoader(PlaylistLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistResult doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Status pages answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        page.write(buffer, 0, n);
                    }
                }
                String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
                if (fields.length < 7) {
                    errorCode = ERROR_NOT_A_STATUS_PAGE;
                    return null;
                }
                return new PlaylistResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_A_STATUS_PAGE;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
        }
        return null;
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (result == null) {
            listener.onError(uri, errorCode);
            result = PlaylistResult.empty();
        }
        listener.onResult(result);
    }
}
