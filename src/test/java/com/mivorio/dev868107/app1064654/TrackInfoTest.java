/*
 * Robolectric tests for the track info dialog that a row's context menu opens on the Audio618253
 * and Audio618333 screens, and for the SHOUTcast status page parsing and fetching behind it. Two
 * local HTTP servers start once for the class and answer every path, one with 404 and one with an
 * HTML page that has no status line. A third address has nothing listening in this class, and
 * pageFetches counts hits to both servers. Each screen test binds services, builds a screen, waits
 * for its rows and opens the dialog through trackInfo. It then reads the shown text through fields
 * as one pipe-joined string.
 */
package com.mivorio.dev868107.app1064654;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from a row's context menu on both screens, and the status page rules under it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Port 8869 answers every path with 404, which ShoutcastInfoTask reports as code -1 (see
     * failedStatusPagesReportTheirCodeThenEmptyInfo).
     */
    private static final String NOT_FOUND = "http://127.0.0.1:8869/stream";
    /**
     * Port 8870 answers 200 with an HTML page that lacks the comma-separated status line, reported
     * as -3.
     */
    private static final String NOT_SHOUTCAST = "http://127.0.0.1:8870/stream";
    /**
     * No server in this class listens on 8871, so the connection fails, reported as -2.
     */
    private static final String CLOSED = "http://127.0.0.1:8871/stream";
    /**
     * Static, so it keeps counting across tests and both servers; tests compare it against a
     * snapshot taken mid-test rather than against zero.
     */
    private static final AtomicInteger pageFetches = new AtomicInteger();
    /**
     * ExternalResource runs its before and after steps around each test.
     */
    @Rule
    public final ExternalResource server = Host.server();
    private static HttpServer notFound;
    private static HttpServer notShoutcast;

    @BeforeClass
    public static void startServers() throws Exception {
        notFound = page(8869, 404, "");
        notShoutcast = page(8870, 200, "<html><body>It works!</body></html>");
    }

    @AfterClass
    public static void stopServers() {
        // A delay of 0 stops each server at once, without waiting for open exchanges to finish.
        notFound.stop(0);
        notShoutcast.stop(0);
    }

    @Test
    public void streamStatusPageOnAudio618333SurvivesRotation() throws Exception {
        // Holding a connection open on the stream while the dialog fetches the status page makes
        // the page count one connected client; getInputStream sends the request and reads the
        // response headers.
        final HttpURLConnection listener = (HttpURLConnection) new URL("http://127.0.0.1:8868/stream").openConnection();
        listener.getInputStream();
        Host.bindScreenServices();
        final ActivityController<Audio618333> controller = Robolectric.buildActivity(Audio618333.class).setup();
        Host.awaitRows(controller.get(), 5);
        final String nl = System.lineSeparator();
        // One current and one unique listener come from the connection above, with a peak of 1,
        // plus the page's maximum of 32 and bitrate of 128.
        final String stats = "Stream is online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1" + nl
                + "Maximum listeners: 32" + nl + "Bitrate: 128 kbps";
        final String shown = fields(trackInfo(controller.get(), 4));
        // The listener is dropped only after the dialog text was read, so it was counted when the
        // page was fetched.
        listener.disconnect();
        // The song on air is the title of the file the stand-in radio plays now.
        assertEquals("Stand-in radio" + nl + nl + "SONG||||A live stream|" + stats,
                shown.replaceFirst("(Track|Episode) (one|two)", "SONG"));
        // recreate destroys the activity and builds a new one from its saved state, so the flag
        // must be carried through that state.
        controller.recreate();
        assertTrue(controller.get().showingTrackInfo);
        // Android shows the saved dialog again (Robolectric's showDialog keeps no managed dialogs).
        controller.get().showDialog(2);
        // The reshown dialog must hold exactly the text that showed before the rotation.
        assertEquals(shown, fields(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void assetTagsOnAudio618253AndRemoteFileTagsOnAudio618333() {
        // Each opening of the asset gives a new descriptor: name them all "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Shadow metadata is keyed by data source: the asset goes under the key from the transform
        // above, and the remote file goes under its URL.
        tag("asset", "Mivorio", "Intros", "2019");
        tag("http://127.0.0.1:8868/audio/episode1.mp3", "Host", "Season one", "2021");
        Host.bindScreenServices();
        final Audio618253 screen = Robolectric.buildActivity(Audio618253.class).setup().get();
        Host.awaitRows(screen, 6);
        // Artist, album and year come from the registered tags; the title and description are not
        // among them.
        assertEquals("Intro|Mivorio|Intros|2019|A short tone from the app|", fields(trackInfo(screen, 0)));
        Host.bindScreenServices();
        final Audio618333 podcast = Robolectric.buildActivity(Audio618333.class).setup().get();
        Host.awaitRows(podcast, 5);
        // The expected description differs from the registered tags, so it does not come from the
        // retriever.
        assertEquals("Episode one|Host|Season one|2021|Stand-in Band, Stand-in Podcast, 2024|",
                fields(trackInfo(podcast, 1)));
    }

    /** -1 and -3 are remembered and not fetched again, -2 is not; an asset that will not open shows its item. */
    @Test
    public void badStatusPagesOnAudio618253AreRemembered() throws Exception {
        // An asset item whose file the screen cannot open.
        final AudioItem missing = new AudioItem("missing.mp3", "Lost", "Not in the assets", AudioItem.Type.ASSET);
        // The screen's saved playlist holds them, so the screen loads and shows them.
        new Playlist.PlaylistFile(new Playlist(Audio618253.class.getName(), "Bad", Arrays.asList(stream(NOT_FOUND),
                stream(NOT_SHOUTCAST), stream(CLOSED), missing))).write(RuntimeEnvironment.getApplication(), "Audio618253_playlist.json");
        Host.bindScreenServices();
        final Audio618253 screen = Robolectric.buildActivity(Audio618253.class).setup().get();
        Host.awaitRows(screen, 4);
        // Snapshot taken after the rows load, because the static counter carries fetches from
        // other tests.
        final int fetches = pageFetches.get();
        // The first opening fetches the 404 page (code -1), and the screen records its URL in
        // lastBadHtml.
        trackInfo(screen, 0).dismiss();
        assertEquals(NOT_FOUND, screen.lastBadHtml);
        // Reopening shows only the title, and the count rises by one over both openings, so the
        // second opening makes no fetch.
        assertEquals("Radio|||||", fields(trackInfo(screen, 0)));
        assertEquals(fetches + 1, pageFetches.get());
        ShadowDialog.getLatestDialog().dismiss();
        // Connection refused gives -2, which is not remembered, so lastBadHtml keeps the 404 URL.
        trackInfo(screen, 2).dismiss();
        assertEquals(NOT_FOUND, screen.lastBadHtml);
        trackInfo(screen, 1).dismiss();
        // A -3 result replaces the remembered URL with this one.
        assertEquals(NOT_SHOUTCAST, screen.lastBadHtml);
        // The asset fails to open, so only the item's own title and description show.
        assertEquals("Lost||||Not in the assets|", fields(trackInfo(screen, 3)));
    }

    @Test
    public void progressWithoutPendingItemShowsTheToastOnBothScreens() {
        Host.bindScreenServices();
        final List<Activity> screens = Arrays.asList(Robolectric.buildActivity(Audio618253.class).setup().get(),
                Robolectric.buildActivity(Audio618333.class).setup().get());
        // The toast count is not reset between screens, so it reaches 1 and then 2.
        for (int i = 0; i < 2; i++) {
            // Dialog 3 is shown with no item pending; idling the main looper lets the screen
            // remove it and show the toast.
            screens.get(i).showDialog(3);
            ShadowLooper.idleMainLooper();
            // Robolectric's removeDialog forgets the dialog without dismissing it.
            assertNull(shadowOf(screens.get(i)).getDialogById(3));
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void statusLineParsing() {
        // The fields go: current listeners, status, peak, maximum, unique, bitrate, then the
        // title. Here 3,1,7,32,2,128 map to that order, and the title keeps its comma because it
        // is all the text after the sixth comma.
        final ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,7,32,2,128,Artist - Song, Part 2</body></html>");
        assertEquals("1 3 2 7 32 128 Artist - Song, Part 2", info.status + " " + info.currentListeners + " "
                + info.uniqueListeners + " " + info.peakListeners + " " + info.maxListeners + " " + info.bitrate
                + " " + info.getSongTitle());
        // Markup is optional, and a trailing comma with nothing after it gives an empty title
        // rather than null.
        assertEquals("", ShoutcastInfo.parse("0,0,0,32,0,128,").getSongTitle());
        // Six fields with no title part give null, as does a field that is not a number in the
        // next line.
        assertNull(ShoutcastInfo.parse("<html><body>3,1,7,32,2,128</body></html>"));
        assertNull(ShoutcastInfo.parse("3,1,seven,32,2,128,Song"));
    }

    @Test
    public void failedStatusPagesReportTheirCodeThenEmptyInfo() {
        final List<String> heard = new ArrayList<>();
        final ShoutcastInfoTask.DownloadListener listener = new ShoutcastInfoTask.DownloadListener() {
            @Override
            public void onInfoDownloaded(ShoutcastInfo info) {
                // Compared by identity, so the test requires empty() to return the same instance
                // each time.
                heard.add(info == ShoutcastInfo.empty() ? "empty" : "info");
            }

            @Override
            public void onDownloadError(String url, int code) {
                heard.add(url + " " + code);
            }
        };
        // AsyncTask.execute runs tasks one after another, so the events arrive in URL order, each
        // error code followed by its empty info.
        for (String url : new String[] {NOT_FOUND, CLOSED, NOT_SHOUTCAST}) {
            new ShoutcastInfoTask(listener).execute(url);
        }
        // Six events: one error and one empty info for each URL.
        Host.runUntil(() -> heard.size() == 6);
        assertEquals(Arrays.asList(NOT_FOUND + " -1", "empty", CLOSED + " -2", "empty", NOT_SHOUTCAST + " -3",
                "empty"), heard);
    }

    /** Picks Track info on the row and waits for the info dialog. */
    private static Dialog trackInfo(Activity screen, int row) {
        Host.pick(screen, row, "Track info");
        // A dialog that is not yet showing, or that lacks the title view, does not end the wait.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Title, artist, album, year, description and stream info as shown ("" when hidden). */
    private static String fields(Dialog dialog) {
        final StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.description_text, R.id.shoutcast_text}) {
            final TextView view = dialog.findViewById(id);
            // The title gets no leading pipe, and a view that is GONE or INVISIBLE adds an empty
            // field, so "Radio|||||" means only the title shows.
            shown.append(id == R.id.title_text ? "" : "|").append(view.getVisibility() == View.VISIBLE ? view.getText() : "");
        }
        return shown.toString();
    }

    private static void tag(String source, String artist, String album, String year) {
        // Entries go to the shadow retriever keyed by source and are returned when a retriever is
        // set to that same source.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static AudioItem stream(String url) {
        // Every stream row is titled Radio with an empty description, so only lastBadHtml tells
        // the rows apart in the test.
        return new AudioItem(url, "Radio", "", AudioItem.Type.STREAM);
    }

    /** A server whose every page answers with the status and body, counting the fetches. */
    private static HttpServer page(int port, int status, String body) throws IOException {
        final HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        page.createContext("/", exchange -> {
            // Counted before answering, so every request that reaches either server raises the
            // count.
            pageFetches.incrementAndGet();
            // A length of -1 tells HttpServer that no body follows; otherwise the length is sent
            // as Content-Length.
            exchange.sendResponseHeaders(status, body.isEmpty() ? -1 : body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        page.start();
        return page;
    }
}
