/*
 * Runs playlist load, expand and save requests in a queued background service and reports each
 * outcome through local broadcasts. A cancel request is handled at once in onStartCommand; every
 * other intent is handled one at a time on the worker thread in onHandleIntent, which branches on
 * the action string. Loading reads a file through a PlaylistFile and checks its age. Expanding
 * builds a new playlist from the last loaded one plus string-array resources, and saving writes
 * that playlist to a file. Each step records its status in a field and in shared preferences,
 * where static helpers read it, while the last loaded or expanded playlist sits in a static field.
 */
package com.mivorio.dev868107.app1064654;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio618333_PlaylistManager extends IntentService
{
    /**
     * Mirrors the value persisted under "STATUS"; it is written on the worker thread and read by
     * onDestroy and the broadcast senders.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The task fields and the cancelled flag are written on the worker thread and read or changed
     * by onStartCommand and onDestroy on the main thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistExpander expanderTask;
    private volatile Playlist.PlaylistFile fileTask;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager; //  Local broadcasts
    /**
     * Static, so it outlives any one service instance; only sendLoadedBroadcast and
     * sendExpandedBroadcast assign it.
     */
    private static Playlist loadedPlaylist;

    public Audio618333_PlaylistManager()
    {
        super("Audio618333_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work that is still
     * running on the worker thread. The cancel intent is still passed to super and queued, and
     * onHandleIntent then does nothing with it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.fileTask != null) {
                this.fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if(this.expanderTask != null) {
                this.expanderTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread; each branch sets a starting status, then ends with a status and
     * exactly one broadcast, or none if sendLoadedBroadcast gets a null playlist.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.action.LOAD".equals(action)) {
                final String filename;
                final long maxAgeMillis;
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME");
                // One day is used only when the extra is absent; createLoadIntent always sets 0.
                maxAgeMillis = intent.getLongExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing name leaves the filename extra out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading and overrides whatever status loadPlaylist
                // set, even when a playlist was read.
                if (this.cancelled
                        || (this.fileTask != null && this.fileTask.isCancelled())
                        || (this.expanderTask != null && this.expanderTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // A null result means loadPlaylist left STALE, NOT_FOUND or ERROR_LOADING, which
                // the not-loaded broadcast carries as its status extra.
                if (playlist != null) {
                    sendLoadedBroadcast(filename, playlist);
                    return;
                }
                sendNotLoadedBroadcast(filename);
                return;
            } else if ("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.action.EXPAND".equals(action)) {
                boolean save;
                Resources resources;
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs an earlier successful load or expand in this process.
                final Playlist playlist = getLoadedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each resource ID is 0 when its extra is absent.
                int filesResId = intent.getIntExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME");
                // Saving needs the flag set and a non-empty name; a null name gets through here
                // but savePlaylist rejects it with ERROR_SAVING.
                if ("".equals(filename) || !intent.getBooleanExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    save = false;
                } else {
                    save = true;
                }
                // A cancel that arrived before expansion starts skips the resource reads.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else if(playlist != null && (resources = getResources()) != null) {
                    // The expander is stored in the field before it runs, so a cancel on the main
                    // thread can reach it mid-expansion.
                    this.expanderTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (this.expanderTask != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expanderTask.artist = playlist.artist;
                        this.expanderTask.album = playlist.album;
                        this.expanderTask.artwork = playlist.artwork;
                        this.expanderTask.genre = playlist.genre;
                        this.expanderTask.audioFolder = playlist.audioFolder;
                        expandedPlaylist = this.expanderTask.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // True only when an expander exists and was cancelled; cancellation takes priority
                // over a null result.
                if (!(this.expanderTask == null || !this.expanderTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; the broadcast then replaces the static loaded
                    // playlist with the expanded one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        sendExpandedBroadcast(playlistId, expandedPlaylist);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist the last successful load or expand stored; none gives
                // ERROR_SAVING.
                Playlist loadedPlaylist = getLoadedPlaylist();
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME"));
                return;
            } else if (!"com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Stores the new file task in the field so a cancel or onDestroy can see it; an IOException
     * from the write gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.fileTask = new Playlist.PlaylistFile(playlist);
        if (this.fileTask != null) {
            try {
                this.fileTask.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only when the file opened without failing, was not cancelled and is
     * recent enough; every other path returns null with a status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.fileTask = new Playlist.PlaylistFile();
        if (this.fileTask != null) {
            try {
                // The time is taken before opening, so the time spent opening does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                this.fileTask.open(this, filename);
                // A failed open sets ERROR_LOADING here, and the next check then skips the read.
                if (this.fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!this.fileTask.isCancelled() && !this.fileTask.hasFailed()) {
                    // With the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms before
                    // now gives an age above the maximum and the result STALE; a timestamp in the
                    // future gives a negative age, which is also STALE.
                    long age = now - this.fileTask.timestamp;
                    // a non-positive max age accepts a file of any age
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.fileTask.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum name; the filename and playlist ID are added only when
     * non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The playlist is stored before the broadcast is sent, so a receiver calling getLoadedPlaylist
     * sees it.
     */
    private void sendLoadedBroadcast(String filename, Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            Audio618333_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra tells receivers whether the file was missing, too old or unreadable.
     */
    private void sendNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(String playlistId, Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            Audio618333_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Every change is persisted at once so other components can read it through readStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        persistStatus("STATUS", playlistStatus);
    }

    /**
     * commit writes synchronously, which is acceptable because callers run on the worker thread
     * except when reached from onStartCommand paths, which never call it.
     */
    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * A pending or running file task is marked cancelled unless a save is in progress, so a write
     * is not cut short; a pending or running expander is always cancelled.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if(this.fileTask != null) {
                if (this.fileTask.isPending() || this.fileTask.isRunning()) {
                    this.fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }
        if (this.expanderTask != null) {
            if (this.expanderTask.isPending() || this.expanderTask.isRunning()) {
                this.expanderTask.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The prefix is the shared preferences file name followed by a dot.
     */
    public static String getKeyPrefix() {
        return "com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.";
    }

    /**
     * Like the two helpers below, this reads the persisted status rather than a field, so callers
     * need no service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when there is no "STATUS" key; otherwise the stored enum name written by
     * persistStatus is turned back into a status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a file of any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.action.LOAD", null, context, Audio618333_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Null until a load or expand succeeds in this process.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
