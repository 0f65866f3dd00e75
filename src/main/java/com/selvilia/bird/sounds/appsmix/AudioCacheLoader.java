/*
 * Handles one request at a time on the IntentService worker thread. The file is read whole as
 * UTF-8 text and parsed with AudioCacheMap.fromJson, and only then is the map registered with
 * AudioCacheService. Whatever the outcome, one local broadcast follows.
 */
package com.selvilia.bird.sounds.appsmix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache file of the app's files folder into a map registered under its name, and reports
 * LOADED, FILE_NOT_FOUND or ERROR with the request's file name and merge flag.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The broadcast's action is this prefix plus the result word, e.g. PREFIX + "FILE_NOT_FOUND".
     */
    private static final String PREFIX = "com.selvilia.bird.sounds.appsmix.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            // Registration happens only when both the read and the parse succeed; a failure
            // registers nothing.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.fromJson(read(this, filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // A request without the merge extra is reported with false.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }

    /**
     * Also used by AudioCacheUpdater; throws FileNotFoundException when the app has no file by
     * that name.
     */
    static String read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // The loop stops when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // Decoded as UTF-8, the encoding AudioCacheSaver.write uses.
        return bytes.toString("UTF-8");
    }
}
