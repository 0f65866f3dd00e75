/*
 * Drives SetRingtoneService by building it with Robolectric and calling onHandleIntent directly,
 * once each for the ringtone, notification and alarm types, with an asset item and the folder a
 * screen would send. The content resolver's shadow records each insert. Output streams registered
 * for media ids 1 to 3 capture the bytes the service writes. Results are read from the local
 * broadcasts under the service's prefix, from RingtoneManager's default for each type, and from
 * the latest toast.
 */
package com.selvilia.bird.sounds.appsmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification and alarm sound through the real SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Actions and extras share this prefix: the action ends in RINGTONE_SET or ERROR, and the
     * MESSAGE extra carries the service's text.
     */
    private static final String PREFIX = "com.selvilia.bird.sounds.appsmix.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Test
    public void theStoredCopyBecomesTheDefaultSoundOfEachType() {
        listen();
        List<ByteArrayOutputStream> copies = new ArrayList<>();
        // Each of the three types adds one insert, and the n-th insert is expected to get id n.
        // Its bytes therefore land in copies.get(n - 1), so all three streams are registered up
        // front.
        for (int id = 1; id <= 3; id++) {
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            copies.add(copy);
            shadowOf(context.getContentResolver()).registerOutputStream(
                    Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)), copy);
        }
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // Clearing for each type makes broadcasts.get(0) the result of this type's call.
            broadcasts.clear();
            set(new AudioItem("wren.wav", "Wren", "", AudioItem.Type.ASSET), type);

            // If the action is wrong, the first broadcast's MESSAGE extra becomes the assertion
            // message.
            assertEquals(broadcasts.get(0).getStringExtra(PREFIX + "MESSAGE"), PREFIX + "RINGTONE_SET", broadcasts.get(0).getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
            // The type's default must be the media URI whose id equals the current insert count,
            // that is, the row this call inserted: 1 for the ringtone, 2 for the notification and
            // 3 for the alarm.
            assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(inserts.size())), sound);
            // The last insert sets the flag column that matches the type: IS_RINGTONE, IS_ALARM,
            // or IS_NOTIFICATION for the remaining type.
            assertEquals(true, inserts.get(inserts.size() - 1).getContentValues().getAsBoolean(
                    type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                    : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                    : MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            // The copy captured for this insert's id must hold exactly 3244 bytes.
            assertEquals(3244, copies.get(inserts.size() - 1).size());
        }
        // Only the latest toast is checked, which is the alarm's, and it is built from the item's
        // title.
        assertEquals("Wren is now your alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBeCopiedGivesAnError() {
        listen();
        set(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);
        // An asset that cannot be read must give ERROR as the first broadcast and a toast that
        // starts with the failure text.
        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't set the sound"));
    }

    private void listen() {
        // Resetting before registering puts the receiver on a fresh bus, so screens and services
        // from earlier tests cannot answer.
        Isolation.reset();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** As a screen sends it: the item, the playlist's folder and the sound type. */
    private void set(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audioplayer_1591451835_464ed2693e/playlist_0")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The service is created with the intent, but onHandleIntent runs directly on the test
        // thread, so the work finishes before the checks. Idling the main looper afterwards
        // delivers the broadcasts and the toast that LocalBroadcastManager and the service posted.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
