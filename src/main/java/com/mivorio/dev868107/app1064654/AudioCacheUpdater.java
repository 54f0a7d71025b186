package com.mivorio.dev868107.app1064654;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the service's current one: the entry KEY
 * of AUDIO_CACHE_FILENAME gets the file name of PATH, the cached flag and state DOWNLOADED, and
 * the file is written back. SAVED or ERROR is broadcast with all extras of the request.
 * <p/>
 * It is started with startForegroundService, so every start goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 1064656;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.PATH");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                // The registered map is the live one; otherwise the file is read, and a file not
                // written yet starts an empty map.
                AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                if (cacheMap == null) {
                    try {
                        cacheMap = AudioCacheLoader.readCacheFile(this, filename);
                    } catch (FileNotFoundException e) {
                        cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                cacheMap.setEntryFileName(key, new File(path).getName());
                cacheMap.setEntryFlag(key, true);
                cacheMap.setEntryState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeCacheFile(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev868107.app1064654.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }
}
