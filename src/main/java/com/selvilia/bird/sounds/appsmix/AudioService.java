package com.selvilia.bird.sounds.appsmix;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service {
    private static volatile AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** A PlaylistManager loaded a playlist: a service that holds one of the same screen takes it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.playlist != null && service.playlist.id != null
                        && service.playlist.id.equals(loaded.id)) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /** A PlaylistManager replaced this playlist by its expansion: a service holding it lets it go. */
    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.playlist == expanded) {
                    service.setPlaylist(null);
                }
            }
        });
    }
}
