/*
 * Mutable record for one cached URI. AudioCacheMap's setters write it, and its writeTo saves it
 * field for field.
 */
package com.sylarel.schoolsounds;

/**
 * State of one cached remote file: where it is stored, whether it is on disk, and its download or
 * playback state.
 */
public class CacheItem {

    /**
     * Download and playback states of a cached item.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    /**
     * True once the whole file has been written to path.
     */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /**
     * Local file path, "" until one is assigned.
     */
    public String path = "";
    /**
     * Progress exactly as passed to the setters; nothing here limits its range.
     */
    public int progress;

    /**
     * Returns a new neutral item: not downloaded, no path, state NONE.
     */
    public static CacheItem empty() {
        // A new instance on every call, so callers cannot change a shared default.
        return new CacheItem();
    }
}
