/*
 * Tests FileDownloader through its intents: each case builds the service, hands it a request like
 * the one AudioCacheService sends, and lets Host.runUntil run the background work until the
 * awaited broadcast arrives. A receiver registered before each test collects the five
 * FileDownloader broadcasts in order, and actions() reduces them to their suffixes for comparison.
 * One case calls DownloadHelper directly with a listener that halts the transfer.
 */
package com.mivorio.dev868107.app1064654;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.MediaServer;

/**
 * FileDownloader fetches a file from the server and reports its start, progress, end and
 * failures in local broadcasts; DownloadHelper stops when its listener asks.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * The media server the class rule starts; it serves stubs/media under /audio/.
     */
    private static final String SERVER = "http://127.0.0.1:8868";
    private static final String EXTRA = "com.mivorio.dev868107.app1064654.extra.";
    /**
     * Prefix of every FileDownloader broadcast action; actions() strips it off.
     */
    private static final String BROADCAST = "com.mivorio.dev868107.app1064654.FileDownloader.broadcast.";
    /**
     * A class rule, so one server and one process reset serve all tests here; the broadcast
     * manager outlives each test, which is why stopListening unregisters the receiver.
     */
    @ClassRule
    public static final ExternalResource server = Host.server();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keeps whole intents so tests can read their extras as well as their actions.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void listen() {
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // The broadcasts match only if the filter lists every category they carry,
        // CATEGORY_DEFAULT among them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void downloadIsAnnouncedWithProgressAndItsFile() throws Exception {
        // Progress comes every 2 MB, more than the stand-in's own files hold.
        final File media = folder.newFolder();
        // 3 << 20 is 3,145,728 bytes, past the 2,097,152-byte progress step once, so exactly one
        // PROGRESS comes before DOWNLOADED.
        final byte[] data = new byte[3 << 20];
        // A nonzero last byte makes a file of the right length whose tail was never written differ
        // from the data.
        data[data.length - 1] = 1;
        Files.write(new File(media, "big.mp3").toPath(), data);
        // Port 0 lets this second server take any free port, read back by getPort, beside the
        // class's server.
        final MediaServer bigFiles = new MediaServer(0, media);
        bigFiles.start();
        final File to = new File(folder.getRoot(), "big.mp3");
        try {
            download("http://127.0.0.1:" + bigFiles.getPort() + "/audio/big.mp3", to, "DOWNLOADED");
        } finally {
            bigFiles.stop();
        }
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        for (Intent broadcast : broadcasts) {
            assertEquals("audio_cache.dat", broadcast.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            assertEquals(to.getPath(), broadcast.getStringExtra(EXTRA + "TO_PATH"));
        }
        // The single report is at or past the 2 MB step and carries the whole length as its total.
        assertTrue(broadcasts.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0) >= 2 << 20);
        assertEquals(data.length, broadcasts.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertArrayEquals(data, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void badRequestsMissingFilesAndHtmlPagesAreErrors() throws Exception {
        // Without TO_PATH the request fails before any transfer, so no DOWNLOADING comes first.
        download(SERVER + "/audio/track1.mp3", null, "ERROR");
        assertEquals(List.of("ERROR"), actions());
        assertEquals(app.getString(R.string.error_invalid_parameters), broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        final File to = new File(folder.getRoot(), "x.mp3");
        // A 404 is reported after DOWNLOADING, with the status in the message and the source URI
        // echoed.
        download(SERVER + "/audio/missing.mp3", to, "ERROR");
        assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
        assertTrue(broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(SERVER + "/audio/missing.mp3", broadcasts.get(1).getStringExtra(EXTRA + "FROM_URI"));
        // The page's text/html type is on the refused list, so it ends in ERROR and leaves no file
        // at the target.
        download(SERVER + "/7.html", to, "ERROR");
        assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
        assertFalse(to.exists());
    }

    /** A cancel with no extras cancels whatever runs; queued behind, it is no download request. */
    @Test
    public void cancelWithoutExtrasIsAnnouncedAndIsNoDownload() {
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(new Intent("com.mivorio.dev868107.app1064654.FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 1);
        // A request without a target follows, so its error ends what the cancel left queued.
        downloader.onStartCommand(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", "last"), 0, 2);
        // Waiting for the broadcast that echoes "last" ensures the second request was handled, not
        // just the cancel.
        Host.runUntil(() -> !broadcasts.isEmpty() && "last".equals(broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "FROM_URI")));
        assertEquals(List.of("CANCELLED", "ERROR"), actions());
    }

    @Test
    public void helperStopsAndDeletesThePartFileWhenTheListenerAsks() throws Exception {
        final File to = new File(folder.getRoot(), "part.mp3");
        final List<Long> progress = new ArrayList<>();
        // Chunk size 1 and onProgress returning true make the helper stop after its first report.
        DownloadHelper.download(SERVER + "/audio/track1.mp3", to, null, null, new DownloadHelper.ProgressListener() {
            @Override
            public int getChunkSize() {
                return 1;
            }

            @Override
            public boolean onProgress(long progressBytes) {
                progress.add(progressBytes);
                return true;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
            }
        });
        // One report short of the file's full length shows the transfer stopped early, and the
        // part file was then deleted.
        assertEquals(1, progress.size());
        assertTrue(progress.get(0) < new File("stubs/media/track1.mp3").length());
        assertFalse(to.exists());
    }

    /**
     * Hands the request AudioCacheService would send to a new FileDownloader and waits for the
     * broadcast that ends it.
     */
    private void download(String fromUri, File to, String last) {
        // Cleared on each call so actions() holds only this request's broadcasts.
        broadcasts.clear();
        final Intent request = new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", fromUri)
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "audio_cache.dat")
                .putExtra(EXTRA + "OVERWRITE", false)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        // A null target leaves TO_PATH out, which is the invalid-parameters case.
        if (to != null) {
            request.putExtra(EXTRA + "TO_PATH", to.getPath());
        }
        // A new service instance for each request, started with id 1.
        Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        // Returns once the named action has arrived, so each case waits for the broadcast that
        // ends it.
        Host.runUntil(() -> actions().contains(last));
    }

    private List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // For example, the prefix followed by PROGRESS becomes PROGRESS.
            actions.add(broadcast.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }
}
