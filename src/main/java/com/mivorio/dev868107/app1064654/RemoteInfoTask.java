package com.mivorio.dev868107.app1064654;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file. Executed with the file's URL; the retriever reads over the
 * network, so it can take a while.
 */
public class RemoteInfoTask extends TrackInfoTask<String, FileMetadata> {

    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected FileMetadata doInBackground(String... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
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
        }
    }

    @Override
    protected void onPostExecute(FileMetadata info) {
        callback.onTrackInfoLoaded(info);
    }
}
