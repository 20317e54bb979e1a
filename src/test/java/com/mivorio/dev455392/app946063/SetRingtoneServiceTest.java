/*
 * Exercises SetRingtoneService under Robolectric: a test starts the service with an item, a folder
 * and a ringtone type, waits for its single local broadcast, and then inspects the default sound
 * and the MediaStore row that sound points at. setUp registers one receiver that collects every
 * success and error broadcast into received. set() depends on that list growing by exactly one for
 * each start.
 */
package com.mivorio.dev455392.app946063;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; each key is P plus a suffix such as
     * "ERROR".
     */
    private static final String P = "com.mivorio.dev455392.app946063.SetRingtoneService.";
    private static final String FOLDER = "Audio505245/playlist_0";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the per-process manager, so the service's broadcasts reach this receiver
        // only if it sends through the same instance.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Starts the service as the screens do and waits for its broadcast. */
    private Intent set(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // The count before the start, so only the broadcast caused by this call is returned even
        // when earlier calls in the same test added to received.
        int before = received.size();
        // A new service instance for each call; LocalBroadcastManager hands sendBroadcast to
        // receivers through a main-thread handler, so the loop below idles the looper on every
        // pass.
        Robolectric.buildService(SetRingtoneService.class).create().withIntent(intent).startCommand(0, 1);
        // At most 500 passes of a 10 ms sleep and an idle, about five seconds, ending at the first
        // new broadcast.
        for (int i = 0; i < 500 && received.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one: none means the wait timed out, and two means the service reported twice for
        // one start.
        assertEquals(before + 1, received.size());
        return received.get(before);
    }

    @Test
    public void anAssetBecomesTheDefaultNotificationAndAlarmSound() throws Exception {
        byte[] asset = read(app.getAssets().open(FOLDER + "/track_one.wav"));
        AudioItem item = new AudioItem("track_one.wav", "Track one", "", AudioItem.TrackType.ASSET);
        int[] types = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 2; i++) {
            Intent done = set(item, types[i]);
            // The REASON extra is the assertion message, so a failure shows the service's own
            // error text.
            assertEquals(done.getStringExtra(P + "REASON"), P + "RINGTONE_SET", done.getAction());

            // Pass 0 sets the notification default and pass 1 the alarm default, each read back by
            // its own type.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The default sound's content equals the asset byte for byte.
            assertArrayEquals(asset, read(app.getContentResolver().openInputStream(sound)));
            try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                // A trailing slash is stripped before comparing, so for example "Alarms/" matches
                // Environment.DIRECTORY_ALARMS.
                assertEquals(folders[i], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).replaceAll("/$", ""));
                assertEquals("track_one.wav", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
                // Only the flag column for this pass's type is checked: IS_NOTIFICATION, then
                // IS_ALARM.
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flags[i])));
            }
        }
    }

    @Test
    public void aMissingSourceGivesErrorAndLeavesTheDefault() throws Exception {
        // A FILE item whose path does not exist.
        AudioItem item = new AudioItem("/sdcard/gone.wav", "Gone", "", AudioItem.TrackType.FILE);
        Intent error = set(item, RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", error.getAction());
        assertTrue(error.getStringExtra(P + "REASON").contains("gone.wav"));
        // Nothing set a default ringtone beforehand, so null shows the failed run left it unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until -1 and copies only the n bytes that each read filled.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Closes the stream it was given, so each caller passes in a fresh one.
        in.close();
        return out.toByteArray();
    }
}
