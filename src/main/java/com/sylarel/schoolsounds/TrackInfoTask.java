/*
 * Subclasses supply doInBackground, which AsyncTask requires, to produce a StreamInfo, typically
 * through retrieve with a Source that points a MediaMetadataRetriever at the sound. onPostExecute
 * then passes the result, or the shared empty instance, to the completion on the main thread. A
 * cancelled task reports nothing.
 */
package com.sylarel.schoolsounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info in the background and hands it to a completion on the main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    /**
     * Told once when a task that was not cancelled finishes.
     */
    public interface TrackInfoTaskCompletion {
        void completion(StreamInfo metadata);
    }

    /**
     * Points a retriever at the sound to read.
     */
    protected interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * May be null; results are then dropped.
     */
    private final TrackInfoTaskCompletion completion;

    protected TrackInfoTask(final TrackInfoTaskCompletion completion) {
        this.completion = completion;
    }

    /**
     * Not called for a cancelled task (AsyncTask calls onCancelled instead).
     */
    @Override
    protected void onPostExecute(final StreamInfo info) {
        if (completion != null) {
            // A null result is replaced by StreamInfo.empty(), so completions never receive null.
            completion.completion(info != null ? info : StreamInfo.empty());
        }
    }

    /**
     * Reads title, artist, album and bit rate of a source with a MediaMetadataRetriever.
     *
     * @return the info, or StreamInfo.empty() when the source cannot be read or has none of them
     */
    protected static StreamInfo retrieve(final Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A RuntimeException from setOn, such as an unreadable source, ends in the empty
            // result of the catch below.
            source.setOn(retriever);
            StringBuilder description = new StringBuilder();
            int[] keys = {
                MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM
            };
            // Joins the non-blank values in title, artist, album order with a spaced en dash:
            // title Fire Drill, no artist and album Drills give Fire Drill – Drills.
            for (int key : keys) {
                String value = retriever.extractMetadata(key);
                if (value != null && value.trim().length() > 0) {
                    if (description.length() > 0) {
                        description.append(" \u2013 ");
                    }
                    description.append(value.trim());
                }
            }
            int bitRate = 0;
            String bitRateText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitRateText != null) {
                try {
                    // The retriever reports bits per second: 128000 becomes 128, and any value
                    // under 1000 becomes 0.
                    bitRate = Integer.parseInt(bitRateText.trim()) / 1000;
                } catch (NumberFormatException e) {
                    bitRate = 0;
                }
            }
            // Nothing useful was read, so the shared instance is returned and callers can test it
            // with ==.
            if (description.length() == 0 && bitRate == 0) {
                return StreamInfo.empty();
            }
            StreamInfo info = new StreamInfo(description.toString());
            info.bitRate = bitRate;
            return info;
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            try {
                // release always runs to free the retriever; it is declared to throw IOException,
                // which is swallowed like any RuntimeException so cleanup never replaces the
                // returned value.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing more to free.
            }
        }
    }
}
