/*
 * Reads the metadata of a remote file in the background. It hands TrackInfoTask a source that
 * points the retriever at the URL.
 */
package com.sylarel.schoolsounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Track info of a remote file, read from its URL.
 */
public class DownloadMetadataTask extends TrackInfoTask<String> {

    public DownloadMetadataTask(final TrackInfoTaskCompletion completion) {
        super(completion);
    }

    @Override
    protected StreamInfo doInBackground(final String... params) {
        // Only the first parameter is used, so execute needs at least one URL.
        final String url = params[0];
        return retrieve(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // The empty header map sends the request with no extra headers.
                retriever.setDataSource(url, new HashMap<String, String>());
            }
        });
    }
}
