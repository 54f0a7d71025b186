package com.mivorio.dev868107.app1064654;

/**
 * One record of an AudioCacheMap: the state of a track's URL in the download cache and the name
 * of its file in the cache directory.
 */
public class CacheItem {

    /**
     * The download states come from AudioCacheService; the playback states (PLAYING, STREAMING,
     * PAUSED, STOPPED) are mirrored from the player by the screens.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * Set once the file is downloaded; this is what isCached reports.
     */
    public boolean flagged;
    /**
     * File name inside the cache directory, empty while none was chosen.
     */
    public String entryName = "";
    /**
     * Written through setEntrySize. Although called a size, it holds the track's stored playback
     * position, which a reset sets back to 0.
     */
    public int size;

    /**
     * The record for a URL that has no entry: state NONE, not flagged, no file name, size 0.
     */
    public static CacheItem createDefault() {
        return new CacheItem();
    }
}
