/*
 * Feeds a bundled asset's byte range to the retrieve helper inherited from TrackInfoTask through a
 * Source callback. The descriptor is then closed whether or not retrieval succeeded.
 */
package com.sylarel.schoolsounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Track info of a bundled file, read from its asset file descriptor, which the task closes.
 */
public class FileMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public FileMetadataTask(final TrackInfoTaskCompletion completion) {
        super(completion);
    }

    @Override
    protected StreamInfo doInBackground(final AssetFileDescriptor... params) {
        // Only the first descriptor is used; with none, the call throws before the try, so nothing
        // is closed.
        final AssetFileDescriptor file = params[0];
        try {
            return retrieve(new Source() {
                @Override
                public void setOn(MediaMetadataRetriever retriever) {
                    // The offset and length are needed because the descriptor can cover a larger
                    // file that holds the asset.
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            });
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                // Already read; a failed close does not spoil the result.
            }
        }
    }
}
