/*
 * Runs each request on the IntentService worker thread. onHandleIntent maps the ringtone type to a
 * public folder, a flag column and a message. It opens the track as an asset, a URL or a file and
 * copies it with copy. From Android 10 the copy goes through a new media store entry. Before that
 * it goes to a file, which is then inserted with its path. Success and every caught failure both
 * end in report, which sends the local broadcast and posts the toast to the main thread.
 */
package com.selvilia.bird.sounds.appsmix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to the shared
 * folder of that sound type, adds the copy to the media store and makes it the system default.
 * Tells the user with a toast and the screens with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The extras and actions share the class-name prefix, so their keys stay apart from those of
     * other components.
     */
    private static final String PREFIX = "com.selvilia.bird.sounds.appsmix.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * onHandleIntent runs off the main thread, and a Toast needs a looper thread, so report posts
     * its toast through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE. Any type other than notification or alarm
        // takes the Ringtones folder and the ringtone message, but is still passed unchanged to
        // setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the track's own file name: a uri of "sounds/robin.mp3" gives "robin.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is audio/mpeg whatever the source file is.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Exactly one of the three flags is true for the three known types, and IS_MUSIC is false,
        // so the entry is marked only as the chosen sound type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Assets open relative to the folder extra: folder "birds" and uri "robin.mp3" open
        // "birds/robin.mp3", while a null or empty folder opens the uri as it is. The try closes
        // the source on every path.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri)) {
            Uri uri;
            // From Android 10 the media store writes the copy into the shared folder itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // When the insert gives no uri nothing is written, and the null check below turns
                // that into an error.
                if (uri != null) {
                    try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                        copy(in, out);
                    }
                }
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is not checked. If the folder is still missing, the
                // FileOutputStream throws an IOException, which the catch below reports.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
                // The entry is inserted only after the copy is complete, with DATA pointing at the
                // copied file.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            if (uri == null) {
                // This resource text reaches the user as e.getMessage() in the error report.
                throw new IOException(getString(R.string.ringtone_error_media_store));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            int message = type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_set
                    : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_set : R.string.ringtone_set;
            report(BROADCAST_RINGTONE_SET, getString(message, item.title));
        } catch (IOException | RuntimeException e) {
            report(BROADCAST_ERROR, getString(R.string.ringtone_error, e.getMessage()));
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies 8192 bytes at a time until read returns -1 at end of stream. The streams are
        // closed by the caller's try, not here.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private void report(String action, final String message) {
        // The broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_MESSAGE, message));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
