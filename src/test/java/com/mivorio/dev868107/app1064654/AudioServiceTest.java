/*
 * Drives Audio618253 in Robolectric against a local media server. Each test clicks rows, buttons
 * and menu items, then runs started services and the main looper through Host until AudioService
 * reaches the awaited state. ShadowMediaPlayer is told each source's duration beforehand, and the
 * shadow of the newest player is kept so a test can check its data source or raise an error on it.
 * A local receiver records every STATE_CHANGED state in order, and the tests compare that list
 * with the screen's views and the service's getters.
 */
package com.mivorio.dev868107.app1064654;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * Rows of Audio618253 (an asset, a file on the server, a live stream, the feed's three
 * files) played by AudioService, whose broadcasts drive the screen; the cache's autoplay request
 * for a playlist the service does not hold.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * All three URLs point at the media server the rule starts; row 5, the feed's third file,
     * plays TRACK again, so it also lasts 1:30.
     */
    private static final String TRACK = "http://127.0.0.1:8868/audio/track1.mp3";
    private static final String STREAM = "http://127.0.0.1:8868/stream";
    private static final String EPISODE_TWO = "http://127.0.0.1:8868/audio/episode2.mp3";
    /**
     * Expected title for each row index, read by press; index 5 repeats index 1 because both rows
     * are the same track.
     */
    private static final String[] TITLES = {"Intro", "Track one", "Stand-in radio", "Episode one", "Episode two", "Track one"};

    /**
     * Each test gets a new LocalBroadcastManager, a reset cache registration and its own server,
     * which stops after the test.
     */
    @Rule
    public final ExternalResource server = Host.server();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The STATE extra of each STATE_CHANGED broadcast, in arrival order; tests compare whole
     * sequences, or clear the list before the step they check.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * The shadow the create listener saw last; tests read it after a click to see what that player
     * was given or to raise an error on it.
     */
    private ShadowMediaPlayer player;
    private AudioService service;
    private Audio618253 screen;

    @Before
    public void openScreen() throws Exception {
        // The host's media: the asset (told apart by its offset in the package), the file, the
        // stream and the second episode, each 2:00, 1:30, 0:30 and 1:00 long.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // Opened only for the asset's offset and length in the media info key, then closed; the
        // transform above cuts the key down to the offset, so the descriptor the service opens for
        // the same asset finds the same 2:00.
        final AssetFileDescriptor intro = app.getAssets().openFd("Audio618253/playlist_1064654_868107_618253/intro.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intro.getFileDescriptor(), intro.getStartOffset(), intro.getLength()),
                new MediaInfo(120000, 0));
        intro.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new MediaInfo(90000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(30000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_TWO), new MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // Registered before the services are bound and the screen is built, so the first Preparing
        // of a test is recorded.
        final IntentFilter filter = new IntentFilter("com.mivorio.dev868107.app1064654.broadcast.STATE_CHANGED");
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it, since every
        // category of an intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.STATE"));
            }
        }, filter);
        // Forgets the service instances of earlier tests and maps binds for START and PLAY to a
        // new AudioService, which the screen built next binds to.
        service = Host.bindScreenServices();
        screen = Robolectric.buildActivity(Audio618253.class).setup().get();
        Host.awaitRows(screen, 6);
    }

    @Test
    public void rowPlaysThenPauseBlinksPlayResumesSeekBarSeeksAndStopStops() {
        // Row 0 is the asset, registered with 120000 ms, shown as 2:00.
        clickRow(0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);
        assertEquals("Intro", text(screen, R.id.track_title));
        assertEquals("2:00", text(screen, R.id.time_total));
        assertFalse(shown(screen, R.id.play));
        assertTrue(shown(screen, R.id.pause));
        // After 5.5 s of looper time the screen shows 0:05, so the partial second is dropped.
        idle(Duration.ofMillis(5500));
        assertEquals("0:05", text(screen, R.id.time_current));

        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Reports a user drag to 60000 ms (fromUser true); idling the looper then delivers the
        // seek and the update that moves the bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        idle(Duration.ZERO);
        assertEquals(60000, service.getCurrentPosition());
        // POSITION_CHANGED moved the bar.
        assertEquals(60000, seekBar.getProgress());
        assertEquals("1:00", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        Host.runUntil(service::isPaused);
        assertTrue(shown(screen, R.id.play));
        // While paused, the current time blinks: it is hidden after the first 500 ms and shown
        // again after the next 500 ms.
        idle(Duration.ofMillis(500));
        assertFalse(shown(screen, R.id.time_current));
        idle(Duration.ofMillis(500));
        assertTrue(shown(screen, R.id.time_current));

        screen.findViewById(R.id.play).performClick();
        Host.runUntil(service::isPlaying);
        // The seek added no state broadcast; pause and resume added one each.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertEquals("1:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.pause));

        // The notification opens this screen as it is, without asking it to play.
        final Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertFalse(open.hasExtra("AutoPlayTrack"));
        // A second screen on the same service, opened with the notification's own intent.
        final Audio618253 opened = Robolectric.buildActivity(Audio618253.class, open).setup().get();
        // The title shows once the screen has both its loaded playlist and the service.
        Host.runUntil(() -> "Intro".equals(text(opened, R.id.track_title)));
        assertTrue(shown(opened, R.id.pause));

        option(R.id.stop);
        Host.runUntil(service::isStopped);
        assertEquals("Stopped", states.get(states.size() - 1));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playbackState);
        // The service also left the foreground when playback stopped.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void remoteFileAndLiveStreamAreStreamedAndAPlayerErrorShowsInTheTitle() {
        // Row 1 is a remote file: the player gets the URL itself, and the service reports
        // streaming.
        clickRow(1);
        assertEquals(DataSource.toDataSource(TRACK), player.getDataSource());
        assertTrue(service.isStreaming());
        assertEquals("1:30", text(screen, R.id.time_total));
        clickRow(2);
        assertEquals(DataSource.toDataSource(STREAM), player.getDataSource());
        assertEquals("Stand-in radio", text(screen, R.id.track_title));

        // Raises a player error with what 1 and extra -1004; the service stops and the title shows
        // both numbers.
        player.invokeErrorListener(1, -1004);
        idle(Duration.ZERO);
        assertTrue(service.isStopped());
        assertEquals("MediaPlayer error 1 (-1004)", text(screen, R.id.track_title));
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        clickRow(0);
        // With the default repeat mode, previous on row 0 stays on row 0 and next moves one row
        // on.
        press(R.id.prev, 0);
        press(R.id.next, 1);
        clickRow(4);
        // Row 4 puts this press on the last row, and a second next there stays on 5.
        press(R.id.next, 5);
        press(R.id.next, 5);
        option(R.id.repeat_mode_all);
        // ALL_TRACKS wraps both ways: next from 5 goes to 0, previous from 0 goes back to 5.
        press(R.id.next, 0);
        press(R.id.prev, 5);
        // A track repeated by ONE_TRACK is not kept when the user skips it.
        option(R.id.repeat_mode_single);
        // Under ONE_TRACK next on the last row stays at 5 as with no repeat, and previous moves to
        // 4 rather than replaying 5.
        press(R.id.next, 5);
        press(R.id.prev, 4);
    }

    @Test
    public void endOfATrackAdvancesByTheRepeatMode() {
        clickRow(4);
        // Episode two lasts 60000 ms, so 60 s end it and Track one (row 5) starts; its 90 s then
        // end the list, and with no repeat the service stops.
        idle(Duration.ofSeconds(60));
        assertEquals(5, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        idle(Duration.ofSeconds(90));
        assertTrue(service.isStopped());

        option(R.id.repeat_mode_single);
        clickRow(5);
        // Cleared after the click so that only the restart at the track's end is recorded.
        states.clear();
        idle(Duration.ofSeconds(90));
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(5, service.getPlaylist().getCurrentIndex());

        option(R.id.repeat_mode_all);
        clickRow(5);
        // ALL_TRACKS goes from the end of the last row back to the asset.
        idle(Duration.ofSeconds(90));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Intro", text(screen, R.id.track_title));
    }

    @Test
    public void cacheAutoplayForAnotherPlaylistPlaysOnceItsFileIsLoadedFromTheCachedFile() {
        // Opening Audio618333 makes its manager expand and save its playlist; the saved file shows
        // that the expansion has finished.
        final Audio618333 other = Robolectric.buildActivity(Audio618333.class).setup().get();
        final File saved = other.getFileStreamPath("Audio618333_playlist.json");
        Host.runUntil(saved::exists);
        // The expansion told the service, which keeps the playlist it holds.
        final Playlist first = service.getPlaylist();
        assertEquals(Audio618253.class.getName(), first.id);

        // Download and play Track one, the feed's third file.
        Host.pick(other, 3, "Download and play");
        // The downloader's DOWNLOADED sends the autoplay request.
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Installed before runUntil first delivers the download and the autoplay request, so
        // preparing the cached copy of TRACK finds 90000 ms; the provider returns null for any
        // other source.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource(cache.getEntryFilePath(TRACK))) ? new MediaInfo(90000, 0) : null);
        Host.runUntil(service::isPlaying);
        assertEquals(Audio618333.class.getName(), service.getPlaylist().id);
        assertEquals("Track one", service.getCurrentItem().title);
        // The source is the cached file, not the URL.
        assertFalse(service.isStreaming());
        // Switching to the other playlist stopped the one the service held before.
        assertEquals(AudioService.PlaybackState.Stopped, first.playbackState);
    }

    private void clickRow(int row) {
        // Laying the list out first makes the row views exist before one is clicked.
        Host.layoutRows(screen).getChildAt(row).performClick();
        Host.runUntil(service::isPlaying);
    }

    /** Picks the item of the screen's options menu. */
    private void option(int id) {
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    /**
     * Clicks a transport button, waits for playback, then checks both the service's index and the
     * title the screen shows for it.
     */
    private void press(int button, int index) {
        screen.findViewById(button).performClick();
        Host.runUntil(service::isPlaying);
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(TITLES[index], text(screen, R.id.track_title));
    }

    private static void idle(Duration duration) {
        // Moves the main looper's clock on by the duration and runs the tasks due within it;
        // Duration.ZERO runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String text(Audio618253 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audio618253 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
