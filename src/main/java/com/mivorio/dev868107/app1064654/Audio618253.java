/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback by binding to AudioService and sending it intents. The playlist is either built
 * directly from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio618253_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the title, seek bar, time labels and
 * play/pause buttons in step with the service. When the cache service connects, a CacheSyncTask
 * matches cache entries against files on disk and the service's playback state. Services are bound
 * and receivers registered in onStart and released in onStop, so service fields and lazily found
 * views are only valid between those calls.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Implements View.OnClickListener for the playback buttons. It also implements the adapter's
 * item-click and context-menu callbacks, so row taps and long presses on the playlist land in
 * onItemClick and onItemContextMenu.
 */
public class Audio618253 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared helper whose only use here is isParentReachable, which asks it about this activity
     * with the "material" key.
     */
    private static MivorioActivity.NavigationHelper themeChecker = new MivorioActivity.NavigationHelper();
    /**
     * Body of the DIALOG_TRACK_INFO dialog, inflated in onCreateDialog. refreshTrackInfoViews
     * fills it, and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view. It is saved and restored across
     * recreation, applied in a posted runnable once the description is set, and reset to 0 for
     * each newly fetched item.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings hold the text the info dialog shows. A null or empty artist, album,
     * year, shoutcast or description hides that field's heading, line and text together; an empty
     * title shows the "no title" string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only from the context-menu choice until
     * showTrackInfo, a cancel or a failure clears it. It is saved as a parcelable, so a recreated
     * activity knows a fetch was pending.
     */
    AudioItem trackInfoItem;
    /**
     * Live stream URL compared by isNewHtml: when the item's URL equals it, the stream info fetch
     * is skipped. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered, so the null checks in
     * onStart stop a second registration and those in onStop stop a second unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background color given to the music_controls layout when onToolbarSwatchReady receives a
     * non-white swatch.
     */
    private int swatchColor;
    /**
     * Tint for active controls and text. applyToolbarColors recomputes it; updateShuffleIcon and
     * updateRepeatIcon use it for the SHUFFLE, ONE_TRACK and ALL_TRACKS states.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive indicators, derived from primaryColor and the toolbar theme in
     * applyToolbarColors. It equals primaryColor when the theme attribute is missing.
     */
    private int secondaryColor = -536870913;
    /**
     * Rotation of the default display, recorded in onCreate; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. The
     * service connection plays it and resets it to -1. refreshList resets it to -1 whether or not
     * it plays it.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It stays null until onCreateOptionsMenu keeps it, and is null again
     * when the menu drops refresh. startRefreshSpinner falls back to progressWhenReady while it is
     * null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was requested before refreshMenuItem existed. onCreateOptionsMenu
     * then starts it. It is saved so a pending spinner survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is set only for expandable playlists, since only
     * those can be expanded again.
     */
    private boolean refreshActionPending;
    /**
     * True while the track-info dialog is meant to be open. showTrackInfo sets it; the dialog's OK
     * button and cancel clear it. It is saved, and refreshTrackInfoViews does nothing while it is
     * false.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter. onServiceConnected may swap in the service's own instance
     * when isSamePlaylist matches, and the manager receivers replace it with the loaded playlist.
     */
    private Playlist playlist;
    private ActiveTask activeTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appColor = -1;
    /**
     * Context-menu action (CONTEXT_RINGTONE, CONTEXT_NOTIFICATION_SOUND or CONTEXT_ALARM_SOUND)
     * waiting on a permission dialog or the system settings screen, with -1 meaning none. It is
     * saved in instance state so the answer can be applied after recreation.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position for pendingRequestCode, -1 when none. onRequestPermissionsResult and
     * onActivityResult read it when the user returns.
     */
    private int pendingRequestArg = -1;
    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * These flags gate both the context-menu entries and their handlers. All of them start true
     * here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInOptions = true;
    /**
     * Visibility the next blink tick gives the current-time label. Each tick flips it, so the
     * label alternates between shown and hidden.
     */
    private boolean textBlinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the activity's thread. Task callbacks
     * use it to change dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * When true, the next service connection or refreshList starts track 0, then clears it.
     * onCreate sets it false.
     */
    private boolean refreshPending;
    /**
     * Whether the playlist goes through the playlist manager rather than being built from
     * resources. onStop saves and onRestart reloads only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
     * null, because the UI can run before the connection arrives.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService so onStart does not bind again while a connection
     * is pending. onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through a reference held by the binder; get() may return
            // null, which the null checks below allow for.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs after audioService is assigned, because refreshPlaybackUi only enables the seek
            // bar when the service is present and holds this playlist.
            refreshPlaybackUi();

            // A service that was already paused on this playlist resumes the blinking time label
            // the Paused broadcast would otherwise have started.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist from its start, without auto-resume. When
                // the service already holds the same playlist, the activity adopts the service's
                // instance so both share the current index and state. A different playlist in the
                // service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter is pointed at the adopted instance too, otherwise rows would
                    // reflect the old copy's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }


                // An auto-play request takes precedence over refreshPending, and both are cleared
                // so refreshList does not start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons come from the stored preferences, which may differ from what the service's
            // playlist carried.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Points the cache service at the shared cache file and passes this activity's own
            // cache file name to mergeAndDelete before syncing.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio618253_cache.dat");
            // A fresh task is needed per connection because an AsyncTask runs once; onStop cancels
            // it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio618253.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // activeTask is dropped together with the cache binding.
            activeTask = null;
        }
    };
    /**
     * Each tick toggles the current-time label to give the paused blink. Playback broadcasts start
     * it on Paused, and stopBlink stops it and makes the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        textBlinkOn = !textBlinkOn;
                    }
                }
            }
    );
    /**
     * Self-rescheduling seek bar refresher, first posted by refreshPlaybackUi while the service is
     * playing.
     */
    private ProgressUpdater progressUpdater = new ProgressUpdater();

    /**
     * Sets a ringtone, notification or alarm sound once write-external-storage is granted. With
     * the grant it acts at once and clears the pending pair. Otherwise it keeps the pair and asks,
     * reusing the CONTEXT_* code as the permission request code so onRequestPermissionsResult can
     * tell which sound was asked for. Example: requestSetSound(CONTEXT_ALARM_SOUND, 5) with the
     * grant calls setRingtoneFromItem(5, TYPE_ALARM).
     */
    private void requestSetSound(int requestId, int position) {
        pendingRequestCode = requestId;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestId) {
                case CONTEXT_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_NOTIFICATION_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_ALARM_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared only on this path; the asking paths keep the pair for
            // onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain why permission is needed.
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is the CONTEXT_* value stored above, so
                                    // the result callback routes it to the matching sound type.
                                    ActivityCompat.requestPermissions(Audio618253.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                   break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel, or any button other than OK, abandons the request.
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    }
            );
         }
        else {
            // No rationale is needed, so the system dialog is shown directly with the CONTEXT_*
            // code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // String array of parent activity class names, taken from resources.
        return getResources().getStringArray(R.array.activity_000_classes);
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
        return getString(R.string.Audio618253_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pending fetch item, the dialog's texts and scroll, the spinner and refresh
        // flags, the status text and any pending permission request. onCreate reads them back.
        super.onSaveInstanceState(outState);

        // A pending fetch is recorded so onCreate treats track info as about to be shown and loads
        // the playlist with a zero age limit.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored trackInfoScrollY is still written below.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestArg", pendingRequestArg);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only calls super; the saved values are read in onCreate instead.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lays out the controls, restores saved state, reads the auto-play extra, then gets the
        // playlist: by waiting on a busy playlist manager, by asking it to load, or by building
        // one from resources. Ads, the display rotation and the toolbar tints are set up last.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio618253_activity_title);

        // The music_controls stub is inflated from R.layout.music_controls. With an inflated id of
        // NO_ID, the inflated view keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Playback controls.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Hint to allow recycler view optimization.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app identifier as not yet looked up. It is passed to AppDetails.getName for
        // the fallback share text.
        if (appColor == -1) {
            appColor = AppDetails.getIdentifier(this);
        }

        // True when the dialog was open or a fetch was pending before recreation. It forces a
        // fresh playlist load.
        boolean showingTrackInfoBeforeTask;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoBeforeTask = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as showing track info even if the dialog had not opened yet.
            if (trackInfoItem != null)
                showingTrackInfoBeforeTask = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes back into the title view right away, before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestArg = savedInstanceState.getInt("PendingRequestArg", -1);
        }
        else {
            showingTrackInfoBeforeTask = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no automatic start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. On a fresh create the refresh action still follows
        // expandability, and an expand in progress restarts the spinner, deferred until the menu
        // exists.
        if (Audio618253_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                refreshActionPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio618253_track_types, R.array.Audio618253_track_files);
            if (Audio618253_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        else {
            // Expandable playlists are requested from the manager. The age limit is 0 when track
            // info is involved and one day otherwise; for example, recreating with the info dialog
            // open calls loadPlaylist(0).
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio618253_track_types, R.array.Audio618253_track_files);
            if (playlistExpandable) {
                refreshActionPending = true;
                loadPlaylist(showingTrackInfo || showingTrackInfoBeforeTask ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A playlist that is not expandable is built directly from the resource arrays.
                // Its playlistKey and playlistId must stay the same as in expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio618253/playlist_1064654_868107_618253";
                Playlist.PlaylistBuilder resourceBuilder = builder.setResources(this, R.array.Audio618253_track_files, R.array.Audio618253_track_titles, R.array.Audio618253_track_descriptions, R.array.Audio618253_track_types);
                // Resource playlists load automatically and take shuffle and repeat from stored
                // preferences. The class name serves as playlist id, so isSamePlaylist can match
                // the service's copy.
                resourceBuilder.loadType = Playlist.LoadType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = this.getClass().getName();
                playlist = resourceBuilder.build();
                // Only this branch has a playlist at once; the other branches fill the list when
                // the manager broadcasts.
                refreshList();
            }
        }

        // Override volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner ad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner into the contentAdLayout container; onDelayedAdLoad repeats this.
        AdManager.loadAd(this, contentAdLayout);

        // Get display object.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Rotation is recorded only when a default display exists.
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 equals Color.WHITE, so the tints come from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInOptions) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Keeping the item reference is what lets later startRefreshSpinner and stopRefreshSpinner
        // calls reach it.
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestId, String permissions[], int[] grantResults) {
        switch (requestId) {
            case CONTEXT_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestId, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist. Playback broadcasts and most controls depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The service is bound with its START action and player type 0, and is created if not
            // yet running.
            Intent intent = new Intent("com.mivorio.dev868107.app1064654.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev868107.app1064654.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound again in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Service broadcasts for state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev868107.app1064654.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev868107.app1064654.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev868107.app1064654.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev868107.app1064654.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev868107.app1064654.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Results from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev868107.app1064654.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev868107.app1064654.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Results from the playlist manager: loaded, not loaded, saved, expanded and errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onPause() {
        // Stores the list scroll position and playback state so a later refreshList can restore
        // the scroll.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, which would
        // save it itself.
        if (playlistExpandable && !Audio618253_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels the background cache sync; the next cache connection starts a new one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound without a check because onStart binds the cache service on every start.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and indicator buttons.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the current playlist to the service and asks it to play the
                // playlist's current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev868107.app1064654.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev868107.app1064654.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    trackAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local current index moves and the list redraws to show the
                // new highlighted row.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // The share text comes from the service's now-playing title plus a shareable
                // item's uri. Without a prepared service it comes from the playlist's current
                // item. Example: title "Song" and a shareable uri give the listening_to text for
                // "Song" followed by a space and the uri.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isShareable()) {
                        if (message.length() > 0)
                            message += " ";
                        message += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }

                // With nothing to describe, the app's name fills the listening_to text instead.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppDetails.getName(this, appColor));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first, because the expanded playlist replaces the
                // list and refreshList restores from the saved position.
                saveListPosition();
                expandPlaylist();
                trackAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The menu's shuffle entries change the mode without a toast.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The menu's repeat entries need a playlist; without one the item is left to
                // super.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout, which holds the stub, recycler and ad container used in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the open track-info dialog from the trackInfo* fields. It does nothing until
     * showingTrackInfo is set and the dialog view exists.
     */
    private void refreshTrackInfoViews() {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the "no title" string rather than a
                        // blank.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field toggles its heading, divider line and text together, so
                    // an absent value leaves no empty section.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // before that the scroll view cannot reach the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (trackInfoHeading != null)
                            trackInfoHeading.setVisibility(View.GONE);
                        if (trackInfoLine != null)
                            trackInfoLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                refreshTrackInfoViews();
                break;
            // Preparing the progress dialog starts the fetch, and every outcome ends in
            // showTrackInfo or one of the track-info callbacks, which remove this dialog.
            case DIALOG_GETTING_TRACK_INFO:
                if (trackInfoItem != null) {
                    // Live streams fetch stream info from their uri through ShoutcastInfoTask.
                    if (trackInfoItem.type.isLiveStream()) {
                        String html = trackInfoItem.uri;
                        // A live stream's info is fetched only when its URL differs from lastBadHtml.
                        // Otherwise the dialog opens with empty stream info.
                        if (isNewHtml(html)) {
                            final AudioItem item = trackInfoItem;
                            // The listener reports back to this activity for this item;
                            // trackInfoTask holds the task so cancel and onDestroy can stop it.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio618253_ShoutcastInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(html);
                        }
                        else {
                            // A URL equal to lastBadHtml shows the dialog at once with empty
                            // stream info.
                            showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        final AudioItem item = trackInfoItem;
                        final TrackInfoCallback listener = new Audio618253_TrackInfoLoadedCallback(this, item);
                        // Bundled assets are opened through the asset manager. A playlist
                        // audioFolder is prefixed, e.g. folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            String assetPath = item.uri;
                            if (playlist.audioFolder != null && !"".equals(playlist.audioFolder))
                                assetPath = playlist.audioFolder + "/" + assetPath;
                            try {
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Audio618253_ShowTrackInfoRunnable(this, item));
                            }
                        }
                        else {
                            // Any other item is fetched from its uri by RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // Without an item there is nothing to fetch, so the failure runnable is
                    // posted.
                    if (handler != null)
                        handler.post(new Audio618253_TrackInfoFailedRunnable(this));
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated each time the dialog is created, replacing the view
                // refreshTrackInfoViews and onSaveInstanceState read.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialogBuilder.setView(trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Both OK and cancel clear showingTrackInfo, so the state save no longer
                        // reopens the dialog.
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO :
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the fetch, forgets the item and removes the
                        // dialog. This happens only while a task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onRestart() {
        // For expandable playlists it refreshes ads, then follows the manager's status: an
        // EXPANDED playlist is expanded again, and a SAVED one is reloaded with a one-day age
        // limit.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();

            PlaylistStatus status = Audio618253_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the pending fetch at once, then does the dialog work on the handler's thread. The
        // progress dialog is removed, the dialog texts are rebuilt from the item and stream info,
        // the scroll is reset, and the info dialog is shown.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Only a null or the ShoutcastInfo.empty() instance counts as no stream info,
                    // because the test compares references.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The song now playing on the stream goes below the item title after a
                            // blank line, e.g. "Station", blank line, "Song".
                            trackInfoTitle = item.title + nl + nl +info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Stream details are listed one per line: online or offline (any non-zero
                        // status counts as online), current and unique listeners, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = "" +
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // This path has no artist, album or year, so those sections are hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Lets the task callbacks and runnables in this package reach the private showTrackInfo.
     */
    static void showTrackInfo(Audio618253 screen, AudioItem item, ShoutcastInfo info) {
        screen.showTrackInfo(item, info);
    }

    /**
     * Clears the pending fetch, so onSaveInstanceState no longer records it.
     */
    static void hideTrackInfoProgress(Audio618253 screen) {
        screen.trackInfoTask = null;
        screen.trackInfoItem = null;
    }

    /**
     * Package-level entry to the private refresh of the dialog fields.
     */
    static void refreshTrackInfoViews(Audio618253 screen) {
        screen.refreshTrackInfoViews();
    }

    /**
     * Resets the saved scroll offset only.
     */
    static void clearTrackInfoFields(Audio618253 screen) {
        screen.trackInfoScrollY = 0;
    }

    /**
     * Builds share text from the title and whichever of album, artist and year are present,
     * comma-separated in parentheses, then appends the uri for shareable items. Example: title
     * "Song", album "A", year "1999" give "Song (A, 1999)". An item with no title is described by
     * its uri; the result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = title;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (item.isShareable()) {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subItem = shuffleItem.getSubMenu();
            if (subItem != null) {
                int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem radioItem = subItem.findItem(checkedId);
                if (radioItem != null)
                    radioItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subItem = repeatItem.getSubMenu();
            if (subItem != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;

                }
                MenuItem radioItem = subItem.findItem(checkedId);
                if (radioItem != null)
                    radioItem.setChecked(true);
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same container onCreate used.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Background pass that brings cache entries for every playlist item in line with the files on
     * disk and the service's playback state. It returns whether any entry changed so the list is
     * redrawn. It reads activity fields directly and checks isCancelled between items, so onStop's
     * cancel ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audio618253 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item is taken from the service only when it holds this playlist;
                    // otherwise AudioItem.empty() is compared, which leaves isCurrent false.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A flag is kept only while caching is enabled, the entry has a
                                // name and its file exists; otherwise it is cleared.
                                if (cacheItem.flagged) {
                                    boolean clearFlag = true;
                                    if (cacheEnabled && activity.cacheService != null
                                            && cacheItem.entryName != null
                                            && cacheItem.entryName.length() > 0) {
                                        File file = new File(activity.cacheService.getEntryFilePath(url));
                                        if (file.exists())
                                            clearFlag = false;
                                    }
                                    if (clearFlag) {
                                        activity.cacheService.setEntryFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean makeFlag = false;
                                    if (cacheEnabled && activity.cacheService != null
                                            && cacheItem.entryName != null
                                            && cacheItem.entryName.length() > 0) {
                                        File file = new File(activity.cacheService.getEntryFilePath(url));
                                        if (file.exists())
                                            makeFlag = true;
                                    }
                                    if (makeFlag) {
                                        activity.cacheService.setEntryFlag(url, true);
                                    } else {
                                        activity.cacheService.setEntryState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state checked here is the one read from cacheItem above,
                                // before the flag and state updates.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items are downloaded if
                                // downloadable and not a live stream.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark left on an item that is no
                                    // longer current is turned into STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        if (!isSamePlaylist || !isCurrent) {
                                            activity.cacheService.setEntryState(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item's entry is marked STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setEntryState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setEntryState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setEntryState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the flags and downloaded states are
                    // reconciled; playback states are left as they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    boolean clearFlag = true;
                                    if (cacheEnabled && activity.cacheService != null
                                            && cacheItem.entryName != null
                                            && cacheItem.entryName.length() > 0) {
                                        File file = new File(activity.cacheService.getEntryFilePath(url));
                                        if (file.exists())
                                            clearFlag = false;
                                    }
                                    if (clearFlag) {
                                        activity.cacheService.setEntryFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean makeFlag = false;
                                    if (cacheEnabled && activity.cacheService != null
                                            && cacheItem.entryName != null
                                            && cacheItem.entryName.length() > 0) {
                                        File file = new File(activity.cacheService.getEntryFilePath(url));
                                        if (file.exists())
                                            makeFlag = true;
                                    }
                                    if (makeFlag) {
                                        activity.cacheService.setEntryFlag(url, true);
                                    } else {
                                        activity.cacheService.setEntryState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when an entry changed and the task was not cancelled.
            Boolean payload = (Boolean)result;
            if (!isCancelled() && payload && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Running info fetch; cleared by showTrackInfo, a cancel, an asset failure or onDestroy.
     */
    TrackInfoTask trackInfoTask;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestSetSound(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Remembers the action and position, then asks before opening the system write-settings screen
     * for this package. onActivityResult picks up request code 50 on return.
     */
    private void requestWriteSettingsThenSet(int requestId, int position) {
        pendingRequestCode = requestId;
        pendingRequestArg = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev868107.app1064654"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * calls cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }


    /**
     * False for a null URL or one equal to lastBadHtml. Example: with lastBadHtml "a", "b" gives
     * true and "a" gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.action.LOAD", null, this, Audio618253_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", "Audio618253_playlist.json");
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the "no
     * track" string to decide when the title may be replaced.
     */
    private String statusText;

    /**
     * The view is looked up lazily because onStop and playTrack null it; the text is remembered
     * even when no view is found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as without telephony; a
     * missing manager counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Makes the index current, then, if the adapter has an item there and the service is
     * connected, hands the playlist to the service and sends play for that index. trackTitleView
     * is dropped so the title is found again. If not bound, it binds again with the same play
     * intent; otherwise it redraws the playback area.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev868107.app1064654.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only while playing and while the service holds this playlist; otherwise play
        // shows.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each on
     * SHUFFLE. The service's playlist is shuffled only when there is no local playlist or
     * isSameTracks reports a difference. The mode is then stored in preferences, and the optional
     * toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes the preference synchronously, so getShuffleMode reads the new
                // value straight after.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the mode on the service and the local playlist, updates the indicator, stores the mode,
     * and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only recolors the current drawable; the other modes also reset it to the
            // plain shuffle icon.
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain repeat icon, both in the
            // primary color; OFF and anything else use the plain icon in the secondary color.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored; otherwise the shared toast's text is replaced and
        // shown again.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void restoreListPosition() {
        // Reads the scroll index from the activity's own preferences (getPreferences), a different
        // store from getPrefs; it defaults to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION)
                firstPosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstPosition);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Creates the adapter on first use and swaps in the playlist afterwards, then restores the
     * scroll. A pending auto-play or refresh starts only when the service is preparing, or paused
     * on another playlist. Example: autoPlayTrack 3 with the service paused elsewhere plays track
     * 3. The request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio618253));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isPlayingThis))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isPlayingThis))
                    playTrack(0);
            } else {
                // Nothing is pending, so there is nothing to clear.
                return;
            }
            refreshPending = false;
        }
    }

    private void applyToolbarColors(int color) {
        // White means no usable color was given. The primary tint then comes from the toolbar
        // theme's control color, and is left unchanged when that theme attribute is missing.
        if (color == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = color;
        }

        // The inactive tint is derived from the primary one under the toolbar theme; without the
        // theme both tints are the same.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveControlColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int appBarColor) {
        // A white swatch leaves the controls' background unchanged; the tints are reapplied from
        // the app bar color either way.
        if (swatchColor != Color.WHITE) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(appBarColor);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        trackAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                menu.add(CONTEXT_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
                // The handlers' own condition: the row is the current track of the playlist the service holds.
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                    menu.add(CONTEXT_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                    menu.add(CONTEXT_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                    menu.add(CONTEXT_RESET_TRACK, position, 0, R.string.audio_context_menu_rewind);
                }
                // Downloadable non-stream items offer cancel while pending, delete when cached,
                // and otherwise download or download-and-play.
                if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (cacheService.isPending(item.uri)) {
                        menu.add(CONTEXT_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (cacheService.isCached(item.uri)) {
                        menu.add(CONTEXT_DELETE_TRACK, position, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(CONTEXT_DOWNLOAD_TRACK, position, 0, R.string.audio_context_menu_download);
                        menu.add(CONTEXT_PLAY_CACHED, position, 0, R.string.audio_context_menu_download_and_play);
                    }
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones are offered only on devices with telephony, matching the check in
            // setRingtoneFromItem.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int tag = item.getItemId();
        // An item id of -1 carries no row position, so it is left to super.
        if (tag == -1)
            return super.onContextItemSelected(item);
        int action = item.getGroupId();
        switch (action) {
            // Stores the item and opens the progress dialog; onPrepareDialog starts the fetch for
            // it.
            case CONTEXT_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(tag);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_RINGTONE:
                if (ringtoneEnabled) {
                    // Where write-settings is already allowed, it goes straight to the storage
                    // permission check; otherwise the settings screen is asked for first, and
                    // onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        requestSetSound(CONTEXT_RINGTONE, tag);
                    }
                    else {
                        requestWriteSettingsThenSet(CONTEXT_RINGTONE, tag);
                    }
                }
                break;
            case CONTEXT_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(CONTEXT_NOTIFICATION_SOUND, tag);
                    }
                    else {
                        requestWriteSettingsThenSet(CONTEXT_NOTIFICATION_SOUND, tag);
                    }
                }
                break;
            case CONTEXT_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(CONTEXT_ALARM_SOUND, tag);
                    }
                    else {
                        requestWriteSettingsThenSet(CONTEXT_ALARM_SOUND, tag);
                    }
                }
                break;
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(tag);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            // Falls back to the app name in the listening_to text if the
                            // description comes back empty.
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppDetails.getName(this, appColor));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case CONTEXT_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSelectable = playlist.isCurrentIndex(tag);
                    // Stop and pause act only on the current track of the playlist the service
                    // holds, the same condition that showed these entries.
                    if (isPlayingThis && isSelectable) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSelectable = playlist.isCurrentIndex(tag);
                    if (isPlayingThis && isSelectable) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_DELETE_TRACK: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(tag);
                    if (audioItem != null) {
                        // The bound cache service deletes directly; without it a DELETE intent
                        // starts the service with the uri.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev868107.app1064654.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_PLAY_TRACK:
            case 15:
                // Plays the chosen row the same way as tapping it.
                playTrack(tag);
                trackAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_RESET_TRACK: {
                boolean reset = false;
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSelectable = playlist.isCurrentIndex(tag);
                    // Rewinding the playing track seeks to 0 and zeroes its cache entry size. For
                    // any other row, only the entry size is zeroed, and only when the cache
                    // service is bound. The list redraws after either.
                    if (isPlayingThis && isSelectable) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String url = playlist.getUrl(tag);
                            cacheService.setEntrySize(url, 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        String url = playlist.getUrl(tag);
                        cacheService.setEntrySize(url, 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CONTEXT_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(tag);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case CONTEXT_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(tag);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without the bound cache service the download goes through a DOWNLOAD
                        // intent with auto-play off.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev868107.app1064654.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev868107.app1064654.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_PLAY_CACHED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(tag);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Builds a PendingIntent that asks AudioService to play this row of this
                        // playlist, carrying the manager prefix, title and a nested PendingIntent
                        // that reloads the saved playlist. The cache service fires it once the
                        // download completes. Fresh request codes from IdGenerator keep these
                        // PendingIntents from matching earlier ones.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playAudioIntent = new Intent("com.mivorio.dev868107.app1064654.audio.action.PLAY", null, this, AudioService.class);
                        playAudioIntent.putExtra("com.mivorio.dev868107.app1064654.extra.TRACK_INDEX", tag);
                        playAudioIntent.putExtra("com.mivorio.dev868107.app1064654.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playAudioIntent.putExtra("com.mivorio.dev868107.app1064654.extra.PLAYLIST_ID", currentPlaylist.id);
                        playAudioIntent.putExtra("com.mivorio.dev868107.app1064654.extra.PLAYLIST_MANAGER_PREFIX", Audio618253_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playAudioIntent.putExtra("com.mivorio.dev868107.app1064654.extra.TITLE", title);
                        Intent playlistLoadIntent = Audio618253_PlaylistManager.createLoadIntent(this, "Audio618253_playlist.json");
                        playAudioIntent.putExtra("com.mivorio.dev868107.app1064654.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playAudioIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                boolean force = false;
                                boolean autoplay = true;
                                cacheService.downloadWithOptions(audioItem.uri, force, autoplay, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev868107.app1064654.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev868107.app1064654.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev868107.app1064654.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            trackAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled action reports the selection as consumed.
        return true;

    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Acts only while the service holds this playlist, so broadcasts about another playlist
         * leave this screen untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev868107.app1064654.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.STATE");
                intent.getIntExtra("com.mivorio.dev868107.app1064654.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Preparing shows the new title and the pause button, and resets the seek
                        // bar and the time label to 0:00.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // Stopped clears the title unless it already shows the "no track" string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row state follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev868107.app1064654.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is cached; refreshPlaybackUi sets
                // it and onStop clears it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev868107.app1064654.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev868107.app1064654.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the "no track" string. While the service is
                // stopped and something other than that string is shown, the title is blanked
                // instead.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if ("com.mivorio.dev868107.app1064654.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev868107.app1064654.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Redraws the playback area from the service. When the service holds this playlist, the seek
     * bar is enabled, and once prepared it gets the duration, position and time labels. When not,
     * everything resets to a disabled "no track" state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when no view is cached, no
                    // status is set, or the "no track" string is showing.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String positionText;
                    // -1 from the service means no position, shown as 0 at 0:00; the duration is
                    // treated the same way.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        positionText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    String totalTimeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totalTimeText);
                    // The progress updater is scheduled only while playing and then keeps itself
                    // going once a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A user drag seeks the service only when it holds this playlist; the time
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String s = TimeFormatter.format(progress);
                            setCurrentTime(s);
                        }
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                // Without a matching playlist the title falls back to the "no track" string.
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopBlink() {
        // Does nothing until the current-time view has been found; otherwise it stops the timer
        // and leaves the label visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. The first three also serve as permission request codes, so
     * onRequestPermissionsResult can map a result back to the sound type.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_PLAY_CACHED = 11;
    private static final int CONTEXT_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_TRACK = 14;
    private static final int CONTEXT_PAUSE_TRACK = 16;
    private static final int CONTEXT_STOP_TRACK = 17;
    private static final int CONTEXT_RESET_TRACK = 18;
    private static final int CONTEXT_DELETE_TRACK = 19;

    /**
     * The first three keys live in the activity's own preferences; the shuffle and repeat keys
     * live in the store returned by getPrefs.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager results. A loaded or expanded playlist replaces the current
         * one, takes the stored shuffle and repeat modes, goes to the service and the list, and
         * the spinner stops after an expand. A failed load triggers an expand; an expand error
         * stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. It is false without a service, true
                // when the service has no playlist, and otherwise true only if the service's
                // playlist is the same playlist as the current one.
                boolean syncPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the result as its current playlist; a null result leaves the
                // activity unchanged.
                Playlist loadedPlaylist = Audio618253_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is saved back at once, refreshing the manager's
                    // saved copy.
                    savePlaylist();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // Matches onServiceConnected: a service paused on this playlist resumes the
                    // blinking time label.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio618253_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI, by stopping the spinner; the STATUS extra
                // must name a PlaylistStatus constant for valueOf.
                String statusName = intent.getStringExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Unless the service's playlist equals the current one, a service holding a different
        // playlist is left untouched. For the same playlist, the service's current index is kept
        // if it still points at the service's current item. Otherwise the item is looked up in the
        // loaded playlist, first by item, then by uri. The service's playback state is copied
        // before the loaded playlist is handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = loadedPlaylist.indexOf(current);
                            if (currentIndex == -1)
                                currentIndex = loadedPlaylist.indexOf(current.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex))
                        loadedPlaylist.setCurrentIndex(currentIndex);
                }

                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private Playlist.RepeatMode loadRepeatPref() {
        // Reads the stored repeat mode with OFF as the default; it returns null only when getPrefs
        // gives nothing, and valueOf throws on an unknown stored name.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        // Reads the stored shuffle mode with SEQUENTIAL as the default; null only when getPrefs
        // gives nothing.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev868107.app1064654.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev868107.app1064654.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    final class ProgressUpdater implements Runnable {
        /**
         * Updates the seek bar and label from the service and posts itself again after a second
         * while playing. The loop ends once playback stops, the service is gone, or onStop nulls
         * the seek bar.
         */
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    }

    /**
     * Publishes a fresh builder playlist as the manager's current playlist before starting the
     * service. Its playlistKey and playlistId match the ones built in onCreate, so keep them
     * identical. The spinner starts right away and is stopped by PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Uses the application context for the expand intent.
        Intent intent = new Intent("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio618253_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio618253/playlist_1064654_868107_618253";
        builder.loadType = Playlist.LoadType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // The empty builder playlist becomes the manager's current playlist before the EXPAND
        // request runs, together with the resource arrays to expand from.
        Audio618253_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618253_track_files);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618253_track_titles);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618253_track_descriptions);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618253_track_types);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", "Audio618253_playlist.json");
        // Asks the manager to save the expanded playlist to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void savePlaylist() {
        // The manager saves the playlist it holds, so the activity's playlist is handed to it
        // before the SAVE request starts.
        Intent intent = new Intent("com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.action.SAVE", null, this, Audio618253_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev868107.app1064654.PlaylistManager.extra.FILENAME", "Audio618253_playlist.json");
        Audio618253_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshSpinner() {
        // Shows progress at once when the menu item exists, otherwise sets progressWhenReady so
        // onCreateOptionsMenu starts it.
        progressWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
            progressWhenReady = true;
    }

    private void stopRefreshSpinner() {
        // Also clears progressWhenReady so a later menu creation does not restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * True only while external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before Android M there is no write-settings permission to check, so it always passes
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, and
     * telephony for ringtones. Only then does it hand the item, the playlist's audio folder and
     * the sound type to SetRingtoneService, toasting the first check that fails.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetSoundLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev868107.app1064654.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev868107.app1064654.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev868107.app1064654.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetSoundLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSetSoundLabel(int type) {
        // Maps a RingtoneManager type to its label; any other type throws
        // IllegalArgumentException.
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    private static String trackAnalyticsEvent() {
        // Returns "audio_event", since the word is lower-cased before the suffix is added.
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // Private shared-preferences file holding the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev868107.app1064654.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. The playlist's mode, then the service's, then OFF are used
        // only when no preferences are available.
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same precedence as getRepeatMode, falling back to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if  (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Replaced in onStart with the player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Current cache sync, created on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

}
