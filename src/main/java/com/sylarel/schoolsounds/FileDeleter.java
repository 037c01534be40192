/*
 * Deletes files on an AsyncTask worker thread, then passes one combined result to the callback on
 * the main thread.
 */
package com.sylarel.schoolsounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports the outcome on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives true when every given file was deleted.
     */
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Starts false for an empty call, so deleting nothing never reports success.
        boolean deleted = paths.length > 0;
        for (final String path : paths) {
            // A null path or a failed delete turns the result false, and the remaining paths are
            // still attempted, because &= evaluates its right side every time.
            deleted &= path != null && new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onResult(deleted);
    }
}
