package com.mivorio.dev868107.app1064654;

/**
 * Updates the cache record of a URL. The size is the stored playback position of the track.
 */
public interface ActiveTask {
    void setEntryState(String key, CacheItem.CacheState state);

    void setEntryFlag(String key, boolean flag);

    void setEntrySize(String key, int size);

    void setEntrySizeAndState(String key, int size, CacheItem.CacheState newState);
}
