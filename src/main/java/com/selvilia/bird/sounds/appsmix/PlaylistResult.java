package com.selvilia.bird.sounds.appsmix;

/**
 * A live stream's station status, as its server's status page (7.html) gives it: the listener
 * counts, whether the stream is up, its bitrate and the song that plays.
 */
public class PlaylistResult {
    private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the station is on the air, 0 when it is not. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public PlaylistResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one result that stands for no status. */
    public static PlaylistResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
