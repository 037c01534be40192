/*
 * Counterpart of AudioCacheLoader. It receives a parcelled AudioCacheMap, writes it with writeTo
 * into an app-private file on the IntentService worker thread, and reports by a broadcast confined
 * to this package. SAVED and ERROR both echo FILENAME, so receivers can pair each result with its
 * request.
 */
package com.sylarel.schoolsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * IntentService that writes the AudioCacheMap in AUDIO_CACHE to the app-private file named by
 * FILENAME, then broadcasts SAVED, or ERROR when there is no map or name or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.sylarel.schoolsounds.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.sylarel.schoolsounds.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE = "com.sylarel.schoolsounds.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.sylarel.schoolsounds.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        boolean saved = false;
        if (cache != null && filename != null && filename.length() > 0) {
            try {
                // MODE_PRIVATE replaces any earlier contents of the file rather than appending to
                // them.
                final DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                try {
                    cache.writeTo(out);
                } finally {
                    // close() flushes the buffer, so a write error can surface here and still skip
                    // saved = true.
                    out.close();
                }
                saved = true;
            } catch (final IOException e) {
                // A failed write can leave a partial file that readFrom would reject. Deleting it
                // makes the loader report ERROR for a missing file instead.
                deleteFile(filename);
            }
        }
        final Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
