package com.mivorio.dev868107.app1064654;

/**
 * Told about every change of an AudioCacheMap entry, with the entry's state after the change.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
