/*
 * Fixed switches for the caching code. Both answers are constants, so a change of policy means
 * editing the return values.
 */
package com.sylarel.schoolsounds;

/**
 * Cache settings of the app: caching is on, automatic caching of queued items is off.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * True when remote files may be downloaded into the cache.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * True when queued items start downloading without a request.
     */
    public static boolean isAutoCacheEnabled() {
        return false;
    }
}
