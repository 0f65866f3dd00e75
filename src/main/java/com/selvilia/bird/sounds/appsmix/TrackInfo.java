package com.selvilia.bird.sounds.appsmix;

/** The tags of an audio file or asset; a tag the file lacks is null. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
