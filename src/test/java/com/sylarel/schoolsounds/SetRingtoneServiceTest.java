/*
 * Calls SetRingtoneService's onHandleIntent directly on the test thread to set a bundled asset as
 * the alarm sound. It then checks the system default alarm URI, the MediaStore row it points to,
 * the copied file's size and the final broadcast. A missing asset must leave no default alarm and
 * end with an ERROR broadcast.
 */
package com.sylarel.schoolsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Setting a bundled sound as a system sound, and the error broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Newest broadcast the app sent; throws if none was sent.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Builds the request from the asset name, a fixed title, no description, type "file", the
     * asset folder and the alarm type. It handles the request synchronously, without the
     * IntentService queue.
     */
    private void setAlarm(SetRingtoneService service, String assetName) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.sylarel.schoolsounds.SetRingtoneService.AUDIO_ITEM",
            new AudioItem(assetName, "School Bell", null, "file"));
        intent.putExtra("com.sylarel.schoolsounds.SetRingtoneService.AUDIO_FOLDER", "Audio246236");
        intent.putExtra("com.sylarel.schoolsounds.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        service.onHandleIntent(intent);
    }

    @Test
    public void bundledSoundBecomesTheAlarm() throws Exception {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

        setAlarm(service, "school_bell.wav");

        // The default alarm must point at a MediaStore entry the service created.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        Cursor entry = app.getContentResolver().query(alarm, new String[] {
            MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.Media.IS_ALARM
        }, null, null, null);
        assertTrue(entry.moveToFirst());
        // DATA holds the path of the copy on disk.
        File copy = new File(entry.getString(0));
        // The copy sits in the Alarms folder; RELATIVE_PATH ends in a slash.
        assertEquals(Environment.DIRECTORY_ALARMS + "/", entry.getString(1));
        // IS_ALARM is 1 for an entry flagged as an alarm sound.
        assertEquals(1, entry.getInt(2));
        entry.close();

        // Counts the asset's bytes one read at a time, so the copy's length can be compared with
        // the whole asset.
        InputStream asset = app.getAssets().open("Audio246236/school_bell.wav");
        long assetLength = 0;
        while (asset.read() != -1) {
            assetLength++;
        }
        asset.close();
        assertEquals(assetLength, copy.length());
        assertEquals("com.sylarel.schoolsounds.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
    }

    @Test
    public void missingAssetBroadcastsError() {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

        setAlarm(service, "no_such_sound.wav");

        // No default alarm was ever set, so null shows the failed request left the alarm
        // untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("com.sylarel.schoolsounds.SetRingtoneService.ERROR", lastBroadcast().getAction());
    }
}
