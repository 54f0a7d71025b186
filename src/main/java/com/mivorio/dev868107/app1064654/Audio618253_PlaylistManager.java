/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * CANCEL requests are caught in onStartCommand on the main thread, so they can reach work already
 * in progress. Each step records a PlaylistStatus both in the status field and in a private
 * SharedPreferences file, which the static getStatus and is… helpers read from any component.
 * Results go out as local broadcasts carrying a file name, playlist id or status. The static
 * currentPlaylist is the hand-off between requests: LOAD and EXPAND replace it before
 * broadcasting, and EXPAND and SAVE read it.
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

public class Audio618253_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance and is shared with callers of setPlaylist and
   * getPlaylist; EXPAND and SAVE take their input from it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy, on the main thread, mark this file CANCELLED
   * while the worker thread uses it.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL request and never cleared, so later loads and expands in this instance
   * that pass their input checks end as CANCELLED_LOADING or CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * setStatus keeps this in-memory copy in step with the stored status, and error broadcasts send
   * its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio618253_PlaylistManager()
  {
    super("Audio618253_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String fileName)
  {
    Intent localIntent = new Intent("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.action.LOAD", null, paramContext, Audio618253_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", fileName);
    // a maximum age of 0 disables the staleness check
    localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the file is cancelled, failed, stale, missing or unreadable. A cancelled open
   * leaves the status unchanged; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistFile = new Playlist.PlaylistFile();
    Playlist.PlaylistFile localPlaylistFile = this.playlistFile;
    Playlist localPlaylist = null;
    if (localPlaylistFile != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.playlistFile.open(this, fileName);
        if (this.playlistFile.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
        {
          // The clock is read before opening, and a timestamp in the future also counts as stale.
          // With a one-day limit, a file written 25 hours earlier has an age of 90,000,000 ms,
          // above 86,400,000, so it is STALE.
          long age = now - this.playlistFile.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          // FRESH is stored and AudioService told only after read returns; an IOException from
          // read lands in the catch below as ERROR_LOADING.
          localPlaylist = this.playlistFile.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return localPlaylist;
  }

  /**
   * Reads the stored status rather than a field, so callers need no reference to the running
   * service. It returns UNKNOWN until something is stored, and the value may come from an earlier
   * instance. The stored string must be an enum constant name for valueOf to accept it, which
   * storeStatus ensures by writing name().
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager", Context.MODE_PRIVATE);
    return (localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : localPlaylistStatus;
  }

  /**
   * The prefix begins the action and broadcast names used here, but not the extra keys, which lack
   * the Audio618253 segment.
   */
  public static String getPrefix()
  {
    return "com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.";
  }

  static void setPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String fileName)
  {
    // A null playlist, a null or empty file name, or an IOException from write all end in
    // ERROR_SAVING with an error broadcast.
    if ((paramPlaylist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(paramPlaylist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.write(this, fileName);
        // SAVED is stored before PLAYLIST_SAVED goes out, so a receiver that calls getStatus sees
        // SAVED.
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(fileName);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(fileName, null);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    // commit writes synchronously, so the static status helpers see the new value as soon as this
    // returns.
    storeStatus("STATUS", paramPlaylistStatus);
  }

  private void sendSavedBroadcast(String fileName)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void storeStatus(String paramKey, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramKey, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Receivers tell which operation failed from the status extra; the file name and playlist id are
   * added only when not null.
   */
  private void sendErrorBroadcast(String paramFileName, String paramPlaylistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.STATUS", this.status.name());
    if (paramFileName != null)
      localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", paramFileName);
    if (paramPlaylistId != null)
      localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.PLAYLIST_ID", paramPlaylistId);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before onHandleIntent and the broadcast senders it calls, so this is set
    // before any send.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // a save in progress is left to finish
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning())))
      this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    // Unlike the file, a pending or running expansion is cancelled whatever the status.
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if ("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before any check, so a request without a file name also passes through
        // LOADING before ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = paramIntent.getStringExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME");
        // Without this extra, files older than one day count as stale; createLoadIntent sends 0 to
        // load regardless of age.
        long maxAgeMillis = paramIntent.getLongExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist localPlaylist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked after loading, from the service flag, the file's own state and
          // any expander left by an earlier request. A cancel overrides whatever status
          // loadPlaylist stored, ending as CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is replaced before the broadcast, so receivers that call
                // getPlaylist get the new playlist.
                currentPlaylist = localPlaylist;
                loadedIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(fileName, null);
        return;
      }
      if ("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // The four array ids are required: a missing extra leaves 0, for which getStringArray
          // throws Resources.NotFoundException.
          int filesResId = paramIntent.getIntExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = paramIntent.getIntExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = paramIntent.getIntExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = paramIntent.getIntExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = paramIntent.getStringExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME");
          // A null file name still passes this check, and savePlaylist then rejects it with
          // ERROR_SAVING.
          if ((!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // A cancel that arrives before this point stops the request before any expansion work.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, sourcePlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.playlistExpander != null)
              {
                String[] files = localResources.getStringArray(filesResId);
                String[] titles = localResources.getStringArray(titlesResId);
                String[] descriptions = localResources.getStringArray(descriptionsResId);
                String[] trackTypes = localResources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = this.playlistExpander;
                // The expanded playlist inherits these fields from the source; the id and title go
                // to the constructor above.
                expander.artist = sourcePlaylist.artist;
                expander.artwork = sourcePlaylist.artwork;
                expander.album = sourcePlaylist.album;
                expander.genre = sourcePlaylist.genre;
                expander.audioFolder = sourcePlaylist.audioFolder;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked after expand returns, so a cancel during expansion discards any result and
          // reports the id captured before expansion.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told, and currentPlaylist replaced, before PLAYLIST_EXPANDED goes
            // out.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // The save runs within this same request, so the final stored status becomes SAVED
              // or ERROR_SAVING rather than EXPANDED.
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      if ("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; if nothing was loaded, expanded or set,
        // savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      "com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int flags, int startId)
  {
    // This runs on the main thread as each intent arrives, ahead of the worker queue, so a CANCEL
    // reaches a request already in progress by marking the current file and expander.
    if ((paramIntent != null) && ("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still handed to the superclass, which queues it, and onHandleIntent
    // takes no action for it.
    return super.onStartCommand(paramIntent, flags, startId);
  }
}
