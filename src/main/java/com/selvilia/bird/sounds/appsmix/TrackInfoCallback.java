package com.selvilia.bird.sounds.appsmix;

/** Told of the tags a track's lookup read; null when the track has none that can be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
