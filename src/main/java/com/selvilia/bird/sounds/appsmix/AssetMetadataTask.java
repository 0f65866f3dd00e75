/*
 * Produces a TrackInfo for one asset: doInBackground has readTags fill its retriever from the
 * asset's file descriptor, and onPostExecute hands the result to the callback given at
 * construction.
 */
package com.selvilia.bird.sounds.appsmix;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset track. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor passed in is read; any others are ignored.
        AssetFileDescriptor asset = assets[0];
        return readTags(retriever -> {
            // Try-with-resources closes the descriptor once the data source is set, including when
            // setDataSource throws.
            try (AssetFileDescriptor open = asset) {
                // The offset and length pick the asset's byte range out of the file the descriptor
                // opens.
                retriever.setDataSource(open.getFileDescriptor(), open.getStartOffset(), open.getLength());
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
