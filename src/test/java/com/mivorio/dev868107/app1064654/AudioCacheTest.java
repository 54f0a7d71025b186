/*
 * Robolectric tests that run each screen with its services bound, pick row context-menu entries,
 * and wait for the asynchronous results with Host.runUntil while checking the cache service, the
 * player and the files in app storage. Every test begins from Host.newProcess with a new media
 * server from Host.startServer, which is stopped again afterwards. The row tests run once per
 * screen through a shared helper, which picks the row index and row count from the screen class.
 * The last test builds AudioCacheMap objects directly on a temporary folder, so names, merging and
 * the written format are checked without any service.
 */
package com.mivorio.dev868107.app1064654;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import server.MediaServer;


/**
 * The screens bind AudioCacheService, their rows' context menus and the service's intents
 * download, play, cancel and delete tracks, the cache file is merged, saved and loaded, and
 * CacheSyncTask reconciles the records; then the cache map's own rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The port must equal MediaServer.DEFAULT_PORT, since the cancel test listens on that port to
     * catch this track's request.
     */
    private static final String TRACK = "http://127.0.0.1:8868/audio/track1.mp3";
    private static final String STREAM = "http://127.0.0.1:8868/stream";
    /**
     * The media server does not serve this file, so downloading it fails with a 404; it is also
     * the key written into the old cache files.
     */
    private static final String OLD = "http://127.0.0.1:8868/audio/old.mp3";
    /**
     * The file the cache service saves to in app storage, and the name its map is fetched under
     * with getCache.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * DOWNLOAD or DELETE is appended to form the service's intent action.
     */
    private static final String ACTION = "com.mivorio.dev868107.app1064654.AudioCache.action.";
    private static final String FROM_URI = "com.mivorio.dev868107.app1064654.extra.FROM_URI";
    /** The context-menu entries of the player and the cache. */
    private static final List<String> ROW_ACTIONS = List.of("Pause", "Stop", "Rewind", "Download",
            "Download and play", "Play cached", "Cancel download", "Delete download");
    /**
     * Set to null by the cancel test after it stops the server, so stopServer does not stop it
     * twice.
     */
    private MediaServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void newProcess() throws Exception {
        // The process state is reset before the server starts, so no service or cache map from an
        // earlier test is seen.
        Host.newProcess();
        server = Host.startServer();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void screenBindsTheCacheWhichTakesInTheOldFilesAndKeepsThemAcrossARestart() throws Exception {
        // An old per-screen cache file with one flagged record naming a9.mp3; the screen's cache
        // service should take it in and delete the file.
        writeOldCache("Audio618253_cache.dat", OLD);
        Host.bindScreenServices();
        final ActivityController<Audio618253> screen = Robolectric.buildActivity(Audio618253.class).setup();
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        // Both parts are waited for: the record merged into the service and the old file removed.
        Host.runUntil(() -> cache.isCached(OLD) && !app.getFileStreamPath("Audio618253_cache.dat").exists());
        screen.stop();
        // Stopping the screen must release every service binding.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // The service saves on destroy; the next one loads the file, and the other screen merges
        // its own old file in.
        cache.onDestroy();
        // Once onDestroy has run, the saved file must appear under CACHE.
        Host.runUntil(() -> app.getFileStreamPath(CACHE).exists());
        AudioCacheService.registerCache(CACHE, null);
        // The second screen's old file uses a different key, so merging both files must leave two
        // records.
        writeOldCache("Audio618333_cache.dat", OLD + "?2");
        Host.bindScreenServices();
        Robolectric.buildActivity(Audio618333.class).setup();
        final AudioCacheService next = Host.service(AudioCacheService.class);
        Host.runUntil(() -> next.isCached(OLD) && next.isCached(OLD + "?2") && !app.getFileStreamPath("Audio618333_cache.dat").exists());
        // The merged record keeps the file name from the old cache rather than getting a new one.
        assertEquals("a9.mp3", next.getEntryName(OLD));
    }

    @Test
    public void audio618253RowMenuDownloadsDeletesPlaysPausesRewindsAndStops() {
        rowMenuDownloadsDeletesPlaysPausesRewindsAndStops(Audio618253.class);
    }

    @Test
    public void audio618333RowMenuDownloadsDeletesPlaysPausesRewindsAndStops() {
        rowMenuDownloadsDeletesPlaysPausesRewindsAndStops(Audio618333.class);
    }

    /** Track one is Audio618253's second row and Audio618333's fourth, the feed's third file. */
    private void rowMenuDownloadsDeletesPlaysPausesRewindsAndStops(Class<? extends Activity> screenClass) {
        // The stream is Audio618253's third row (index 2) and Audio618333's fifth (index 4); the
        // screens show 6 and 5 rows.
        final AudioService player = Host.bindScreenServices();
        final Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        final boolean podcast = screenClass == Audio618333.class;
        final int row = podcast ? 3 : 1;
        Host.awaitRows(screen, podcast ? 5 : 6);
        // A live stream is never downloaded.
        assertEquals(List.of(), actions(screen, podcast ? 4 : 2));
        // Play is not in ROW_ACTIONS, so only the cache entries remain for an uncached track.
        assertEquals(List.of("Download", "Download and play"), actions(screen, row));
        Host.pick(screen, row, "Download");
        Host.runUntil(() -> cache.isCached(TRACK));
        final File file = new File(cache.getEntryFilePath(TRACK));
        // The downloaded file must be exactly as long as the file the server sends.
        assertEquals(new File("stubs/media/track1.mp3").length(), file.length());
        // Only the podcast screen offers Play cached for a downloaded track.
        assertEquals(podcast ? List.of("Play cached", "Delete download") : List.of("Delete download"), actions(screen, row));
        Host.pick(screen, row, "Delete download");
        // After deletion the record stays, in state READY, but no longer counts as cached.
        Host.runUntil(() -> !file.exists() && cache.getItem(TRACK).state == CacheItem.CacheState.READY);
        assertFalse(cache.isCached(TRACK));

        Host.pick(screen, row, "Download and play");
        final String path = cache.getEntryFilePath(TRACK);
        // Robolectric's media player needs media info registered for each data source; here it is
        // 60000 ms long and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Host.runUntil(player::isPlaying);
        assertEquals(TRACK, player.getCurrentItem().uri);
        // isStreaming being false shows the track plays from the downloaded file, not from the
        // URL.
        assertFalse(player.isStreaming());
        // While the track plays, the player entries come first in the menu.
        assertEquals(List.of("Pause", "Stop", "Rewind"), actions(screen, row).subList(0, 3));
        Host.pick(screen, row, "Pause");
        Host.runUntil(player::isPaused);
        // A size of 5000 set just before Rewind lets the next assertion show that Rewind resets
        // the record's size to 0.
        cache.setEntrySize(TRACK, 5000);
        Host.pick(screen, row, "Rewind");
        assertEquals(0, cache.getItem(TRACK).size);
        Host.pick(screen, row, "Stop");
        Host.runUntil(player::isStopped);
        // The cached track plays from its file.
        Host.pick(screen, row, podcast ? "Play cached" : "Play");
        Host.runUntil(player::isPlaying);
        assertFalse(player.isStreaming());
        Host.pick(screen, row, "Stop");
        Host.runUntil(player::isStopped);

        // DELETE is sent straight to the service, bypassing the menu.
        app.startService(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(FROM_URI, TRACK));
        Host.runUntil(() -> !new File(path).exists() && !cache.isCached(TRACK));
    }

    @Test
    public void audio618253RowMenuCancelsADownloadTheServerHoldsBack() throws Exception {
        rowMenuCancelsADownloadTheServerHoldsBack(Audio618253.class);
    }

    @Test
    public void audio618333RowMenuCancelsADownloadTheServerHoldsBack() throws Exception {
        rowMenuCancelsADownloadTheServerHoldsBack(Audio618333.class);
    }

    private void rowMenuCancelsADownloadTheServerHoldsBack(Class<? extends Activity> screenClass) throws Exception {
        Host.bindScreenServices();
        final Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        final boolean podcast = screenClass == Audio618333.class;
        final int row = podcast ? 3 : 1;
        Host.awaitRows(screen, podcast ? 5 : 6);
        // In place of the stand-in, a server that takes the request and never answers.
        server.stop();
        server = null;
        // Binds the same loopback port with a backlog of 1, so the download connects but never
        // gets a reply.
        try (ServerSocket silent = new ServerSocket(MediaServer.DEFAULT_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept gives up after 20 s, failing the test rather than hanging when no request
            // arrives.
            silent.setSoTimeout(20000);
            Host.pick(screen, row, "Download");
            // While the download is pending, Cancel download is the only cache entry.
            assertEquals(List.of("Cancel download"), actions(screen, row));
            // Started services are run so the request is sent before accept waits for it.
            Host.runStartedServices();
            try (Socket request = silent.accept()) {
                // Cancelling while the connection is still open and unanswered checks that a
                // blocked download can be cancelled.
                Host.pick(screen, row, "Cancel download");
                Host.runUntil(() -> cache.getItem(TRACK).state == CacheItem.CacheState.CANCELLED);
            }
        }
        // A cancelled download offers downloading again.
        assertEquals(List.of("Download", "Download and play"), actions(screen, row));
    }

    @Test
    public void cacheSyncMatchesRecordsToTheirFilesAndToThePlayer() throws Exception {
        final AudioService player = Host.bindScreenServices();
        final ActivityController<Audio618253> screen = Robolectric.buildActivity(Audio618253.class).setup();
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        // The track is played by URL, so media info is registered for the URL itself.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Host.awaitRows(screen.get(), 6);
        Host.pick(screen.get(), 1, "Play");
        Host.runUntil(player::isPlaying);
        Host.pick(screen.get(), 1, "Pause");
        Host.runUntil(player::isPaused);
        final AudioCacheMap map = AudioCacheService.getCache(CACHE);
        // intro.mp3 becomes a flagged record whose file gone.mp3 does not exist.
        map.setEntryFileName("intro.mp3", "gone.mp3");
        map.setEntryFlag("intro.mp3", true);
        // The stream gets a DOWNLOADED record whose file here.mp3 is created on disk below.
        map.setEntryFileName(STREAM, "here.mp3");
        map.setEntryState(STREAM, CacheItem.CacheState.DOWNLOADED);
        // The directory is made first because createNewFile fails when its parent is missing.
        new File(map.getCachePath()).mkdirs();
        assertTrue(new File(map.getEntryFilePath(STREAM)).createNewFile());

        // Restarting the screen runs the sync: the record without a file goes, the record with one
        // stays, and TRACK takes the player's PAUSED state.
        screen.stop().restart();
        Host.runUntil(() -> !cache.isCached("intro.mp3") && cache.isCached(STREAM)
                && cache.getItem(TRACK).state == CacheItem.CacheState.PAUSED);
    }

    /**
     * A download asked for before any cache file is chosen is kept by the first file; one already
     * cached leaves the download notification gone, and a failed one is announced with its
     * message.
     */
    @Test
    public void serviceKeepsEarlyDownloadsEndsItsNotificationAndAnnouncesFailures() {
        Host.bindScreenServices();
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        final List<Intent> errors = new ArrayList<>();
        final IntentFilter filter = new IntentFilter("com.mivorio.dev868107.app1064654.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        // Sent before setCurrentFile, so this download happens before any cache file is chosen.
        download(TRACK);
        // The foreground notification has to end once the download has.
        Host.runUntil(() -> cache.isCached(TRACK) && shadowOf(cache).isForegroundStopped());
        // A second download of a track already cached must not bring the foreground notification
        // back.
        download(TRACK);
        Host.runStartedServices();
        assertTrue(shadowOf(cache).isForegroundStopped());

        // There is no cache file yet, which the loader reports as an error.
        cache.setCurrentFile(CACHE);
        // The missing cache file gives the first error, and the download made earlier must still
        // be cached after it.
        Host.runUntil(() -> errors.size() == 1);
        assertTrue(cache.isCached(TRACK));

        // The server has no old.mp3, so this download gives the second error, with 404 in its
        // message and the URL in FILE.
        download(OLD);
        Host.runUntil(() -> errors.size() == 2);
        assertTrue(errors.get(1).getStringExtra("com.mivorio.dev868107.app1064654.extra.ERROR_MESSAGE").contains("404"));
        assertEquals(OLD, errors.get(1).getStringExtra("com.mivorio.dev868107.app1064654.extra.FILE"));
    }

    @Test
    public void mapMergesNamesNewFilesAndReadsBackWhatItWrote() throws Exception {
        // Entry files go under the temporary folder, so getEntryFilePath is the root plus the
        // entry's name.
        AudioCacheMap.setCacheRoot(folder.getRoot().getPath());
        final AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setEntryFileName(TRACK, "a3.mp3");
        map.setEntryFlag(TRACK, true);
        map.setEntryState(OLD, CacheItem.CacheState.ERROR);
        // With a3.mp3 named by TRACK and a2.mp3 on disk, the new name is a4.mp3: names held by
        // records and files in the root are both skipped, and the extension comes from the URL
        // path without its query.
        assertTrue(folder.newFile("a2.mp3").exists());
        assertEquals("a4.mp3", map.createEntryFileName("http://127.0.0.1:8868/audio/new.mp3?v=2"));

        // The other map wins, but its unflagged record keeps a cached file.
        final AudioCacheMap other = new AudioCacheMap(1024, null);
        other.setEntryState(TRACK, CacheItem.CacheState.PLAYING);
        other.setEntryState(OLD, CacheItem.CacheState.READY);
        other.setEntryState(STREAM, CacheItem.CacheState.DOWNLOADING);
        // After the merge TRACK takes PLAYING from other yet stays cached under a3.mp3, and OLD
        // takes READY.
        map.merge(other);
        assertEquals(CacheItem.CacheState.PLAYING, map.getEntryState(TRACK));
        assertTrue(map.isCached(TRACK));
        assertEquals("a3.mp3", map.getEntryName(TRACK));
        assertEquals(CacheItem.CacheState.READY, map.getEntryState(OLD));

        // A size set after the merge must survive write and read.
        map.setEntrySize(TRACK, 42);
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        map.write(output);
        final AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(output.toByteArray()));
        // A record written while DOWNLOADING reads back as QUEUED.
        assertEquals(CacheItem.CacheState.QUEUED, read.getEntryState(STREAM));
        assertEquals(CacheItem.CacheState.PLAYING, read.getEntryState(TRACK));
        assertEquals(42, read.getItem(TRACK).size);
        assertTrue(read.isCached(TRACK));
        assertEquals(new File(folder.getRoot(), "a3.mp3").getPath(), read.getEntryFilePath(TRACK));
    }

    /**
     * Sends a DOWNLOAD intent straight to the cache service.
     */
    private void download(String url) {
        app.startService(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class).putExtra(FROM_URI, url));
    }

    /**
     * Writes a cache map with one flagged record named a9.mp3 into app storage under filename.
     */
    private void writeOldCache(String filename, String key) throws Exception {
        final AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setEntryFileName(key, "a9.mp3");
        old.setEntryFlag(key, true);
        try (OutputStream output = app.openFileOutput(filename, 0)) {
            old.write(output);
        }
    }

    /** The row's context-menu entries for the player and the cache. */
    private static List<String> actions(Activity screen, int row) {
        final List<String> entries = Host.entries(screen, row);
        // retainAll keeps the menu's order and drops entries outside ROW_ACTIONS, Play among them;
        // it changes the list from Host.entries in place, so that list must be modifiable.
        entries.retainAll(ROW_ACTIONS);
        return entries;
    }
}
