/*
 * Reads a track's tags on the background side of MetadataTask, using only uris[0]. URIs that start
 * with "http" use the overload with a header map, here empty; anything else is passed as a local
 * path. onPostExecute hands the result, null included, to the callback.
 */
package com.selvilia.bird.sounds.appsmix;

import java.util.HashMap;

/** Reads the tags of a track that is a file or a remote file. */
public class StreamLoader extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return readTags(retriever -> {
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
