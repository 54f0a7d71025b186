package com.mivorio.dev868107.app1064654;

/**
 * Hears the result of an AssetInfoTask or a RemoteInfoTask, on the main thread.
 */
public interface TrackInfoCallback {

    /** The file's tags; FileMetadata.empty() when nothing could be read. */
    void onTrackInfoLoaded(FileMetadata info);
}
