package com.mivorio.dev868107.app1064654;

/**
 * Cache options. They are fixed: caching is on, and entries left QUEUED are downloaded again when
 * a screen syncs its playlist with the cache.
 */
public final class CacheSettings {

    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
