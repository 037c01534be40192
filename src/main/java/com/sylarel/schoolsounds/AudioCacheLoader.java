/*
 * Loads the saved audio cache on the IntentService worker thread. It opens the app-private file,
 * decodes it with AudioCacheMap.readFrom and reports by a broadcast confined to this package.
 * Callers start it with FILENAME and listen for LOADED or ERROR. Both broadcasts echo the
 * filename, so a receiver can match a result to its request.
 */
package com.sylarel.schoolsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * IntentService that reads the AudioCacheMap saved by AudioCacheSaver in the app-private file
 * named by FILENAME. It broadcasts LOADED with the map in AUDIO_CACHE, or ERROR when the file is
 * missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.sylarel.schoolsounds.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.sylarel.schoolsounds.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE = "com.sylarel.schoolsounds.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.sylarel.schoolsounds.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        // An absent or empty name skips the read and goes straight to ERROR.
        if (filename != null && filename.length() > 0) {
            try {
                final DataInputStream in = new DataInputStream(
                        new BufferedInputStream(openFileInput(filename)));
                try {
                    cache = AudioCacheMap.readFrom(in);
                } finally {
                    // Closing in finally releases the file even when readFrom throws partway
                    // through.
                    in.close();
                }
            } catch (final IOException | IllegalArgumentException e) {
                // missing, truncated, or holding an unknown state name: cache stays null
            }
        }
        final Intent result = new Intent(cache != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage keeps the broadcast, which may carry the whole map, inside this app.
        result.setPackage(getPackageName());
        result.putExtra(EXTRA_FILENAME, filename);
        if (cache != null) {
            result.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(result);
    }
}
