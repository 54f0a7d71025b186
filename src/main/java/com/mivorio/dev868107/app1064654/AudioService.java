package com.mivorio.dev868107.app1064654;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist, shared with the screen that handed it over. The screens bind
 * to it for its state and send it commands through startService; every state change goes out as a
 * local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_START = "com.mivorio.dev868107.app1064654.audio.action.START";
    private static final String ACTION_PLAY = "com.mivorio.dev868107.app1064654.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev868107.app1064654.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev868107.app1064654.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev868107.app1064654.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev868107.app1064654.audio.action.NEXT";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the playlist managers' static hooks. Set in onCreate, cleared in
     * onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * Start offset in ms for the next track started by PLAY.
     */
    public int startPosition;

    private boolean autoResume = true;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean streaming;
    // Offset in ms at which onPrepared starts the track being prepared.
    private int prepareOffset;
    private String nowPlayingText = "";
    private AudioItem loadedItem;
    private int playerType;
    private Handler handler;

    // An autoplay request for a playlist the service does not hold yet, waiting for
    // onPlaylistLoaded.
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;

    /**
     * Called on the playlist manager's worker thread after a playlist file was read (null when
     * nothing was read). The playlist is adopted and played only when an autoplay request waits
     * for its id.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Called on the playlist manager's worker thread with the expanded playlist, which is handled
     * as a loaded one: adopted and played only when an autoplay request waits for its id.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        instance = this;
        // Same pattern as the cache service's channel: low importance, no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            // Nothing to do
        } else if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra("com.mivorio.dev868107.app1064654.extra.PLAYER_TYPE", 0);
            final int index = intent.getIntExtra("com.mivorio.dev868107.app1064654.extra.TRACK_INDEX", 0);
            final String playlistId = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // An autoplay request from the cache for a playlist held elsewhere: the playlist
                // file is loaded and the track is played once onPlaylistLoaded brings it.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingTitle = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.TITLE");
                final PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev868107.app1064654.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (final PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                pendingPlaylistId = null;
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(0);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Resumes when paused on that track with auto-resume on; otherwise starts the track from
     * startPosition. setAutoResume(false) holds for the next PLAY only, so a track picked by the
     * user starts over while the Play button resumes. An index outside the playlist (the Play
     * button sends -1 when nothing is selected) plays the first track.
     */
    private void play(final int index) {
        if (playlist != null) {
            final int track = playlist.isValidIndex(index) ? index : 0;
            if (state == PlaybackState.Paused && autoResume && AudioItem.areSame(playlist.getItem(track), loadedItem)) {
                playlist.setCurrentIndex(track);
                mediaPlayer.start();
                setState(PlaybackState.Playing);
                sendPosition(mediaPlayer.getCurrentPosition());
            } else if (playlist.isValidIndex(track)) {
                playlist.setCurrentIndex(track);
                startTrack(startPosition);
            }
        }
        autoResume = true;
    }

    /**
     * Runs on the main thread. The remembered title finds the track again when the file lists it
     * at another index than the one requested.
     */
    private void playLoadedPlaylist(final Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingTrackIndex;
            final AudioItem item = loaded.getItem(index);
            if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
                for (int i = 0; i < loaded.size(); i++) {
                    if (pendingTitle.equals(loaded.getItem(i).title)) {
                        index = i;
                        break;
                    }
                }
            }
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(index);
        }
    }

    /**
     * Loads the playlist's current item into a new player and prepares it; onPrepared starts it
     * at the given offset. Assets come from the playlist's audio folder, cached files from the
     * audio cache, anything else is streamed from its URL.
     */
    private void startTrack(final int position) {
        releasePlayer();
        final AudioItem item = playlist.getCurrentItem();
        prepareOffset = position;
        nowPlayingText = item.title;
        streaming = false;
        if (!AudioItem.areSame(item, loadedItem)) {
            loadedItem = item;
            sendLocalBroadcast(new Intent("com.mivorio.dev868107.app1064654.broadcast.TRACK_CHANGED"));
        }
        final Intent textIntent = new Intent("com.mivorio.dev868107.app1064654.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.mivorio.dev868107.app1064654.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendLocalBroadcast(textIntent);
        setState(PlaybackState.Preparing);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final String folder = playlist.audioFolder;
                final AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                if (cache != null && cache.isCached(item.uri)) {
                    mediaPlayer.setDataSource(cache.getEntryFilePath(item.uri));
                } else {
                    streaming = true;
                    mediaPlayer.setDataSource(item.uri);
                }
            }
            mediaPlayer.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            e.printStackTrace();
            sendError(e.toString());
        }
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        prepared = true;
        if (prepareOffset > 0) {
            player.seekTo(prepareOffset);
        }
        player.start();
        startForeground(NOTIFICATION_ID, buildNotification());
        setState(PlaybackState.Playing);
        if (prepareOffset > 0) {
            sendPosition(prepareOffset);
        }
    }

    /**
     * The playlist moves on according to its repeat and shuffle modes; playback stops when it
     * has no track left.
     */
    @Override
    public void onCompletion(final MediaPlayer player) {
        if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer player, int what, int extra) {
        sendError("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    /**
     * The service stops first, then ERROR goes out, so the message stays in the screen's title
     * after the Stopped broadcast blanked it.
     */
    private void sendError(final String message) {
        stop();
        final Intent intent = new Intent("com.mivorio.dev868107.app1064654.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev868107.app1064654.extra.ERROR_MESSAGE", message);
        sendLocalBroadcast(intent);
    }

    /**
     * Releases the player but keeps the playlist, which the screens compare against.
     */
    private void stop() {
        releasePlayer();
        streaming = false;
        stopForeground(true);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    /**
     * The content intent opens the screen owning the playlist (its class name is the playlist id)
     * without asking it to play anything.
     */
    private Notification buildNotification() {
        final Intent screenIntent = new Intent().setClassName(this, playlist.id);
        screenIntent.putExtra("fromNotification", true);
        screenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(playlist.title)
                .setContentText(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * The playlist's state follows the service's before the broadcast goes out.
     */
    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        final Intent intent = new Intent("com.mivorio.dev868107.app1064654.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev868107.app1064654.extra.STATE", newState.name());
        intent.putExtra("com.mivorio.dev868107.app1064654.extra.PLAYER_TYPE", playerType);
        sendLocalBroadcast(intent);
    }

    private void sendPosition(final int position) {
        final Intent intent = new Intent("com.mivorio.dev868107.app1064654.broadcast.POSITION_CHANGED");
        intent.putExtra("com.mivorio.dev868107.app1064654.extra.SEEK_POSITION", position);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the given instance, shared with the screen. A playlist that is replaced no longer
     * plays.
     */
    public void setPlaylist(final Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public void setAutoResume(final boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * True while a track is loaded, so its position and duration are valid.
     */
    public boolean isPrepared() {
        return prepared;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * True when the current track comes from the network rather than from the audio cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public void seekTo(final int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
            sendPosition(position);
        }
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
