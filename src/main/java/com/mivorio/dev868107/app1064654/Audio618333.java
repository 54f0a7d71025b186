/*
 * Runs a playlist screen for audio. It lists tracks in a RecyclerView and sends play, pause, stop,
 * previous and next requests to AudioService. It draws title, progress and times from the
 * service's local broadcasts, and it manages downloads through AudioCacheService. The playlist is
 * either built straight from resource arrays or loaded, expanded and saved by
 * Audio618333_PlaylistManager, which reports back through broadcasts that PlaylistManagerReceiver
 * handles. onCreate builds the views and starts the playlist work, onStart binds both services and
 * registers the receivers, and onStop saves, cancels the cache sync, unbinds and unregisters, so
 * audioService, playlist and the receivers are shared state across these callbacks. Row context
 * menus offer track info, sharing, cache actions and setting a track as a ringtone, notification
 * or alarm sound, behind a write-settings and storage-permission flow.
 */
package com.mivorio.dev868107.app1064654;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and the PlaylistAdapter built in
 * refreshPlaylistAdapter calls back into it for row taps (onItemClick) and row context menus
 * (onItemContextMenu).
 */
public class Audio618333 extends MivorioActivity
                       implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                  PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * One NavigationHelper is shared by every instance of the screen; isParentReachable asks it,
     * with the "material" key, whether a parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper sharedHelper = new MivorioActivity.NavigationHelper();

    /**
     * Runs off the main thread and walks every playlist row, writing cache-entry flags and states
     * so they match the files on disk and, when the player is bound, the service's playback state.
     * It returns a boxed Boolean that says whether anything was written, and onPostExecute uses it
     * to decide whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(); doInBackground and onPostExecute dereference it with
         * no null check.
         */
        Audio618333 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Only the entry guard uses this snapshot; the loops below read activity.playlist
            // again on each access.
            final Playlist activePlaylist = activity.playlist;
            // Set by every flag or state write below; a pass that writes nothing returns false and
            // leaves the list undrawn.
            boolean updatedAny = false;

            if (activePlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass, so a setting changed mid-pass takes effect
                // only on the next sync.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the player bound, the pass also reconciles playing, streaming and paused
                // states and may start queued downloads; the else branch only fixes flags and
                // DOWNLOADED entries.
                if (activity.audioService != null) {
                    // When the service holds some other playlist, the item each row is compared
                    // with is AudioItem.empty() and not the service's current item.
                    final boolean currentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem playingItem =
                            currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int n = activity.playlist.size();
                    // The cancelled check lets onStop's cancel(true) end the walk between rows
                    // instead of finishing the whole list.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            final boolean isPlayingItem = item.isSameAs(playingItem);

                            // Only rows already known to the cache service are reconciled here;
                            // the playing-state block further down runs even for rows with no
                            // entry yet.
                            if (activity.audioCacheService.hasEntry(fromUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // A flagged entry is unflagged when caching is off or its file is
                                // gone. For example, with cacheEnabled false the flag is cleared
                                // even though the file still exists.
                                if (cacheItem.flagged) {
                                    if (!(cacheEnabled && activity.hasCachedFile(fromUri))) {
                                        activity.audioCacheService.setEntryFlag(fromUri, false);
                                        updatedAny = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the flag gets flagged when
                                    // caching is on and the file is present; otherwise its state
                                    // falls back to NONE. Either outcome counts as an update.
                                    if (cacheEnabled && activity.hasCachedFile(fromUri)) {
                                        activity.audioCacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setEntryState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updatedAny = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading only when auto-download is on
                                // and the item is downloadable and not a live stream; live streams
                                // stay queued.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !isPlayingItem)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item, or whose playlist is not the one
                                    // being played, is reset to STOPPED so only one row shows as
                                    // active.
                                    activity.audioCacheService.setEntryState(fromUri, CacheItem.CacheState.STOPPED);
                                    updatedAny = true;
                                }
                            }

                            // The service's current row takes its state from the player: playing
                            // gives STREAMING or PLAYING depending on isStreaming, paused gives
                            // PAUSED, and any other state skips the write through continue.
                            if (currentPlaylist && isPlayingItem) {
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setEntryState(fromUri, newState);
                                updatedAny = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the flag and DOWNLOADED rules apply; no
                    // playing-state cleanup and no auto-download happen in this branch.
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;

                            if (activity.audioCacheService.hasEntry(fromUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // A flagged entry whose file exists with caching on needs no
                                // change, so the row is skipped without counting as an update.
                                if (cacheItem.flagged) {
                                    if (cacheEnabled && activity.hasCachedFile(fromUri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setEntryFlag(fromUri, false);
                                } else {
                                    // Unflagged entries in any state other than DOWNLOADED are
                                    // left alone here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.hasCachedFile(fromUri)) {
                                        activity.audioCacheService.setEntryFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setEntryState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the writes above, so each changed row
                                // marks the pass as updated.
                                updatedAny = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Returns false when the playlist or the cache service was missing, because no write
            // ran.
            return updatedAny;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the unboxing in the next condition
            // has a value.
            final Boolean updatedAny = (Boolean) result;
            // A cancelled task, an unchanged pass or a screen whose list was never created skips
            // the redraw. AsyncTask calls onCancelled instead of this method after a cancel, and
            // this check covers a cancel that lands while the result is delivered.
            if (!isCancelled() && updatedAny && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static String getEventName() {
        // Lower-cases the word before adding the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The last text passed to setTrackTitleText. Several places compare it with the no_track
     * string to decide whether to overwrite the title, and it is saved and restored across
     * recreation.
     */
    private String statusText;

    /**
     * These fields hold the text for the track-info dialog. showTrackInfo fills them,
     * refreshTrackInfoViews reads them, and they pass through the saved instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * -1 means not yet chosen; onCreate then fills it from AppDetails.getIdentifier, and the share
     * text passes it to AppDetails.getName.
     */
    int accentColor = -1;
    /**
     * The item whose info is being fetched. A non-null value means a fetch or its progress dialog
     * is in flight, and it is saved under the GettingTrackInfo key.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the screen cancels it,
     * and showTrackInfo or hideTrackInfoProgress drop it once finished.
     */
    TrackInfoTask metadataTask;
    /**
     * isNewBadHtml compares a stream URI with this value. Being volatile, every read sees the most
     * recent write from any thread.
     */
    volatile String lastBadHtml;

    /**
     * Created in onCreate and used by onStart and onStop to register and unregister the receivers,
     * so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, and
     * onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared only in onStop, so onStart does not issue a second
     * bind while one is pending or active.
     */
    private boolean bindingPending = false;
    /**
     * A Handler built with no arguments uses the looper of the constructing thread, the main
     * thread for an activity, so runnables posted from fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;
    private ActiveTask pendingService;

    /**
     * The repeat and shuffle modes live in this shared preferences file through getPrefs, which
     * keeps them separate from the per-activity preferences used for the list position.
     */
    private static final String SETTINGS_FILENAME = "com.mivorio.dev868107.app1064654.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * These three keys go into getPreferences, the activity's own preferences file, and are
     * written by saveListPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * The track index to play on open comes from the launching intent; a missing extra reads as
     * -1, meaning no autoplay.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PENDING_REQUEST_CODE = "PendingRequestCode";
    private static final String STATE_PENDING_ITEM_INDEX = "PendingItemIndex";

    /**
     * PLAYLIST_KEY is set on every playlist builder here, and PLAYLIST_FILENAME names the JSON
     * file the manager loads, saves and expands into.
     */
    private static final String PLAYLIST_KEY = "Audio618333/playlist_1064654_868107_618333";
    private static final String PLAYLIST_FILENAME = "Audio618333_playlist.json";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, passed as the maximum age when loading the
     * saved playlist file.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * The context group (1, 2 or 3) and the row waiting on a permission, or -1 when nothing is
     * pending. They go into the saved state so the request survives a recreation while the system
     * settings screen or the permission prompt is open.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * The list the screen shows. It is replaced when the manager reports a loaded or expanded
     * list, or by the service's own object in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both start at the same fixed ARGB value until applyThemeColors runs. themeColor tints the
     * main controls and active indicators, and activeColor tints the shuffle and repeat indicators
     * when they are off.
     */
    private int themeColor = -536870913;
    private int activeColor = -536870913;

    /**
     * Holds bindService's return value from onStart, is set again on connect, and is cleared on
     * unbind or disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Each switch gates both the matching context-menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean enableRingtone = true;
    private boolean enableNotificationSound = true;
    private boolean enableAlarmSound = true;

    private boolean enableShare = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean enableShareMenu = true;

    private void showToast(final String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 asks for the control color of the toolbar theme. If the theme attribute resolves to
        // 0, themeColor keeps its previous value.
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // activeColor defaults to themeColor and becomes the theme's inactive variant of
        // themeColor when a toolbar theme exists.
        activeColor = themeColor;
        final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getInactiveControlColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), themeColor);
        }

        // Play, pause, previous, next, the title and both time labels get themeColor. The shuffle
        // and repeat indicators get activeColor here, and update*Indicator later tints them by
        // mode.
        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusTextView = (TextView) findViewById(R.id.track_title);
        if (statusTextView != null) {
            statusTextView.setTextColor(themeColor);
        }

        final TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(themeColor);
        }

        ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ib = (ImageView) findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ib = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(themeColor);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 apps get system-settings write access at install time, so true is
        // returned. From API 23 on, Settings.System.canWrite reports whether the user has granted
        // it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // Ringtone types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                // Any other value, such as the context group id 3, throws here;
                // requestStoragePermissionAndSet maps group 3 to type 4 before calling in.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    private void setRingtoneFromItem(final int position, final int ringtoneType) {
        // Checks run in a fixed order, and the first failure shows its own long toast: storage not
        // mounted, no playlist, bad index, live stream, then ringtone on a device with no
        // telephony.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item =
                        playlist.isValidIndex(position) ?
                                playlist.getItem(position) :
                                null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                          getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed on devices without telephony.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work itself happens in SetRingtoneService, which gets the item, the
                    // playlist's audio folder and the type; this screen does not wait for it.
                    final Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev868107.app1064654.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev868107.app1064654.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev868107.app1064654.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                              getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private TextView currentTimeView;

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private TextView totalTimeView;

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(final int position) {
        // The index moves even when no service is bound, so the playlist remembers the selection
        // even if nothing starts playing.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        // The item comes from the adapter, not the playlist, so a row that is not in the adapter
        // plays nothing.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            // With no service reference, for example before the first connect, the tap has no
            // effect beyond the index change above.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Reset so the chosen track plays from position 0 with auto-resume off, instead of
                // continuing from a stored position.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                final Intent intent =
                        new Intent(audioService.getPlayAction(),
                                   null,
                                   this,
                                   audioService.getClass());

                intent.putExtra("com.mivorio.dev868107.app1064654.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitleText look it up
                // again.
                titleView = null;
                // audioService outlives the binding, which onStop ends, so a tap after a stop can
                // still send the play intent; it then binds again, and onServiceConnected
                // refreshes the controls.
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void loadPlaylist(final long maxAgeMillis) {
        // Asks the manager service to load the saved playlist file no older than maxAgeMillis. The
        // answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
        // leads to expandPlaylist.
        final Intent intent =
                new Intent("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.action.LOAD",
                           null,
                           this,
                           Audio618333_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar color was found, so the control bar keeps its background. The accent
        // is applied in every case, and -1 makes applyThemeColors derive it from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout llLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llLayout != null) {
                llLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    private SeekBar seekBar;

    private TextView titleView;

    private void setTrackTitleText(final String text) {
        // statusText is updated even when the title view is missing, so later comparisons still
        // see the intended text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Set on connect and cleared only in onDestroy, so it stays non-null after onStop unbinds;
     * isPlayingCurrentPlaylist and the click handlers can still reach it.
     */
    private AudioService audioService;
    /**
     * A requested start row, cleared back to -1 by whichever of refreshPlaylistAdapter or
     * onServiceConnected consumes it first.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; onCreate
     * starts it at false.
     */
    private boolean playlistPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            // The binder is this app's LocalBinder, and the service is read from its
            // serviceReference. The result may be null, which the checks below allow for.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            updateControls();

            // If the service is paused on this playlist, the time label resumes blinking.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is the same playlist replaces this screen's
                // object, so the screen, the adapter and the service share one instance; index
                // changes made by either side are seen by both.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service list receives this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A requested autoplay row wins over playlistPending, and both are cleared once a
                // track is started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPending = false;
                } else if (playlistPending) {
                    playTrack(0);
                    playlistPending = false;
                }
            }

            // The indicators use getShuffleMode and getRepeatMode, which prefer the saved
            // preferences over the playlist's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService is kept, so the UI still reads from the old
            // reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            // The cache file is chosen and the older per-screen file merged before the sync task
            // starts, so the task sees the entries from the file selected here.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio618333_cache.dat");

            // Reconciles the playlist's cache records with the files and the player; onStop
            // cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio618333.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            pendingService = null;
        }
    };

    // Toggles the current time's visibility while playback is paused.
    private BlinkTimer blinkRunner =
            new BlinkTimer(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // Each tick flips visibility. blinkVisible starts false, so the first
                            // tick hides the label and the next shows it again; resetBlink stops
                            // the timer and forces the label visible.
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(
                                        blinkVisible ?
                                                View.VISIBLE :
                                                View.INVISIBLE);
                                blinkVisible = !blinkVisible;
                            }
                        }
                    });

    /**
     * Updates the controls from the playback service's broadcasts, which onStart subscribes to.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about a playlist other than the one on screen are dropped, so another
            // screen's playback cannot change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev868107.app1064654.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString =
                        intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.STATE");
                intent.getIntExtra("com.mivorio.dev868107.app1064654.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown name, so the STATE extra must be exactly
                // a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button, stops blinking and zeroes the bar and time
                    // before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        resetBlink();

                        // The title is blanked only if it shows something other than no_track,
                        // which keeps the no_track text that updateControls set.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        // Playing runs the full refresh, which also starts the one-second progress
                        // ticker.
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the rows show the new playback
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev868107.app1064654.broadcast.POSITION_CHANGED".equals(action)) {
                // Nothing happens until the seek bar has been looked up; the label shows the same
                // position formatted by TimeFormatter.
                if (seekBar != null) {
                    final int seekPosition =
                            intent.getIntExtra("com.mivorio.dev868107.app1064654.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev868107.app1064654.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped and the title shows something other than no_track is blanked instead;
                // for example, "Song A" arriving after a stop shows "".
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if (!"com.mivorio.dev868107.app1064654.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev868107.app1064654.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this block; a TRACK_CHANGED broadcast is received but changes
                // nothing. A null message leaves the title as it is.
                final String message =
                        intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies the results of the playlist manager's load, expand, save and error broadcasts to the
     * screen and to the playback service.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out against the old playlist before it is replaced: true when the service
                // exists and either holds no playlist or holds the same one. For example, with no
                // service it is false and the service is not updated below.
                boolean isPlayingCurrentPlaylist = true;

                if (audioService == null
                        || (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlayingCurrentPlaylist = false;
                }

                // The modes are captured before replacement so the new list carries the user's
                // current repeat and shuffle choice and not whatever the file stored.
                final Playlist.RepeatMode pendingRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode pendingShuffleMode = getShuffleMode();

                // The manager hands the list over through a static slot and not in the broadcast
                // extras.
                final Playlist newPlaylist = Audio618333_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = pendingRepeatMode;
                    playlist.shuffleMode = pendingShuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back, and savePlaylist also stores it in the
                    // manager's loaded-playlist slot.
                    savePlaylist();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    // If the service is paused on this list, the blinking resumes after the
                    // refresh.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to rebuilding the list from the resource arrays through
                // the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a load, except that nothing is saved here; expandPlaylist asked the
                // manager to save after expanding.
                boolean isPlayingCurrentPlaylist = true;

                if (audioService == null
                        || (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlayingCurrentPlaylist = false;
                }

                final Playlist.RepeatMode pendingRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode pendingShuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio618333_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = pendingRepeatMode;
                    playlist.shuffleMode = pendingShuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // A PLAYLIST_SAVED broadcast changes nothing. For ERROR, only ERROR_EXPANDING
                // stops the spinner, and valueOf throws if the STATUS extra is not a
                // PlaylistStatus name.
                final String statusName =
                        intent.getStringExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev868107.app1064654.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev868107.app1064654.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void applyPlaylistToService(final Playlist newPlaylist) {
        // With no service or no new list, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list equals this screen's current playlist, no index fix is
                // needed and only the playback state is copied. A service list that is not the
                // same playlist at all ends the method, so another screen's playback is left
                // alone.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first as an item and
                    // then by URI, and -1 means not found.
                    int startIndex = servicePlaylist.getCurrentIndex();
                    if (startIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(startIndex),
                                                  audioService.getCurrentItem())) {
                        // Try to set index using service's current track item.
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            startIndex = newPlaylist.indexOf(currentItem);
                            if (startIndex == -1) {
                                startIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            startIndex = -1;
                        }
                    }

                    // An index that is not valid, such as -1 when the item is absent, leaves the
                    // new list's own index unchanged.
                    if (newPlaylist.isValidIndex(startIndex)) {
                        newPlaylist.setCurrentIndex(startIndex);
                    }
                }

                // The new list inherits the service's playback state, so the rows show the right
                // state straight away.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no list, or its list was equal to or the same as this
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean hasCachedFile(final String cacheFileUri) {
        // Needs a bound cache service and a non-empty URI, then checks that the entry's file
        // exists on disk. CacheSyncTask calls it from its background thread.
        return audioCacheService != null && cacheFileUri != null && cacheFileUri.length() > 0
                && new File(audioCacheService.getEntryFilePath(cacheFileUri)).exists();
    }

    private boolean blinkVisible = false;

    private void resetBlink() {
        // Stopping the timer alone could leave the label hidden mid-blink, so it is forced visible
        // afterwards.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playback of another playlist counts as not playing, so exactly one of play and pause is
        // visible. For example, with the service playing a different list, play shows and pause
        // hides.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private int toolbarColor;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // The service gets this screen's playlist before the play intent; the index sent
                // is the playlist's current index, or 0 with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                    intent.putExtra("com.mivorio.dev868107.app1064654.extra.TRACK_INDEX",
                                    playlist != null ?
                                            playlist.getCurrentIndex() :
                                            0);
                    intent.putExtra("com.mivorio.dev868107.app1064654.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service only when a reference exists; otherwise the tap
                // is ignored.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves tracks itself. Otherwise only the
                // local index moves and the rows redraw, and no playback starts.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // next() is told the move is MANUAL, while the service path sends its next action.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode also stores the choice
                // and shows the toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The content view of the track-info dialog, inflated in onCreateDialog and read by
     * refreshTrackInfoViews and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Saved scroll offset of the dialog's scroll view, restored after the description is set.
     */
    int trackInfoScrollY;

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds the playback service with BIND_AUTO_CREATE. The guard keeps a
        // pending bind from being repeated.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            final Intent intent =
                    new Intent("com.mivorio.dev868107.app1064654.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra("com.mivorio.dev868107.app1064654.extra.PLAYER_TYPE", 0);
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound while the screen is started; once connected it selects the
        // cache file and the sync pass starts.
        if (!cacheBound) {
            // A failed bind leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop sets it back to null,
        // so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev868107.app1064654.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev868107.app1064654.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev868107.app1064654.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev868107.app1064654.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev868107.app1064654.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev868107.app1064654.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev868107.app1064654.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the services connect. On a first start audioService is null and the controls
        // show the no_track state; on later starts the kept reference may show real playback at
        // once.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio618333_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) may interrupt the background pass, and AsyncTask then skips
            // onPostExecute, so no redraw reaches a stopped screen.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or when a bind is still pending. audioService is kept until onDestroy,
        // so playTrack can bind again.
        if (serviceBound || bindingPending) {
            // A bind that is still pending is also undone, since unbindService covers a connection
            // that has not called back yet.
            unbindService(playServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so updateControls and setTrackTitleText find them again
        // after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private void restoreListPosition() {
        // Scrolls to the saved first row, 0 when nothing was saved.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Saves the player's state and the list position to prefs
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, and it is stored as 0. commit writes
            // synchronously before returning.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        // Stored only when a playlist exists; the state is the enum name.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SETTINGS_FILENAME, MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatPref returns OFF when nothing is saved, so the playlist and service fallbacks
        // run only if getPrefs gives null.
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same rule as getRepeatMode: a missing preference reads as SEQUENTIAL, so the fallbacks
        // need a null preferences object.
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Loads the repeat preference from app's prefs
    private Playlist.RepeatMode loadRepeatPref() {
        final SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name.
        return prefs != null ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString(
                                PREF_REPEAT_MODE,
                                Playlist.RepeatMode.OFF.name())) :
                null;
    }

    // Loads the shuffle preference from app's prefs
    private Playlist.ShuffleMode loadShufflePref() {
        final SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
        // constant name.
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString(
                                PREF_PLAYLIST_MODE,
                                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service reference and a playlist exist and isSamePlaylist matches them;
        // most UI updates depend on this check.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Set in onCreate. Many methods call getAdapter on it without a null check, so they depend on
     * onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu is built, and kept null when the refresh action is not needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can replay
     * it; it is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Only expandable playlists need the refresh item; onCreateOptionsMenu removes it otherwise.
     */
    private boolean needRefreshAction;

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress. Without the item, the
        // request is remembered in progressPending.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // progressPending is cleared even when there is no item, so a stop before the menu exists
        // cancels the pending start.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }

        progressPending = false;
    }

    private CacheSyncTask cacheTask;

    private boolean playlistExpandable;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio618333_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared NavigationHelper using the "material" key.
        return sharedHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from the activity_000_classes array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void updateControls() {
        // Looked up on every call, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is live only while the service plays this screen's playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it still shows
                    // no_track, so text set by a NOW_PLAYING_TEXT broadcast is not overwritten.
                    if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    final int progress = audioService.getCurrentPosition();
                    // -1 means the position is unknown, so the bar and label show zero.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second ticker; progressRunnable reposts itself while
                        // playback continues.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(final SeekBar seekBar,
                                                                final int progress,
                                                                final boolean fromUser) {
                                // Only user drags seek. Progress set by the ticker or by
                                // broadcasts has fromUser false and is ignored, which keeps those
                                // updates from seeking. A drag while another list plays moves only
                                // the label.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(final SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(final SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or playback of another list, everything resets to the no_track
                // state and the rows redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                resetBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set when the info dialog is shown and cleared by its OK or cancel. It is saved, and a true
     * value on recreation makes onCreate load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;

    private boolean isNewBadHtml(final String badHtml) {
        // Null gives false. For example, with lastBadHtml null and a URI of "x" the result is
        // true, so a Shoutcast fetch starts.
        return (badHtml != null && !badHtml.equals(lastBadHtml));
    }

    private void refreshPlaylistAdapter() {
        // Nothing happens before onCreate has created the list.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call with this activity as its click and
        // context-menu listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                                        this,
                                        this,
                                        playlist,
                                        R.layout.audio_list_row_audio618333));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied after every adapter refresh.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean sameServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different list,
                // so current playback is never interrupted. The request is cleared either way; for
                // example, while the service is playing, autoPlayTrack becomes -1 and nothing
                // starts.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playlistPending) {
                    // With no autoplay request and nothing pending, the method ends here.
                    return;
                }
                final boolean sameServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameServicePlaylist)) {
                    playTrack(0);
                }
            }

            // Reached after either branch, so a pending first-track play is consumed even when the
            // service was busy.
            playlistPending = false;
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Updates only while a seek bar exists, and reposts every 1000 ms only while the
            // service reports playing, so the loop stops by itself on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        // -1 is passed through as is; ProgressBar clamps it to its minimum, while
                        // the label shows 0:00.
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fetch is over, so its task and item are dropped before the dialog is built.
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Posted to the main-thread handler because fetch callbacks may arrive from other
            // threads.
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // The progress dialog is removed and not just dismissed, so the next
                            // showDialog rebuilds it.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String titleString;
                            String shoutcastString;
                            // ShoutcastInfo.empty() is compared by reference; an empty info yields
                            // just the item title and no Shoutcast section.
                            if (info != null && info != ShoutcastInfo.empty()) {
                                final String newline = System.getProperty("line.separator");
                                // A non-empty song title goes under the item title after two line
                                // separators, for example "Station" + "\n\n" + "Song".
                                titleString =
                                        info.getSongTitle().length() > 0 ?
                                                item.title +
                                                newline + newline +
                                                info.getSongTitle() :
                                                item.title;
                                // A non-zero status shows as online, zero as offline.
                                final int statusResId = info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline;
                                shoutcastString = getString(statusResId) + newline +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                            } else {
                                titleString = item.title;
                                shoutcastString = "";
                            }
                            trackTitle = titleString;
                            trackShoutcast = shoutcastString;
                            // Artist, album and year are blanked so refreshTrackInfoViews hides
                            // those sections.
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackDescription = item.description;
                            // A newly shown dialog starts scrolled to the top.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showDialog leads to onPrepareDialog, which fills the views through
                            // refreshTrackInfoViews.
                            showDialog(DIALOG_TRACK_INFO);
                            isNewBadHtml(item.uri);
                        }
                    });
        }
    }

    // Context menu groups; the group ids 1-3 also serve as permission request codes.
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_CACHED = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE_DOWNLOAD = 19;

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the row position, as onItemContextMenu adds every entry with the
        // position as its id; -1 means no row and goes to super.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // Track info only stores the item and opens the progress dialog; onPrepareDialog starts
        // the fetch.
        if (groupId == CONTEXT_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent = null;

        switch (groupId) {
            // With settings write access, the storage-permission step runs next; without it, the
            // user is first sent to the system settings screen. The group id doubles as the
            // request code.
            case CONTEXT_RINGTONE:
                if (enableRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(CONTEXT_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_NOTIFICATION_SOUND:
                if (enableNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(CONTEXT_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case CONTEXT_ALARM_SOUND:
                if (enableAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(CONTEXT_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_ALARM_SOUND, position);
                    }
                }
                break;

            // The share text comes from buildNowPlayingText, with the app name as a fallback, and
            // is sent as a plain-text ACTION_SEND.
            case CONTEXT_SHARE:
                if (enableShare) {
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String message = buildNowPlayingText(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppDetails.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only downloadable, non-live items are offered download-and-play.
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching, and so
                        // replacing, another one built from an equal intent.
                        final int requestCode = IdGenerator.nextId();

                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        // The play intent names the row, the playlist id, the manager's key prefix
                        // and, when non-empty, the title.
                        final Intent playIntent =
                                new Intent("com.mivorio.dev868107.app1064654.audio.action.PLAY",
                                        null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev868107.app1064654.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev868107.app1064654.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev868107.app1064654.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev868107.app1064654.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio618333_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev868107.app1064654.extra.TITLE", title);
                        }

                        // A PendingIntent for the manager's load of this playlist file travels
                        // inside the play intent.
                        final Intent loadIntent =
                                Audio618333_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(
                                "com.mivorio.dev868107.app1064654.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        final PendingIntent pendingAutoPlay =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        // The autoplay intent goes to the cache service either by a direct call
                        // when bound or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent that
                        // starts the service.
                        if (pendingAutoPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingAutoPlay);
                            } else {
                                intent = new Intent("com.mivorio.dev868107.app1064654.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev868107.app1064654.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.mivorio.dev868107.app1064654.extra.AUTOPLAY_INTENT",
                                        pendingAutoPlay);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // When bound, the cache service is called directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY false starts it.
            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev868107.app1064654.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev868107.app1064654.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play entries go through playTrack with the same row.
            case CONTEXT_PLAY:
            case CONTEXT_PLAY_CACHED:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_PAUSE:
                // Pause and stop act only on the current row of the list the service is playing,
                // matching the condition under which the menu offers them.
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                break;

            case CONTEXT_STOP:
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                break;

            case CONTEXT_REWIND:
                // On the playing row the service seeks to 0 and the cache entry's size is reset;
                // on any other row only the cache entry is reset, and only when bound. The list
                // redraws only if something changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getUrl(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntrySize(playlist.getUrl(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_DELETE_DOWNLOAD:
                // Like download, this uses a direct call when bound and otherwise a DELETE intent
                // to the cache service.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev868107.app1064654.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                // Group ids not handled here go to the base class.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as -1, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(final ContextMenu menu, final int position) {
        // Each entry uses its group id for the action and the row position as its item id; rows
        // outside the playlist get no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                // Track info and play are always offered for a valid item.
                menu.add(CONTEXT_PLAY, position, 0, R.string.audio_context_menu_play);

                // Pause, stop and rewind act on the current track of the playlist the service holds.
                if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                    menu.add(CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    menu.add(CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                    menu.add(CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }

                // Cache entries depend on the cache state: a pending download offers cancel, a
                // cached file offers play cached and delete, and otherwise both download choices
                // appear.
                if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (audioCacheService.isPending(item.uri)) {
                        menu.add(CONTEXT_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService.isCached(item.uri)) {
                        menu.add(CONTEXT_PLAY_CACHED, position, 0, R.string.audio_context_menu_play_cached);
                        menu.add(CONTEXT_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(CONTEXT_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        menu.add(CONTEXT_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    }
                }
            } else {
                // With no item only the generic header is set, but the sound and share entries
                // below are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
            if (enableRingtone && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE,
                        position, 0, R.string.audio_context_menu_ringtone);
            }

            if (enableNotificationSound) {
                menu.add(CONTEXT_NOTIFICATION_SOUND,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (enableAlarmSound) {
                menu.add(CONTEXT_ALARM_SOUND,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (enableShare) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item always shows in the action bar with the share icon.
        if (enableShareMenu) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The checked shuffle entry follows getShuffleMode: SEQUENTIAL checks off, anything else
        // checks on.
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem shuffleItem = shuffleSubMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF and any unexpected mode check the off entry.
                final Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                final MenuItem repeatItem = repeatSubMenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The current-track item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the rebuild so it can be restored after the
                // adapter refresh.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // A prepared service's track comes first: "listening to" plus its title, then its URI
            // when shareable. Otherwise the playlist's current item is used, and an empty result
            // falls back to the app name.
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppDetails.getName(this, accentColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            // Shuffle choices leave handled false, so the return value comes from the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    private String buildNowPlayingText(final AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then "
        // " and the URI when shareable, all wrapped in the listening_to string.
        String message = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            message = item.title;

            // The parentheses appear only when at least one of artist, album or year is present,
            // and the parts are joined with ", ".
            if (hasArtist || hasAlbum || hasYear) {
                message += " (";
                if (hasArtist) {
                    message += artist;
                    if (hasAlbum) {
                        message += ", " + album;
                    }
                    if (hasYear) {
                        message += ", " + year;
                    }
                } else if (hasAlbum) {
                    message += album;
                    if (hasYear) {
                        message += ", " + year;
                    }
                } else if (hasYear) {
                    message += year;
                }
                message += ")";
            }

            if (item.isShareable()) {
                final String url = item.uri;
                if (message.length() > 0) {
                    message += " ";
                }
                message += url;
            }
        } else if (item != null) {
            final String url = item.uri;
            if (url != null && url.length() > 0) {
                message = item.uri;
            }
        }

        return getString(R.string.listening_to, message);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio618333_activity_title);
        // The music-control stub is inflated into place. NO_ID keeps the inflated layout's own
        // root id, which onToolbarSwatchReady looks up as music_controls.
        final ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler; there is no null check before it is used.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppDetails.getIdentifier(this);
        }

        boolean hasTrackInfo = false;

        // Restores the dialog, title, spinner and permission state saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved pending item means a fetch was under way; hasTrackInfo then forces a zero
            // maximum age when loading.
            if (pendingTrackItem != null) {
                hasTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
            pendingRequestCode = savedInstanceState.getInt(STATE_PENDING_REQUEST_CODE, -1);
            pendingItemIndex = savedInstanceState.getInt(STATE_PENDING_ITEM_INDEX, -1);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // The launch intent may ask for a track to play at once; it is consumed when both the
            // list and the service are ready.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        playlistPending = false;
        // When the manager is idle, the resource arrays decide the path. An expandable list is
        // loaded from the saved file, and a fixed list is built at once from the arrays.
        if (!Audio618333_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio618333_track_types, R.array.Audio618333_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a plain start passes 86,400,000 ms, while a restore with the info
                // dialog open or a fetch pending passes 0.
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? ONE_DAY_MILLIS : 0L);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = PLAYLIST_KEY;
                final Playlist.PlaylistBuilder resourceBuilder = builder.setResources(this,
                        R.array.Audio618333_track_files,
                        R.array.Audio618333_track_titles,
                        R.array.Audio618333_track_descriptions,
                        R.array.Audio618333_track_types);
                resourceBuilder.loadType = Playlist.LoadType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                // The fixed list is shown right away, which may also trigger autoplay if the
                // service is already connected.
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With the manager busy, the flags are recomputed only on a fresh start, since a
            // restore already brought them back; the result arrives later by broadcast.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio618333_track_types, R.array.Audio618333_track_files);
            }
            if (Audio618333_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the theme colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same content layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its result cannot arrive at a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        // The only place the service reference is cleared.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch is in flight.
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            final View svView = trackInfoView.findViewById(R.id.scrollview);
            if (svView != null) {
                trackInfoScrollY = svView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
        outState.putInt(STATE_PENDING_REQUEST_CODE, pendingRequestCode);
        outState.putInt(STATE_PENDING_ITEM_INDEX, pendingItemIndex);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
        // expand, SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refreshAds();

            final PlaylistStatus status = Audio618333_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    private void expandPlaylist() {
        final Intent intent =
                new Intent("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.action.EXPAND",
                           null,
                           getApplicationContext(),
                           Audio618333_PlaylistManager.class);
        // The manager is seeded with a new list that has this screen's key, modes and id before it
        // fills the list from the resource arrays.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = PLAYLIST_KEY;
        builder.loadType = Playlist.LoadType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio618333_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio618333_track_files);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio618333_track_titles);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio618333_track_descriptions);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio618333_track_types);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the EXPANDED handler does not save.
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        final Intent intent =
                new Intent("com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.action.SAVE",
                           null,
                           this,
                           Audio618333_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the list from its static slot, so it must be set before the service
        // starts.
        Audio618333_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // Shuffling the local list reorders it right away.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when it does not hold the same tracks as the
            // local list, or when there is no local list.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences appPrefs = getPrefs();
        if (appPrefs != null) {
            final SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                // Stored with commit, and getShuffleMode reads it back first from then on.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton ib =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int color;

            // SEQUENTIAL shows the shuffle icon in activeColor; SHUFFLE keeps the icon and uses
            // themeColor.
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;

                case SHUFFLE:
                    color = themeColor;
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // The service gets the mode directly, and the local playlist gets it too.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences appPrefs = getPrefs();
        if (appPrefs != null) {
            final SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                // Stored with commit, and getRepeatMode reads it back first from then on.
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView iv =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;

            // OFF uses activeColor with the plain repeat icon. ONE_TRACK switches to the
            // repeat-one icon, and ALL_TRACKS uses the plain icon; both are tinted themeColor.
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        // The screen's layout is audio_main.
        setContentView(R.layout.audio_main);
    }

    private void showConfirmDialog(final String messageText,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                    .setMessage(messageText)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }

    private void requestStoragePermissionAndSet(final int requestCode,
                                                final int index) {
        // The pending values are stored first so the asynchronous paths below can use them.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // With no permission, a rationale dialog asks first when the system says to show one;
        // otherwise the request goes out with the group id as its code, and the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog,
                                                  final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio618333.this,
                                            new String[]{permission},
                                            pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {permission},
                    requestCode);
            return;
        }

        // With the permission held, the group maps to a ringtone type: 1 → 1, 2 → 2, 3 → 4. The
        // pending values are cleared afterwards.
        switch (requestCode) {
            case CONTEXT_RINGTONE:
                setRingtoneFromItem(index, 1);
                break;

            case CONTEXT_NOTIFICATION_SOUND:
                setRingtoneFromItem(index, 2);
                break;

            case CONTEXT_ALARM_SOUND:
                setRingtoneFromItem(index, 4);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        // OK opens the system write-settings screen for this package, and the result arrives in
        // onActivityResult under code 50. Cancel, back or dismissal clears the pending request.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog,
                                              final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(
                                        Uri.parse("package:com.mivorio.dev868107.app1064654"));
                                startActivityForResult(
                                        intent, REQUEST_PERMISSION_SYSTEM_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_RINGTONE:
                // An empty result array, as when the request is cancelled, does nothing. The row
                // comes from pendingItemIndex, which also survives recreation through the saved
                // state.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, 1);
                }
                break;

            case CONTEXT_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, 2);
                }
                break;

            case CONTEXT_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including codes passed to super.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Kept apart from the request codes 1 to 3 used by the storage-permission path.
     */
    private static final int REQUEST_PERMISSION_SYSTEM_SETTINGS = 50;

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        // After the settings screen, the flow moves to the storage-permission step if write access
        // was granted; otherwise the pending request is dropped.
        if (requestCode == REQUEST_PERMISSION_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the open track-info dialog's views from the track fields; nothing is done until the
     * dialog has been created and showingTrackInfo is set.
     */
    private void refreshTrackInfoViews() {
                // Every section follows one rule: a non-empty value shows the heading, the divider
                // line and the text, and an empty or null value hides all three. A blank title
                // shows the track_has_no_title string instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View bottomView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (bottomView != null) {
                            bottomView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (bottomView != null) {
                            bottomView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    bottomView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (bottomView != null) {
                            bottomView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (bottomView != null) {
                            bottomView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    bottomView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (bottomView != null) {
                            bottomView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (bottomView != null) {
                            bottomView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    bottomView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (bottomView != null) {
                            bottomView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (bottomView != null) {
                            bottomView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    bottomView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (bottomView != null) {
                            bottomView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(
                                            R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description is
                                // laid out; scrolling before layout could be lost.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (bottomView != null) {
                            bottomView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog, so the info dialog refills its views each time and the
        // progress dialog starts a new fetch each time it opens.
        switch (id) {
            case DIALOG_TRACK_INFO:
                refreshTrackInfoViews();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams fetch Shoutcast status only when isNewBadHtml is true for the
                    // URI; otherwise the dialog opens at once with empty info.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            final ShoutcastInfoTask.DownloadListener shoutcastListener =
                                    new ShoutcastInfoListener(this, item);
                            final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        return;
                    }

                    pendingTrackItem = item;
                    // A failed read still calls back; cancelling the progress dialog is what
                    // stops a running task.
                    final TrackInfoCallback metadataListener =
                            new TrackInfoLoadedCallback(this, item);

                    // Assets are read through a file descriptor at audioFolder + "/" + uri when a
                    // folder is set. For example, folder "audio" and URI "a.mp3" open
                    // "audio/a.mp3".
                    if (item.isAsset()) {
                        final AssetInfoTask fileTask = new AssetInfoTask(metadataListener);
                        metadataTask = fileTask;
                        try {
                            final String fromUri = item.uri;
                            final String audioFolder = playlist != null ? playlist.audioFolder : null;
                            final String filePath = audioFolder != null && !"".equals(audioFolder) ?
                                    audioFolder + "/" + fromUri :
                                    fromUri;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // then shows the dialog without metadata.
                            fileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(
                                        new ShowTrackInfoRunnable(this, item));
                            }
                        }
                        return;
                    }

                    // Any other item is read from its URI by RemoteInfoTask.
                    final RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }

                // No pending item: the progress dialog is dismissed and the failure toast shown.
                if (handler != null) {
                    handler.post(
                            new TrackInfoFailedRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated each time the dialog is created; OK or cancel clears showingTrackInfo
                // so a later save does not reopen it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(
                                        android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(
                                                    final DialogInterface dialog, final int which) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public final void onCancel(
                                                    final DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and clears its state.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                    // removeDialog makes the next showDialog build a new progress
                                    // dialog instead of reusing this one.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called by ShoutcastInfoListener when the stream's status page has been read; info may be
     * ShoutcastInfo.empty().
     */
    static void showTrackInfo(final Audio618333 screen, final AudioItem item, final ShoutcastInfo info) {
        // Delegates to the instance method, which does its dialog work on the main-thread handler.
        screen.showTrackInfo(item, info);
    }

    /**
     * Drops the finished fetch and its item, so a later save does not store a stale
     * GettingTrackInfo item.
     */
    static void hideTrackInfoProgress(final Audio618333 screen) {
        screen.metadataTask = null;
        screen.pendingTrackItem = null;
    }

    static void refreshTrackInfoViews(final Audio618333 screen) {
        // Lets code outside the activity refill the open dialog's views.
        screen.refreshTrackInfoViews();
    }

    /**
     * Only the saved scroll offset is reset.
     */
    static void clearTrackInfoFields(final Audio618333 screen) {
        screen.trackInfoScrollY = 0;
    }
}
