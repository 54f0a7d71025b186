package com.mivorio.dev868107.app1064654;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files directory into a new AudioCacheMap, registers the map
 * with AudioCacheService under the file's name and reports the result with a local broadcast.
 * <p/>
 * The broadcast carries all extras of the request, so a MERGE_AND_DELETE load is answered as one.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FILENAME");
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                // Registered before LOADED is sent, since the service picks the map up by name
                // when the broadcast arrives.
                AudioCacheService.registerCache(filename, readCacheFile(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev868107.app1064654.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Reads a cache file of the app's private files; a missing one throws FileNotFoundException.
     */
    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException {
        final InputStream inputStream = context.openFileInput(filename);
        try {
            return AudioCacheMap.read(inputStream);
        } finally {
            inputStream.close();
        }
    }
}
