/*
 * Runs the ringtone job for an asset sound and checks both outcomes. On success, a copy in the
 * media store becomes the default ringtone, notification or alarm sound; on failure, an ERROR
 * broadcast leaves the default unset. set() builds the service, calls its job handler on the test
 * thread, drains the main looper so local broadcasts arrive, and returns the newest broadcast's
 * action without its prefix.
 */
package com.mivorio.dev230101.app216861;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String S = "com.mivorio.dev230101.app216861.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    private String set(String file, int type) {
        Intent i = new Intent(app, SetRingtoneService.class);
        // The title "Bell" is what the media store row is expected to carry.
        i.putExtra(S + "AUDIO_ITEM", new AudioItem(file, "Bell", "A bell", AudioItem.TrackType.FILE));
        i.putExtra(S + "AUDIO_FOLDER", "sounds");
        i.putExtra(S + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, i).create().get().onHandleIntent(i);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads only the newest broadcast, since the list keeps every earlier one across calls in
        // the same test.
        return got.get(got.size() - 1).getAction().substring(S.length());
    }

    @Test
    public void eachTypeDefaultsToTheCopy() throws Exception {
        // The expected bytes come from the asset itself, read by a path relative to the working
        // directory the tests run in.
        byte[] sound = Files.readAllBytes(new File("src/main/assets/sounds/bell.ogg").toPath());
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        ContentResolver resolver = app.getContentResolver();
        // The three arrays are parallel: entry n gives the type, the standard directory the copy
        // must sit under, and the media column that must be flagged.
        for (int n = 0; n < 3; n++) {
            assertEquals("RINGTONE_SET", set("bell.ogg", types[n]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[n]);
            try (Cursor row = resolver.query(uri, new String[]{MediaStore.MediaColumns.TITLE,
                    MediaStore.MediaColumns.RELATIVE_PATH, flags[n]}, null, null, null);
                 InputStream copy = resolver.openInputStream(uri)) {
                assertTrue(row.moveToFirst());
                assertEquals("Bell", row.getString(0));
                assertTrue(row.getString(1).startsWith(dirs[n]));
                assertEquals(1, row.getInt(2));
                // The copy holds the asset's bytes unchanged.
                assertArrayEquals(sound, copy.readAllBytes());
            }
        }
    }

    @Test
    public void uncopiableSoundEndsInError() {
        assertEquals("ERROR", set("missing.ogg", RingtoneManager.TYPE_ALARM));
        assertNotNull(got.get(0).getStringExtra("com.mivorio.dev230101.app216861.extra.ERROR_MESSAGE"));
        // The failed copy sets no default alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
