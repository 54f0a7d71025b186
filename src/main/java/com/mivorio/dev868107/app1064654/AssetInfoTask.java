/*
 * Reads the tags of an asset's byte range with MediaMetadataRetriever in doInBackground and hands
 * the resulting FileMetadata to the callback in onPostExecute. A RuntimeException while reading
 * yields FileMetadata.empty() instead, and the finally block releases the retriever and closes the
 * descriptor whether or not reading succeeded.
 */
package com.mivorio.dev868107.app1064654;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. Executed with the asset's open descriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, FileMetadata> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected FileMetadata doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor afd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor can point into a
            // larger file rather than at a file of its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileMetadata.from(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return FileMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(FileMetadata info) {
        callback.onTrackInfoLoaded(info);
    }
}
