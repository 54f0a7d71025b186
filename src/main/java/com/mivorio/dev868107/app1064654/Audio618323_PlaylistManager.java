/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is committed to private
 * shared preferences, so other components can poll it through readStatus, isLoading, isSaving and
 * isExpanding. The static loaded playlist links the actions: load fills it, expand reads it and
 * replaces it, and save writes it out. A cancel request arrives on the main thread through
 * onStartCommand and marks the store and expander fields, which the worker checks after each step.
 */
package com.mivorio.dev868107.app1064654;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio618323_PlaylistManager extends IntentService {

	/**
	 * Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main thread
	 * while the worker is using it; volatile so the worker sees that write.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by the cancel action in onStartCommand; the worker checks it after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives the service instance that loaded it; later expand and save
	 * requests read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Mirrors the last value written to preferences; error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;		

	public Audio618323_PlaylistManager() {
		super("Audio618323_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when the
	 * age limit is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio618323_PlaylistManager.ACTION_LOAD, null, context, Audio618323_PlaylistManager.class);				
	    intent.putExtra(Audio618323_PlaylistManager.EXTRA_FILENAME, filename);
	    intent.putExtra(Audio618323_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the open ends cancelled
	 * or failed. A cancelled open leaves the status as the caller set it; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long filemaxage) {
		Playlist loadedPlaylist = null;
		store = new Playlist.PlaylistFile();
		if (store != null) {
			try {
				// The clock is read before opening, so the age compares the file timestamp with
				// the start of the request.
				long now = System.currentTimeMillis();
				store.open(this, filename);
				if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (store.isCancelled() || store.hasFailed())
					return loadedPlaylist;
				// Example: with a limit of 86,400,000 ms and a file stamped 25 hours ago, age is
				// 90,000,000, which exceeds the limit, so the result is STALE. A timestamp in the
				// future gives a negative age and is also STALE.
				long age = now - store.timestamp;
				if (filemaxage > 0 && (age < 0 || age > filemaxage)) {
					setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}
				// The playlist is read only after the open, cancel and age checks pass;
				// AudioService is told only when the status is FRESH.
				loadedPlaylist = store.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();						
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Gives UNKNOWN when the key is absent. A stored name that is not an enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio618323_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(Audio618323_PlaylistManager.PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(Audio618323_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Replaces the static playlist that later expand and save requests read.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends with ERROR_SAVING; when the filename is
		// null, the broadcast carries no filename extra.
		if (null == playlist || null == filename || "".equals(filename)) {
  		    setStatus(PlaylistStatus.ERROR_SAVING);
  		    sendErrorBroadcast(filename, null);
  		    return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the store field means onDestroy sees this write's file object; it leaves it
		// alone while the status is SAVING.
		store = new Playlist.PlaylistFile(playlist);
		if (null == store)
			return;
		try {
			// SAVED and the saved broadcast follow only when write returns without an IOException.
			store.write(this, filename);
		    setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
  		    setStatus(PlaylistStatus.ERROR_SAVING);
  		    sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readers in other components see the new status as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus state) {
		status = state;
		putStatus(Audio618323_PlaylistManager.PREF_STATUS, status);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
	 * during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
	} 

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
	} 

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this field, and onCreate runs before any intent reaches
		// onStartCommand or onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop file or expansion work that is still running
		if (status != PlaylistStatus.SAVING && null != store && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {		
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != store) {
					store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still passed to super and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	} 

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the limit defaults to 24 hours (86,400,000 ms).
				final long filemaxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (null == filename || "".equals(filename)) {	    
	  		        setStatus(PlaylistStatus.ERROR_LOADING);
	  		        sendErrorBroadcast(filename, null);
	  		        return;
				}
				Playlist playlist = loadPlaylist(filename, filemaxage);
				// Any of the three signals counts as a cancelled load. An expander is present only
				// if an earlier expand ran in this instance.
				if (cancelled || (null != store && store.isCancelled()) || (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				// The status name tells receivers why the playlist is missing: STALE, NOT_FOUND or
				// ERROR_LOADING, or the LOADING status left unchanged.
				if (null == playlist) {
					Intent msg = new Intent();
					msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_STATUS, status.name());
					msg.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(msg);
				} else if (null != playlist) {
					Intent msg = new Intent();
					msg.setAction(ACTION_PLAYLIST_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before the broadcast, so receivers that call
					// getLoadedPlaylist see the new playlist.
					loadedPlaylist = playlist;
					msg.putExtra(EXTRA_FILENAME, filename);
					msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(msg);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlist_id = null;
				int files_res_id = 0;
				int titles_res_id = 0;
				int descriptions_res_id = 0;
				int track_types_res_id = 0;
				Playlist playlist = null;
				boolean should_save_after = false;
				String filename = null;
				// A local copy keeps the source fixed even if setLoadedPlaylist is called during
				// the expand.
				Playlist source = loadedPlaylist;
				if (null != source) {
					playlist_id = source.id;
					// Callers must supply all four array resource ids. A missing extra leaves the
					// id at 0, which getStringArray cannot resolve, so it throws
					// Resources.NotFoundException.
					files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename keeps the flag from the
					// extra, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						should_save_after = false;
					} else {
						should_save_after = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, source.id);
						return;
					} else {
						if (null != source) {
							Resources resources = getResources();
							if (null != resources) {
								// Kept in the field so cancel and onDestroy can reach it during
								// expand and build.
								expander = new Playlist.PlaylistExpander(source.id, source.title);
								if (null != expander) {
									String[] files = resources.getStringArray(files_res_id); 
									String[] titles = resources.getStringArray(titles_res_id);
									String[] descriptions = resources.getStringArray(descriptions_res_id);
									String[] rawTrackTypes = resources.getStringArray(track_types_res_id);
									// These fields are copied from the source before expand, so
									// the built playlist keeps its artist, artwork, album, year
									// and folder.
									expander.artist = source.artist;
									expander.artwork = source.artwork;
									expander.album = source.album;
									expander.year = source.year;
									expander.audioFolder = source.audioFolder;
									playlist = expander.expand(files, titles, descriptions, rawTrackTypes).build();
								}
							}
						}
					}
					// A cancelled expander gives CANCELLED_EXPANDING. A missing expander or a null
					// build result gives ERROR_EXPANDING, tagged with the source id.
					if (null == expander || !expander.isCancelled()) {
						if (null != playlist) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (null != playlist) {
								Intent msg = new Intent();
								msg.setAction(ACTION_PLAYLIST_EXPANDED);
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the static one before the
								// broadcast, so any later save request writes the expanded
								// version.
								loadedPlaylist = playlist;
								msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(msg);
							}
							// The save runs after the expanded broadcast, so the status moves on
							// to SAVING and then to SAVED or ERROR_SAVING.
							if (should_save_after) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlist_id);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist_id);
					}
				} else {
					// With no loaded playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever static playlist is loaded; if there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	public static String getKeyPrefix() {
		return PREFERENCES + ".";
	}

	/**
	 * The status is stored by enum name, and readStatus parses it back with valueOf.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(Audio618323_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());				
				editor.commit();		
			} 
		}
	}

	private void sendErrorBroadcast(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so callers set it first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlist_id) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcaster.sendBroadcast(intent);		
	}

	private static final String PREFERENCES = "com.mivorio.dev868107.app1064654.Audio618323.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	static final String ACTION_LOAD = "com.mivorio.dev868107.app1064654.Audio618323.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev868107.app1064654.Audio618323.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev868107.app1064654.Audio618323.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev868107.app1064654.Audio618323.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev868107.app1064654.Audio618323.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev868107.app1064654.Audio618323.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev868107.app1064654.Audio618323.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev868107.app1064654.Audio618323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = "com.mivorio.dev868107.app1064654.Audio618323.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev868107.app1064654.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev868107.app1064654.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev868107.app1064654.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev868107.app1064654.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev868107.app1064654.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev868107.app1064654.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev868107.app1064654.PlaylistManager.extra.PLAYLIST_ID";
}
