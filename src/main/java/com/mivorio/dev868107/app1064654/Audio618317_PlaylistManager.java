/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent's action. The result goes out as local broadcasts, and the
 * loaded or expanded playlist is kept in a static field that a later save or expand reads. Each
 * status change is written to the instance field and to a private SharedPreferences file, so the
 * static query methods can read progress from any context. CANCEL is handled in onStartCommand
 * rather than queued behind running work, and it sets flags that the worker checks after each long
 * step.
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

public class Audio618317_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared across service instances and outlives a destroyed service for as long
   * as the process lives; EXPAND reads it as its source and SAVE writes it out.
   */
  private static Playlist currentPlaylist;
  /**
   * Mirrors the last persisted status; broadcastError and the not-loaded broadcast read it, so
   * setStatus must run before they do.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the file object for loading and for saving alike, so onStartCommand and onDestroy can
   * cancel whichever one is current.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set on the main thread by onStartCommand and read on the worker thread; volatile makes the
   * write visible there.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audio618317_PlaylistManager()
  {
    super("Audio618317_PlaylistManager");
  }

  /**
   * Sets the maximum age to zero, which turns off the staleness check in loadPlaylist because that
   * check needs a positive age.
   */
  static Intent createLoadIntent(Context paramContext, String filename)
  {
    Intent localIntent = new Intent("com.mivorio.dev868107.app1064654.Audio618317.PlaylistManager.action.LOAD", null, paramContext, Audio618317_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", filename);
    localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns a playlist only when the file opened, was not cancelled or failed, and passed the age
   * check; each other outcome returns null and leaves the reason in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistFile();
    if (this.loader != null)
      try
      {
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        // A cancelled load that throws nothing sets no status here, which leaves LOADING for the
        // caller to report as CANCELLED_LOADING.
        if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // a positive maximum age marks older (or future-dated) files as stale
          long age = now - this.loader.timestamp;
          // For example, with now at 10,000, a timestamp of 4,000 and a maxAge of 5,000, the age
          // is 6,000, so the file is STALE and is not read.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            localPlaylist = null;
          }
          else
          {
            // The status becomes FRESH only after read returns, so an IOException from read goes
            // to the catch and gives ERROR_LOADING instead.
            localPlaylist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(localPlaylist);
          }
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return localPlaylist;
  }

  /**
   * Reads the persisted status, so it works from any component without a reference to the service;
   * with no STATUS key it gives UNKNOWN, and a stored name that matches no constant makes valueOf
   * throw.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev868107.app1064654.Audio618317.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  /**
   * The returned text is the preferences file name plus a dot, and every action and broadcast name
   * in this class starts with it.
   */
  public static String getKeyPrefix()
  {
    return "com.mivorio.dev868107.app1064654.Audio618317.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String filename)
  {
    // A null playlist, a null filename or an empty filename skips the write and goes straight to
    // ERROR_SAVING.
    if ((paramPlaylist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistFile(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here keeps a successful save from reaching the error status and broadcast
        // below.
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached by invalid arguments and by a failed write alike; the broadcast carries the
    // filename, which may be null.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev868107.app1064654.Audio618317.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void saveStatus(String key, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev868107.app1064654.Audio618317.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(key, paramPlaylistStatus.name());
        // commit writes synchronously on the worker thread, so a status query made right after
        // this call sees the new value.
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramFilename, String paramPlaylistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev868107.app1064654.Audio618317.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Uses the status field as it is at send time, so each caller sets the failure status first.
    localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.STATUS", this.status.name());
    if (paramFilename != null)
      localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", paramFilename);
    if (paramPlaylistId != null)
      localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.PLAYLIST_ID", paramPlaylistId);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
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
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is left alone while the status is SAVING; otherwise a pending or running load is
    // marked cancelled and a pending or running expansion is cancelled before the service goes
    // away.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String action = paramIntent.getAction();
    if ("com.mivorio.dev868107.app1064654.Audio618317.PlaylistManager.action.LOAD".equals(action))
    {
      // Persisting LOADING first lets isLoadingOrExpanding report progress while the file is read.
      setStatus(PlaylistStatus.LOADING);
      String filename = paramIntent.getStringExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME");
      // When the extra is missing, the maximum age defaults to one day; createLoadIntent always
      // supplies zero.
      long maxAge = paramIntent.getLongExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
      // Cancellation wins over any result: the service-wide flag or a cancelled loader or expander
      // all give CANCELLED_LOADING, even when a playlist was returned.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }
      else if (loadedPlaylist != null)
      {
        Playlist localPlaylist = loadedPlaylist;
        if (localPlaylist != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev868107.app1064654.Audio618317.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // The static playlist is set before the broadcast goes out, so a receiver that calls
          // getCurrentPlaylist gets the new one.
          currentPlaylist = localPlaylist;
          localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", filename);
          localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.broadcastManager.sendBroadcast(localIntent);
        }
      }
      else
      {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev868107.app1064654.Audio618317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // This carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.STATUS", this.status.name());
        localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(localIntent);
      }
    }
    else if ("com.mivorio.dev868107.app1064654.Audio618317.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on whatever the last load or expansion stored; with none there is nothing
      // to expand.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      // Each of the four resource ids must name a string array; they default to zero when the
      // extra is missing.
      int filesResId = paramIntent.getIntExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = paramIntent.getIntExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = paramIntent.getIntExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = paramIntent.getIntExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = paramIntent.getStringExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME");
      // A save follows only when the flag is set and the filename is not empty; a null filename
      // passes this test and then fails in savePlaylist with ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename)) && (paramIntent.getBooleanExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist expandedPlaylist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      }
      else if (sourcePlaylist != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
          if (this.expander != null)
          {
            String[] files = localResources.getStringArray(filesResId);
            String[] titles = localResources.getStringArray(titlesResId);
            String[] descriptions = localResources.getStringArray(descriptionsResId);
            String[] trackTypes = localResources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander localPlaylistExpander = this.expander;
            // The source's shared metadata is copied onto the expander, so the built playlist
            // keeps the source's artist, album, genre, artwork and audio folder.
            localPlaylistExpander.artist = sourcePlaylist.artist;
            localPlaylistExpander.album = sourcePlaylist.album;
            localPlaylistExpander.genre = sourcePlaylist.genre;
            localPlaylistExpander.artwork = sourcePlaylist.artwork;
            localPlaylistExpander.audioFolder = sourcePlaylist.audioFolder;
            // The arrays go to expand in the order files, titles, descriptions, track types.
            expandedPlaylist = localPlaylistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after the expansion, so a cancel that arrives from onStartCommand during expand
      // gives CANCELLED_EXPANDING even if build returned a playlist.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told before the broadcast, and the static playlist is replaced next, so
        // a chained save writes the expanded version.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev868107.app1064654.Audio618317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          localIntent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(localIntent);
        }
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, filename);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if ("com.mivorio.dev868107.app1064654.Audio618317.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again when its arguments are valid; with no current playlist it
      // moves on to ERROR_SAVING and an error broadcast.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME"));
    }
    else if ("com.mivorio.dev868107.app1064654.Audio618317.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancelling is done in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramFlags, int paramStartId)
  {
    // IntentService runs onStartCommand on the main thread before queuing the intent, so a cancel
    // here reaches a load or expansion already running instead of waiting behind it.
    if ((paramIntent != null) && ("com.mivorio.dev868107.app1064654.Audio618317.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf asks the service to stop, which leads to onDestroy; the CANCEL intent is still
      // queued by the super call below, and its branch does nothing.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramFlags, paramStartId);
  }
}
