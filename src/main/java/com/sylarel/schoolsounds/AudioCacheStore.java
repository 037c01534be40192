/*
 * Contract for the cache index that AudioCacheMap implements. Setters take a URI and create the
 * entry when needed, getters return neutral values for unknown URIs, and hasItem tells the two
 * cases apart. Only status changes are reported to the listener.
 */
package com.sylarel.schoolsounds;

/**
 * Keeps a CacheItem per remote URI and reports status changes to one listener.
 */
public interface AudioCacheStore {

    /**
     * Told about each change of an item's status.
     */
    interface StatusListener {
        void onStatusChange(String fromUri, CacheItem.CacheState status);
    }

    /**
     * Returns the item for fromUri, or a neutral item when there is none.
     */
    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    /**
     * Sets the listener for status changes; null removes it.
     */
    void setStatusListener(StatusListener listener);

    void setProgress(String fromUri, int progress);

    /**
     * Sets progress and status together. In AudioCacheMap the progress is in place before the
     * status listener is called.
     */
    void setItemStatusAt(String fromUri, int progress, CacheItem.CacheState status);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemPath(String fromUri, String itemPath);

    void setItemDownloaded(String fromUri, boolean downloaded);

    /**
     * Tells whether an entry exists at all, which getItem's neutral result cannot show.
     */
    boolean hasItem(String fromUri);

    /**
     * True when the item is downloaded and has a path.
     */
    boolean isCached(String fromUri);

    CacheItem.CacheState getItemStatus(String fromUri);

    String getItemPath(String fromUri);

    /**
     * Returns the name of the cache file for fromUri.
     */
    String getItemFileName(String fromUri);

    /**
     * Returns the path of the cache file for fromUri, inside getCacheDirectory().
     */
    String createItemPath(String fromUri);
}
