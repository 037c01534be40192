/*
 * Handles one request at a time on the IntentService worker. onHandleIntent reads the item, folder
 * and sound type from the intent, opens the sound from the assets or over HTTP, and builds its
 * MediaStore columns with describe. It then hands stream and columns to the MediaStore writer on
 * Android 10 and later, or to the folder writer before that. Both writers end in copy, which
 * closes the output, while onHandleIntent closes the input. Whatever fails, one broadcast limited
 * to this package always goes out, so a receiver hears back once per request.
 */
package com.sylarel.schoolsounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the public folder of
 * that type, registers it with MediaStore and makes it the default. Broadcasts RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The test reads EXTRA_AUDIO_ITEM by its literal text, so renaming these strings breaks
     * callers that spell them out.
     */
    static final String EXTRA_AUDIO_ITEM = "com.sylarel.schoolsounds.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.sylarel.schoolsounds.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.sylarel.schoolsounds.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.sylarel.schoolsounds.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.sylarel.schoolsounds.SetRingtoneService.ERROR";

    /**
     * Used for both the connect and the read timeout, so a stalled download gives up after 15 s at
     * either stage.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays ERROR unless every step through setting the default succeeds; a missing item in
        // the intent surfaces as a RuntimeException and ends here too.
        String action = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Defaults to the ringtone type when the caller sends none.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            // The last path segment becomes the file and display name, for example
            // school_bell.wav; a URI without one fails before anything is opened or written.
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                throw new IOException("No file name in " + item.uri);
            }
            ContentValues values = describe(item, name, type);
            Uri uri;
            InputStream in = open(item, folder);
            // The finally closes the input even when saving throws.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    uri = saveThroughMediaStore(in, name, values, directoryOf(type));
                } else {
                    uri = saveToFolder(in, name, values, directoryOf(type));
                }
            } finally {
                in.close();
            }
            // Reached only with an entry that was written completely; any RuntimeException from
            // here still yields the ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        Intent result = new Intent(action);
        // A receiver's intent filter must list the default category to match, and setPackage keeps
        // the result inside this app.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /**
     * Opens a bundled item from the assets, under folder when one is given, or a remote item from
     * its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // With folder sounds and uri bell.wav the asset path is sounds/bell.wav; a null or empty
        // folder reads bell.wav from the asset root.
        if (item.isLocal()) {
            String assetPath = item.uri;
            if (folder != null && folder.length() > 0) {
                assetPath = folder + "/" + assetPath;
            }
            return getAssets().open(assetPath);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // getResponseCode sends the request; any code other than 200, such as 206 or 404, drops
        // the connection and becomes an IOException.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        // The caller closes this stream.
        return connection.getInputStream();
    }

    /**
     * The MediaStore columns of an audio entry flagged as the sound type.
     */
    private static ContentValues describe(AudioItem item, String name, int type) {
        // lastIndexOf gives -1 when there is no dot, so the whole name becomes the extension;
        // Bell.MP3 gives mp3.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // At most one of the three flags is true; a type outside the three sets none of them,
        // while directoryOf still files it under Ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return values;
    }

    /**
     * Android 10 and later refuse file paths from apps: MediaStore creates the file in the public
     * folder and the sound is written through it.
     *
     * @return the new MediaStore entry
     */
    private Uri saveThroughMediaStore(InputStream in, String name, ContentValues values, String directory)
            throws IOException {
        // values is the map from describe and is changed in place; DISPLAY_NAME and RELATIVE_PATH
        // decide where MediaStore creates the file, for example Alarms/school_bell.wav.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        ContentResolver resolver = getContentResolver();
        // insert creates the entry before any byte is written, so every later failure must remove
        // it.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("Cannot write " + uri);
            }
            copy(in, out);
        } catch (IOException | RuntimeException e) {
            // Removes the empty or half-written entry so a failed attempt leaves nothing behind,
            // then rethrows to onHandleIntent.
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /**
     * Before Android 10: copies the sound into the public folder and registers it by its path.
     *
     * @return the new MediaStore entry
     */
    private Uri saveToFolder(InputStream in, String name, ContentValues values, String directory)
            throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs runs only when the folder is missing; an existing folder is used as it is.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        // An existing file of the same name is overwritten.
        File file = new File(folder, name);
        try {
            copy(in, new FileOutputStream(file));
        } catch (IOException e) {
            // Deletes the partial copy before rethrowing.
            file.delete();
            throw e;
        }
        // Registering comes after the copy, so MediaStore sees a complete file at that path.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri = getContentResolver().insert(
            MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + file);
        }
        return uri;
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads until read returns -1 and writes only the count actually read, so a short last
            // chunk is not padded.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closes out even when a read or write throws; in stays open for the caller.
            out.close();
        }
    }

    /**
     * Notification and alarm each have their own public folder; every other value, ringtone
     * included, maps to Ringtones.
     */
    private static String directoryOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
