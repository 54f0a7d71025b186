package com.mivorio.dev868107.app1064654;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's files directory
 * and reports SAVED or ERROR with a local broadcast.
 * <p/>
 * It is started with startForegroundService, so every start goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 1064655;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A low-key notification on the "audio_cache" channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes to a temporary file first and renames it, so a reader never sees half a file. Writes
     * from the saver and the updater are serialized.
     */
    static synchronized void writeCacheFile(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        final String tempFilename = filename + ".tmp";
        final OutputStream outputStream = context.openFileOutput(tempFilename, Context.MODE_PRIVATE);
        try {
            cacheMap.write(outputStream);
        } finally {
            outputStream.close();
        }
        if (!context.getFileStreamPath(tempFilename).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to rename " + tempFilename + " to " + filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                writeCacheFile(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev868107.app1064654.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }
}
