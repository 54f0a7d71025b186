/*
 * Keeps an in-memory map of downloaded audio entries for one cache file at a time, and coordinates
 * the helper services that download files and load, save and update cache files. Requests come in
 * as start intents to onStartCommand or as direct calls through the binder. Downloads go to
 * FileDownloader, cache files go to AudioCacheLoader and AudioCacheSaver, and writes into a cache
 * file other than the current one go to AudioCacheUpdater. Each helper reports back by local
 * broadcast to one of four inner receivers registered in onCreate; these update the current map,
 * the pending URL set and the active download count, then re-broadcast the results to the app. The
 * static cacheMaps registry holds maps by filename across service instances, and comparing
 * lastChangeTime with lastSaveTime decides whether a save is needed.
 */
package com.mivorio.dev868107.app1064654;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements ActiveTask through the four setEntry methods near the end, which forward to the
 * current map and do nothing when there is none.
 */
public class AudioCacheService extends Service implements ActiveTask {

    /**
     * Returns the same 1024 that this class passes as the first constructor argument to each
     * AudioCacheMap it creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Assigned in onCreate. Every broadcast sent to and received from the helper services goes
     * through this manager, so none of them leaves the app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Downloads that raised the count in startForegroundNotification and have not yet ended. The
     * DOWNLOADED, CANCELLED and ERROR handlers lower it and clamp it at zero; reaching zero
     * triggers a save if needed and removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight, kept as null rather than as an empty set when none are left.
     * downloadWithOptions returns early for a URL already in it, so a repeated request does not
     * start a second download.
     */
    private Set<String> pendingUrls;
    /**
     * Cache file the loader is working on, or empty. startLoader drops a request for this same
     * name, and the CANCELLED, FILE_NOT_FOUND and ERROR loader handlers act only on results whose
     * name matches it.
     */
    private String loadingFilename;
    /**
     * Cache file the saver is writing, or empty. startSaver refuses a second save of the same name
     * until a SAVED, CANCELLED or ERROR result for it clears this field.
     */
    private String savingFilename;
    /**
     * Cache file the current map belongs to; empty until setCurrentFile first runs. SAVE_CACHE and
     * LOAD_CACHE fall back to it when they get no name, and download intents carry it so their
     * results can be matched back to a file.
     */
    private String currentFile = "";
    /**
     * File whose load waits for the running save; each of the three saver result handlers starts
     * it through startLoader and then clears it.
     */
    private String nextFile = "";
    /**
     * Set when a SAVED result for savingFilename arrives.
     */
    private long lastSaveTime;
    /**
     * Set on every entry status change and on every completed load. hasChangedSinceSave compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Maps keyed by cache filename. registerCache creates it lazily as a ConcurrentHashMap. Being
     * static, it outlives any one service instance, which is why onDestroy detaches the listeners
     * of each map in it. getCache and registerCache are public, so other classes reach it too.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private StatusListener statusListener;

    /**
     * Turns a map's delete callback into a DELETED broadcast, or into an ERROR broadcast whose
     * localized message names the path. switchCache and the merge-and-delete load reattach it to
     * whichever map becomes current.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map that every entry query and update acts on. It is replaced by switchCache and by
     * merge-and-delete loads, and it is set to null in onDestroy, after which the public getters
     * return their empty defaults.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(1024, mapListener);
    /**
     * Stamps lastChangeTime so that the next saveIfChanged writes the cache. It then broadcasts
     * STATUS_CHANGE with the key and the state's enum name, and finally passes the change on to
     * statusListener if one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent result = new Intent();
            result.setAction("com.mivorio.dev868107.app1064654.AudioCache.broadcast.STATUS_CHANGE");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.mivorio.dev868107.app1064654.extra.STATUS", status.name());
            result.putExtra("com.mivorio.dev868107.app1064654.extra.FILE", key);
            localBroadcastManager.sendBroadcast(result);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Android creates services itself through this public no-argument constructor.
     */
    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new LocalBinder built around this instance, which bound clients use
        // to call the public methods below.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Gives AudioCacheMap the app-private audio_cache directory under getFilesDir as its
        // static root. This runs before any download is queued, since downloadWithOptions builds
        // paths from getCachePath.
        AudioCacheMap.setCacheRoot(new File(getFilesDir(), "audio_cache").getAbsolutePath());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The low-importance channel, with
        // no lights, vibration, badge or lock-screen content, keeps the progress notification
        // quiet; on earlier versions NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has already built a map, so a new one is made here only if that
        // map was cleared or equals AudioCacheMap.EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(1024, mapListener);
        }
        // Only once this listener is attached do entry changes produce STATUS_CHANGE broadcasts
        // and move lastChangeTime.
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is created and registered at most once per instance; the null checks pair
        // with onDestroy, which unregisters each receiver and sets it back to null.
        if (fileDownloaderReceiver == null) {
            // Covers DOWNLOADING and PROGRESS plus the DOWNLOADED, CANCELLED and ERROR outcomes
            // that close a download.
            IntentFilter filter = new IntentFilter("com.mivorio.dev868107.app1064654.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev868107.app1064654.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev868107.app1064654.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev868107.app1064654.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev868107.app1064654.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev868107.app1064654.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev868107.app1064654.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev868107.app1064654.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts the saving name as empty, which means no save is running.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev868107.app1064654.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev868107.app1064654.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev868107.app1064654.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev868107.app1064654.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts the loading name as empty, which means no load is running.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which records a finished download into a cache file
            // that was not current when the result arrived.
            IntentFilter filter = new IntentFilter("com.mivorio.dev868107.app1064654.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev868107.app1064654.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev868107.app1064654.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START only brings the service up, and SET_ITEM is
        // accepted but ignored.
        final String currentAction = intent.getAction();
        if (currentAction.equals("com.mivorio.dev868107.app1064654.AudioCache.action.START")) {
            // Nothing to do
        } else if (currentAction.equals("com.mivorio.dev868107.app1064654.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if both are empty, startSaver
            // drops the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED the save runs only when lastChangeTime is later than
            // lastSaveTime. For example, a change at 5000 ms after a save at 4000 ms leads to a
            // save, but a change at 5000 ms followed by a save at 6000 ms does not.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev868107.app1064654.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (currentAction.equals("com.mivorio.dev868107.app1064654.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                // No name given, so load the current file
                filename = currentFile;
            }
            // startLoader ignores an empty name and a name that is already loading.
            startLoader(filename);
        } else if (currentAction.equals("com.mivorio.dev868107.app1064654.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (currentAction.equals("com.mivorio.dev868107.app1064654.AudioCache.action.DOWNLOAD")) {
            // Missing extras arrive as null or false; downloadWithOptions returns false for a null
            // or empty URI.
            downloadWithOptions(intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI"),
                                intent.getBooleanExtra("com.mivorio.dev868107.app1064654.extra.OVERWRITE", false),
                                intent.getBooleanExtra("com.mivorio.dev868107.app1064654.extra.AUTOPLAY", false),
                                intent.<PendingIntent>getParcelableExtra("com.mivorio.dev868107.app1064654.extra.AUTOPLAY_INTENT"));
        } else if (currentAction.equals("com.mivorio.dev868107.app1064654.AudioCache.action.DELETE")) {
            // The boolean result is not needed here; the outcome reaches listeners as a DELETED or
            // ERROR broadcast.
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed just to deliver these commands again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no helper result arrives during teardown. The busy
        // names are cleared along with their receivers. Because the saver receiver is gone, the
        // SAVED result of the saveIfChanged call below is not handled by this instance.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save any pending changes
        saveIfChanged();
        // The maps stay reachable through the static cacheMaps registry after the service is
        // destroyed, so their listeners are dropped to stop callbacks into this instance.
        if (cacheMaps != null) {
            // Each registered map loses its listeners, so later changes to it fire no callbacks
            // into this instance.
            for (AudioCacheMap cacheMap : cacheMaps.values()) {
                cacheMap.statusListener = null;
                cacheMap.deleteListener = null;
            }
        }
        // The current map is detached on its own as well, in case it was never registered under a
        // name.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // After this, the getters return their empty defaults and the download, cancel and delete
        // requests do nothing.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Private methods

    final void startLoader(final String filename) {
        // Starts AudioCacheLoader unless the name is empty or equals loadingFilename, so a second
        // request for the file already loading is dropped and waits on the same result. The loader
        // is started with plain startService, while the saver and updater are started as
        // foreground services.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.mivorio.dev868107.app1064654.extra.FILENAME", filename);
            loadingFilename = filename;
            this.startService(serviceIntent);
            // A file waiting in nextFile is cleared once its load starts here, so the saver
            // handlers do not start it a second time.
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * Saves the current map under the given name; every check is done in startSaver.
     */
    private void saveCache(final String filename) {
        startSaver(filename, currentCache);
    }

    private void startSaver(final String filename, AudioCacheMap cacheMap) {
        // Does nothing for an empty or null name, a null map, or a name whose save is already
        // running. Repeated SAVE_CACHE requests therefore collapse into one until the saver
        // reports back.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so getCache(filename)
            // returns this map for the whole save.
            registerCache(filename, cacheMap);
            serviceIntent.putExtra("com.mivorio.dev868107.app1064654.extra.FILENAME", filename);
            savingFilename = filename;
            // On Android O and later, a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * If the file has no registered map yet, a fresh empty one (with merge, the current map) is
     * registered and used at once while the disk copy loads in the background. LOADED later merges
     * the two.
     */
    private void switchCache(String filename, boolean merge) {
        final AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            // Without merge, the previous entries are left behind and a new empty map is used.
            // With merge, the existing map object is kept and registered under the new name, so
            // its entries carry over.
            if (!merge || currentCache == null)
                currentCache = new AudioCacheMap(1024, mapListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            // When LOADED arrives for this file, switchCache runs again with merge; if getCache
            // then returns a map other than the current one, the current entries are merged into
            // it.
            startLoader(filename);
        } else {
            // Both listeners are reattached because onDestroy of an earlier instance may have
            // cleared them on this registered map.
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = cacheStatusListener;
            // The registered map absorbs the current map's entries and then becomes current. The
            // identity check skips merging a map into itself.
            if (merge && (currentCache != null) && (cacheMap != currentCache)) {
                cacheMap.merge(currentCache);
            }
            currentCache = cacheMap;
        }
        // currentFile changes in both branches, including when only a background load has been
        // started.
        currentFile = filename;
    }

    /**
     * Creates the set on first use. ArraySet ignores a key that is already present, so adding the
     * same URL twice leaves one entry.
     */
    private void addPending(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    /**
     * The test is strict: a change stamped in the same millisecond as the SAVED reply counts as
     * already saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused, so each PROGRESS update changes only the text and the progress
     * bar of the same builder, and setOnlyAlertOnce stops those updates from alerting again. The
     * audio_cache channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Called once per queued download. Calling startForeground again with the same notification id
     * replaces the notification shown, so all concurrent downloads share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the current map under currentFile and starts a save of it. setCurrentFile calls
     * this before switching files, so the outgoing file's entries are written and stay reachable
     * through getCache.
     */
    private void saveAndReload() {
        registerCache(currentFile, currentCache);
        saveCache(currentFile);
    }

    /**
     * Writes the current map to currentFile only when it has changed since the last confirmed
     * save. startSaver still drops the request if currentFile is empty or that file is already
     * being saved.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFile, currentCache);
        }
    }

    // Static cache methods

    public static void registerCache(final String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, and when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Writes notfound_ plus the filename as true in the AudioCacheService preferences.
     * mergeAndDelete checks this flag and skips the file from then on. apply returns at once and
     * writes to disk in the background.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putBoolean("notfound_" + filename, true);
                    preferencesEditor.apply();
                }
            }
        }
    }

    /**
     * Reads the same key as markNotFound; false for a null or empty name and for a name never
     * marked. Nothing in this class clears the mark once it is set.
     */
    private static boolean isMarkedNotFound(final Context context, final String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    // Public methods

    public final String getCachePath() {
        if (currentCache != null) {
            return currentCache.getCachePath();
        }
        return "";
    }

    /**
     * newFilename must not be null, since length() is called on it; an empty name is ignored. With
     * no current map, the call skips the equality and save steps and goes straight to switchCache
     * without merge.
     */
    public final void setCurrentFile(String newFilename) {
        if (newFilename.length() > 0) {
            if (currentCache != null) {
                if (newFilename.equals(currentFile)) {
                    // Already set
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    // No current file yet, so merge the current entries into the new cache
                    switchCache(newFilename, true);
                    return;
                }
                // Switching between two named files: the outgoing map is registered and saved
                // first, then switchCache without merge installs either the map registered for the
                // new name or a fresh one.
                saveAndReload();
            }
            switchCache(newFilename, false);
        }
    }

    /**
     * Asks the loader to read mergeFilename with MERGE_AND_DELETE set. The LOADED handler then
     * merges its map with the current one, deletes the file and marks it not found. The request is
     * skipped for an empty name, a name already marked not found, and the current file; a null
     * name throws.
     */
    public final void mergeAndDelete(String mergeFilename) {
        if (mergeFilename.length() > 0 && !isMarkedNotFound(this, mergeFilename) && !mergeFilename.equals(currentFile)) {
            // Load the cache only to merge it into the current one
            final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.mivorio.dev868107.app1064654.extra.FILENAME", mergeFilename);
            serviceIntent.putExtra("com.mivorio.dev868107.app1064654.extra.MERGE_AND_DELETE", true);
            this.startService(serviceIntent);
        }
    }

    /**
     * Like the four queries below, this delegates to the current map and returns an empty or
     * default value when there is none.
     */
    public final String getEntryName(String key) {
        if (currentCache != null) {
            return currentCache.getEntryName(key);
        } else {
            return "";
        }
    }

    public final String getEntryFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getEntryFilePath(key);
        } else {
            return "";
        }
    }

    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        } else {
            // Safe default
            return false;
        }
    }

    public final boolean hasEntry(String key) {
        if (currentCache != null) {
            return currentCache.hasEntry(key);
        } else {
            return false;
        }
    }

    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        } else {
            // Safe default
            return CacheItem.createDefault();
        }
    }

    /**
     * Plain download with no overwrite and no autoplay. Returns true if the file is already
     * cached, already pending or newly queued.
     */
    public final boolean downloadFile(String fromUri) {
        return downloadWithOptions(fromUri, false, false, null);
    }

    /**
     * Only entries in the QUEUED or DOWNLOADING state get a CANCEL intent. The downloader's
     * CANCELLED broadcast then sets the state and releases the pending slot. The cache filename
     * extra lets that reply be matched to this file.
     */
    public final void cancelDownload(final String fromUri) {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            final CacheItem.CacheState cacheState = currentCache.getEntryState(fromUri);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                // Queued or downloading - cancel the operation in progress
                final Intent intent = new Intent("com.mivorio.dev868107.app1064654.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev868107.app1064654.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev868107.app1064654.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when caching is enabled and the entry is cached, even though the delete itself
     * finishes later in FileDeleteTask; returns false otherwise. If the file is already gone, the
     * entry is reset at once with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (CacheSettings.isCacheEnabled()) {
                boolean isCached = currentCache.isCached(fromUri);
                if (isCached) {
                    final String filepath = currentCache.getEntryFilePath(fromUri);
                    if (filepath != null && filepath.length() > 0) {
                        final File file = new File(filepath);
                        if (file.exists()) {
                            // On success the entry is unflagged and set to READY before DELETED is
                            // broadcast, so listeners that query the entry on that broadcast
                            // already see the reset state.
                            final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        currentCache.setEntryFlag(fromUri, false);
                                        currentCache.setEntryState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, filepath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filepath));
                                    }
                                }
                            });
                            deleteTask.execute(filepath);
                        } else {
                            currentCache.setEntryFlag(fromUri, false);
                            currentCache.setEntryState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * ActiveTask updates, like the three below; they are dropped when there is no current map, so
     * updates arriving after onDestroy are lost.
     */
    @Override
    public final void setEntryState(final String key, final CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setEntryState(key, state);
        }
    }

    @Override
    public final void setEntryFlag(final String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setEntryFlag(key, flag);
        }
    }

    @Override
    public final void setEntrySize(final String key, final int size) {
        if (currentCache != null) {
            currentCache.setEntrySize(key, size);
        }
    }

    @Override
    public final void setEntrySizeAndState(final String key, final int size, final CacheItem.CacheState newState) {
        if (currentCache != null) {
            currentCache.setEntrySizeAndState(key, size, newState);
        }
    }

    /**
     * Returns false for a null key and when the set is null because nothing is pending.
     */
    final boolean isPending(final String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    // Broadcast methods

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent result = new Intent();
        result.setAction("com.mivorio.dev868107.app1064654.AudioCache.broadcast.ALREADY_IN_CACHE");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI", fromUri);
        result.putExtra("com.mivorio.dev868107.app1064654.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent result = new Intent();
        result.setAction("com.mivorio.dev868107.app1064654.AudioCache.broadcast.DOWNLOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI", fromUri);
        result.putExtra("com.mivorio.dev868107.app1064654.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent result = new Intent();
        result.setAction("com.mivorio.dev868107.app1064654.AudioCache.broadcast.DELETED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI", fromUri);
        result.putExtra("com.mivorio.dev868107.app1064654.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Sent both after a plain load of the current file and after a successful merge-and-delete
     * load.
     */
    final void broadcastLoaded(final String filename) {
        final Intent result = new Intent();
        result.setAction("com.mivorio.dev868107.app1064654.AudioCache.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev868107.app1064654.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage but sends an empty FILE and no message.
     * It is used for loader, saver and downloader failures that come without text.
     */
    final void broadcastError() {
        final Intent result = new Intent();
        result.setAction("com.mivorio.dev868107.app1064654.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev868107.app1064654.extra.FILE", "");
        localBroadcastManager.sendBroadcast(result);
    }

    final void broadcastErrorMessage(final String key, final String errorMessage) {
        final Intent result = new Intent();
        result.setAction("com.mivorio.dev868107.app1064654.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev868107.app1064654.extra.ERROR_MESSAGE", errorMessage);
        result.putExtra("com.mivorio.dev868107.app1064654.extra.FILE", key);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Used for both cancelled loads and cancelled saves; the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(final String filename) {
        final Intent result = new Intent();
        result.setAction("com.mivorio.dev868107.app1064654.AudioCache.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev868107.app1064654.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Returns true if the URI is already pending (no new request is made), already cached with its
     * file present (state READY and an ALREADY_IN_CACHE broadcast), or newly queued. Returns false
     * for a null or empty URI, when there is no current map, or when caching is disabled.
     * overwrite skips only the cached check.
     */
    public final boolean downloadWithOptions(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        } else {
            if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
                if (!overwrite) {
                    boolean isCached = currentCache.isCached(fromUri);
                    if (isCached) {
                        final String filepath = currentCache.getEntryFilePath(fromUri);
                        final File file = new File(filepath);
                        // A cached entry whose file has disappeared falls through and is
                        // downloaded again.
                        if (file.exists()) {
                            currentCache.setEntryState(fromUri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(fromUri, filepath);
                            return true;
                        }
                    }
                }
                // The state becomes QUEUED before the intent is sent, so listeners see QUEUED
                // before the downloader's DOWNLOADING.
                if (CacheSettings.isCacheEnabled()) {
                    // Queue the download
                    currentCache.setEntryState(fromUri, CacheItem.CacheState.QUEUED);
                    // Creates the cache directory, and any missing parent directories, before the
                    // downloader writes into it.
                    final File directory = new File(currentCache.getCachePath());
                    directory.mkdirs();
                    // The entry's file name is chosen and stored first, so getEntryFilePath on the
                    // next lines returns the path the downloader will write to.
                    final String tempFile = currentCache.createEntryFileName(fromUri);
                    currentCache.setEntryFileName(fromUri, tempFile);
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev868107.app1064654.extra.TO_PATH", currentCache.getEntryFilePath(fromUri));
                    intent.putExtra("com.mivorio.dev868107.app1064654.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev868107.app1064654.extra.AUTOPLAY", autoplay);
                    // The receiver compares this with currentFile to tell whether a result belongs
                    // to the current file or to one switched away from in the meantime.
                    intent.putExtra("com.mivorio.dev868107.app1064654.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.mivorio.dev868107.app1064654.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev868107.app1064654.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.mivorio.dev868107.app1064654.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev868107.app1064654.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    // Add to the foreground notification
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // The downloader is started with plain startService while this service holds
                    // foreground status for the whole download.
                    startService(intent);
                    // Mark as pending
                    addPending(fromUri);
                    // Every queued download raises activeDownloads once, and its DOWNLOADED,
                    // CANCELLED or ERROR result lowers it again.
                    return true;
                }
            }
        }
        return false;
    }

    // Listeners

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String currentAction = intent.getAction();
            final String updateFilename = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while currentFile is a.cache, then the user switches to
            // b.cache. The result carries a.cache, so isCurrent is false and it touches the
            // current map only if b.cache's map also has the URI.
            final boolean isCurrent = (updateFilename != null) && (updateFilename.equals(currentFile));
            if ("com.mivorio.dev868107.app1064654.FileDownloader.broadcast.DOWNLOADING".equals(currentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent && !currentCache.hasEntry(fromUri)) {
                        // Ignore downloads unknown to the current cache
                        return;
                    }
                    final String toPath = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.TO_PATH");
                    currentCache.setEntryState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding is harmless for a URI already queued here, and it also tracks a URI
                    // that reached the downloader without going through downloadWithOptions.
                    addPending(fromUri);
                    final Intent result = new Intent();
                    result.setAction("com.mivorio.dev868107.app1064654.AudioCache.broadcast.DOWNLOADING");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI", fromUri);
                    result.putExtra("com.mivorio.dev868107.app1064654.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(result);
                }
            }
            if ("com.mivorio.dev868107.app1064654.FileDownloader.broadcast.DOWNLOADED".equals(currentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasEntry(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.TO_PATH");
                        // Flag and DOWNLOADED state are set together. Each change fires
                        // STATUS_CHANGE and moves lastChangeTime, so the later saveIfChanged
                        // writes them.
                        currentCache.setEntryFlag(fromUri, true);
                        currentCache.setEntryState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Computed before the URI is removed from pendingUrls below, because
                        // isPending would return false afterwards.
                        boolean decrementCount = (isCurrent || isPending(fromUri));
                        // The autoplay PendingIntent is sent once the file is stored; a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev868107.app1064654.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev868107.app1064654.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore cancelled intent
                                }
                            }
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementCount) {
                            // When the last counted download ends, the map is saved if it changed
                            // and the notification is removed. Clamping at zero absorbs results
                            // for downloads that never raised the count.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a non-current file, AudioCacheUpdater records the download in the file
                    // that started it. This runs even when the current map also knew the URI and
                    // was updated above.
                    if (!isCurrent) {
                        // Update the cache file that started this download
                        final String toPath = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.TO_PATH");
                        if ((updateFilename != null) && !updateFilename.isEmpty() &&
                            (fromUri != null) && !fromUri.isEmpty() &&
                            (toPath != null) && !toPath.isEmpty()) {
                            // All downloader extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT, which the updater receiver looks for in its SAVED
                            // result. The three explicit extras are put after the copy, so they
                            // take precedence over any copied values with the same keys.
                            Intent updaterIntent = new Intent("com.mivorio.dev868107.app1064654.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                final Bundle intentExtras = intent.getExtras();
                                // Copy all the extras into the updater intent
                                updaterIntent.putExtras(intentExtras);
                            }
                            updaterIntent.putExtra("com.mivorio.dev868107.app1064654.extra.AUDIO_CACHE_FILENAME", updateFilename);
                            updaterIntent.putExtra("com.mivorio.dev868107.app1064654.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev868107.app1064654.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev868107.app1064654.FileDownloader.broadcast.PROGRESS".equals(currentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent && !currentCache.hasEntry(fromUri)) {
                        // Ignore downloads unknown to the current cache
                        return;
                    }
                    final long downloadedBytes = intent.getLongExtra("com.mivorio.dev868107.app1064654.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev868107.app1064654.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.TO_PATH");
                    // The notification shows only the last path segment. For example, a/b/song.mp3
                    // gives song.mp3, a backslash path is split the same way, and a path with no
                    // separator is shown whole.
                    String filename = "";
                    if (path != null) {
                        filename = path;
                        int filenameIndex = filename.lastIndexOf('/');
                        if (filenameIndex < 0) {
                            filenameIndex = filename.lastIndexOf('\\');
                        }
                        if (filenameIndex >= 0) {
                            filename = filename.substring(filenameIndex + 1);
                        }
                    }
                    // setProgress takes ints, so the byte counts are cast. Posting with the id
                    // used by startForeground updates the foreground notification in place.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) downloadedBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev868107.app1064654.FileDownloader.broadcast.CANCELLED".equals(currentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent && !currentCache.hasEntry(fromUri)) {
                        // Ignore downloads unknown to the current cache
                        return;
                    }
                    currentCache.setEntryState(fromUri, CacheItem.CacheState.CANCELLED);
                    // The state becomes CANCELLED in every case, but only a download counted for
                    // this file or still pending releases a pending slot and lowers the counter.
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev868107.app1064654.FileDownloader.broadcast.ERROR".equals(currentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent && !currentCache.hasEntry(fromUri)) {
                        // Ignore downloads unknown to the current cache
                        return;
                    }
                    // The entry keeps its ERROR state until a new download or delete changes it.
                    currentCache.setEntryState(fromUri, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded together with the URI; without
                    // one, a generic ERROR with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent result = new Intent();
                        result.setAction("com.mivorio.dev868107.app1064654.AudioCache.broadcast.ERROR");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.mivorio.dev868107.app1064654.extra.ERROR_MESSAGE", errorMessage);
                        result.putExtra("com.mivorio.dev868107.app1064654.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(result);
                    } else {
                        broadcastError();
                    }
                    // Same release step as for CANCELLED: only counted or pending downloads lower
                    // activeDownloads.
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads recorded into a non-current cache file. If the current map did
     * not know the URI, the DOWNLOADED handler left it pending, and the SAVED result here is what
     * releases it and lowers the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String currentAction = intent.getAction();
            if ("com.mivorio.dev868107.app1064654.AudioCacheUpdater.broadcast.SAVED".equals(currentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev868107.app1064654.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev868107.app1064654.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore cancelled intent
                            }
                        }
                    }
                    // A URI the DOWNLOADED handler already released is no longer pending, so it
                    // only gets the broadcast and does not lower the counter a second time.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            // A cancelled update releases the pending slot without sending a broadcast.
            if ("com.mivorio.dev868107.app1064654.AudioCacheUpdater.broadcast.CANCELLED".equals(currentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A failed update also releases the pending slot silently, so the counter can still
            // reach zero and remove the notification.
            if ("com.mivorio.dev868107.app1064654.AudioCacheUpdater.broadcast.ERROR".equals(currentAction)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain load matters only while its file is still currentFile. A
     * merge-and-delete load folds another file's map into the current one and then removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String currentAction = intent.getAction();
            if ("com.mivorio.dev868107.app1064654.AudioCacheLoader.broadcast.LOADED".equals(currentAction)) {
                final String filename = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    final boolean mergeOnly = intent.getBooleanExtra("com.mivorio.dev868107.app1064654.extra.MERGE_AND_DELETE", false);
                    boolean mergeAndDeleteSuccess = false;
                    if (mergeOnly) {
                        // Merge the loaded cache into the current one and delete its file
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // Relies on getCache finding a map under filename; if there is none,
                            // nothing is merged, deleted, marked or broadcast.
                            final AudioCacheMap cacheMap = getCache(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = mapListener;
                                    cacheMap.statusListener = cacheStatusListener;
                                    // The current entries are merged into the loaded map, which
                                    // then becomes current and is registered under currentFile,
                                    // taking over that name.
                                    if (cacheMap != currentCache && currentCache != null) {
                                        cacheMap.merge(currentCache);
                                    }
                                    currentCache = cacheMap;
                                    registerCache(currentFile, currentCache);
                                }
                                // Queue a background delete of the file
                                final File cacheFile = getFileStreamPath(filename);
                                final String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // Nothing to do; the file is marked as not found below
                                        }
                                    });
                                    deleteTask.execute(cachePath);
                                }
                                // The file is marked and unregistered whether or not it existed or
                                // its delete succeeded, so mergeAndDelete skips this name from now
                                // on.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                mergeAndDeleteSuccess = true;
                            }
                        }
                    } else {
                        // A plain load whose file is no longer currentFile changes nothing here.
                        if (filename.equals(currentFile)) {
                            switchCache(filename, true);
                            if (filename.equals(nextFile)) {
                                // Loaded and no longer the nextFile
                                nextFile = "";
                            }
                            // The load counts as a change, so the next saveIfChanged writes the
                            // merged result back to the file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                    if (mergeAndDeleteSuccess) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            }
            if ("com.mivorio.dev868107.app1064654.AudioCacheLoader.broadcast.CANCELLED".equals(currentAction)) {
                final String filename = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FILENAME");
                // Only the load being tracked is reported; cancellation results for other names
                // are dropped.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.mivorio.dev868107.app1064654.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(currentAction)) {
                final String filename = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FILENAME");
                final boolean mergeOnly = intent.getBooleanExtra("com.mivorio.dev868107.app1064654.extra.MERGE_AND_DELETE", false);
                // For merge loads a missing file is marked, so mergeAndDelete stops asking for it,
                // and no error is broadcast. For plain loads an error is reported only when the
                // name matches loadingFilename.
                if (mergeOnly) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev868107.app1064654.AudioCacheLoader.broadcast.ERROR".equals(currentAction)) {
                final String filename = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FILENAME");
                final boolean mergeOnly = intent.getBooleanExtra("com.mivorio.dev868107.app1064654.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are dropped and the file is not marked, so a later
                // mergeAndDelete will request it again.
                if (!mergeOnly) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the name in savingFilename and ignores all others. Each of SAVED,
     * CANCELLED and ERROR clears savingFilename and starts any load waiting in nextFile, so that
     * load begins only after the save before it has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String currentAction = intent.getAction();
            if ("com.mivorio.dev868107.app1064654.AudioCacheSaver.broadcast.SAVED".equals(currentAction)) {
                final String filename = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Taken when SAVED arrives, so hasChangedSinceSave stays false until the next
                    // status change or load.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent result = new Intent();
                    result.setAction("com.mivorio.dev868107.app1064654.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev868107.app1064654.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(result);
                    savingFilename = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        // Load the file waiting for this save
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
            if ("com.mivorio.dev868107.app1064654.AudioCacheSaver.broadcast.CANCELLED".equals(currentAction)) {
                final String filename = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved for the next saveIfChanged.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        // Load the file waiting for this save
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
            if ("com.mivorio.dev868107.app1064654.AudioCacheSaver.broadcast.ERROR".equals(currentAction)) {
                final String filename = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime as it was, so a later saveIfChanged
                    // tries the write again.
                    broadcastError();
                    savingFilename = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        // Load the file waiting for this save
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }
}
