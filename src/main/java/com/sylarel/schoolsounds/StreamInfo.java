/*
 * Holds what a track-info read produced: public counters for a stream server and a bit rate, set
 * directly by the reader, plus a fixed description.
 */
package com.sylarel.schoolsounds;

/**
 * What a track-info task found out: a live stream server's state, or a file's tags and bit rate.
 */
public class StreamInfo {

    /**
     * The one shared empty result; a separate new StreamInfo("") has the same content but is not
     * == to it.
     */
    private static final StreamInfo EMPTY = new StreamInfo("");

    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitRate;

    private final String description;

    StreamInfo(final String description) {
        this.description = description == null ? "" : description;
    }

    /**
     * The shared "nothing could be read" instance; callers compare with ==.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The song of a stream or the title, artist and album of a file; never null.
     */
    public String getDescription() {
        return description;
    }
}
