package com.mivorio.dev868107.app1064654;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.MediaServer;

/**
 * Job 2 (Audio618333's podcast playlist expanded, saved, loaded, refreshed), job 4 (shuffle,
 * repeat, go to current track) and job 8 (the four PlaylistManagers).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.mivorio.dev868107.app1064654.PlaylistManager.extra.";
    private static final String FILE = "Audio618333_playlist.json";
    private static final String ID = Audio618333.class.getName();
    private static final String SAVED = "PLAYLIST_SAVED " + FILE;

    private MediaServer server;
    private HttpServer missingFeed;

    @After
    public void stopServers() {
        if (server != null) {
            server.stop();
        }
        if (missingFeed != null) {
            missingFeed.stop(0);
        }
    }

    @Before
    public void newProcess() {
        Host.newProcess();
    }

    @Test
    public void audio618333ExpandsSavesAndLoadsItsPodcastPlaylist() throws Exception {
        server = Host.startServer();
        final List<String> heard = listen(Audio618333_PlaylistManager.class);
        Host.bindScreenServices();

        // No file yet: the feed is expanded and the result saved.
        ActivityController<Audio618333> screen = Robolectric.buildActivity(Audio618333.class).setup();
        Host.runUntil(() -> heard.size() == 3);
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND " + FILE, "PLAYLIST_EXPANDED " + ID, SAVED), heard);
        assertEquals(5, rows(screen.get()));
        close(screen, heard);

        // Next time the saved file is loaded, fresh (and saved again); nothing is expanded.
        screen = Robolectric.buildActivity(Audio618333.class).setup();
        Host.runUntil(() -> heard.size() == 2);
        assertEquals(List.of("PLAYLIST_LOADED " + ID + " " + FILE, SAVED), heard);
        assertEquals(5, rows(screen.get()));
        close(screen, heard);

        // A file older than a day is stale, and the feed is expanded again.
        final File file = screen.get().getFileStreamPath(FILE);
        final JSONObject json = new JSONObject(Files.readString(file.toPath()));
        Files.writeString(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L).toString());
        screen = Robolectric.buildActivity(Audio618333.class).setup();
        Host.runUntil(() -> heard.size() == 3);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE " + FILE, "PLAYLIST_EXPANDED " + ID, SAVED), heard);
        assertEquals(5, rows(screen.get()));
        close(screen, heard);
    }

    @Test
    public void refreshFromTheMenuExpandsAgainWithTheSpinner() throws Exception {
        server = Host.startServer();
        final List<String> heard = listen(Audio618333_PlaylistManager.class);
        Host.bindScreenServices();
        final ActivityController<Audio618333> controller = Robolectric.buildActivity(Audio618333.class).setup();
        final Audio618333 screen = controller.get();
        Host.runUntil(() -> heard.size() == 3);
        final MenuItem refresh = menu(screen).findItem(R.id.refresh);

        heard.clear();
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        Host.runUntil(() -> heard.size() == 2);
        assertEquals(List.of("PLAYLIST_EXPANDED " + ID, SAVED), heard);
        assertFalse(refresh.isActionViewExpanded());

        // A feed that answers 404 fails the expansion: the spinner stops, the rows stay.
        server.stop();
        server = null;
        missingFeed = HttpServer.create(new InetSocketAddress("127.0.0.1", MediaServer.DEFAULT_PORT), 0);
        missingFeed.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        missingFeed.start();
        heard.clear();
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.runUntil(() -> heard.size() == 1);
        assertEquals(List.of("ERROR ERROR_EXPANDING " + ID), heard);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, rows(screen));
        close(controller, heard);
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAndShown() {
        final AudioService service = Host.bindScreenServices();
        final ActivityController<Audio618253> first = Robolectric.buildActivity(Audio618253.class).setup();
        Menu menu = menu(first.get());
        first.get().onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        first.get().onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        first.pause().stop().destroy();

        // A new screen reads the modes back: menu checks and indicators.
        final ActivityController<Audio618253> second = Robolectric.buildActivity(Audio618253.class).setup();
        final Audio618253 screen = second.get();
        menu = menu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        final ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        final ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
        // shuffle and repeat on share the active tint
        assertEquals(repeat.getColorFilter(), shuffle.getColorFilter());

        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(screen, R.id.indicator_repeat));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertFalse(repeat.getColorFilter().equals(shuffle.getColorFilter()));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);

        // Nothing has played yet, so there is no current track to go to.
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        second.pause().stop().destroy();
    }

    @Test
    public void eachPlaylistManagerLoadsExpandsSavesAndCancels() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.playlistId = "seed";
        new Playlist.PlaylistFile(seed.build()).write(app, "seed.json");
        final JSONObject old = new JSONObject(Files.readString(app.getFileStreamPath("seed.json").toPath()));
        Files.writeString(app.getFileStreamPath("old.json").toPath(), old.put("timestamp", 0).toString());
        for (Class<? extends Service> manager : List.of(Audio618253_PlaylistManager.class,
                Audio618317_PlaylistManager.class, Audio618323_PlaylistManager.class,
                Audio618333_PlaylistManager.class)) {
            // a new instance each time: a CANCEL is never forgotten
            Host.bindScreenServices();
            final List<String> heard = listen(manager);
            final SharedPreferences prefs = app.getSharedPreferences(prefix(manager), 0);

            assertEquals(List.of("PLAYLIST_LOADED seed seed.json"), send(heard, 1, request(manager, "LOAD", "seed.json")));
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE old.json"), send(heard, 1, request(manager, "LOAD", "old.json")));
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND missing.json"),
                    send(heard, 1, request(manager, "LOAD", "missing.json")));

            // EXPAND fills the loaded seed from the arrays, then saves it.
            assertEquals(List.of("PLAYLIST_EXPANDED seed", "PLAYLIST_SAVED expanded.json"), send(heard, 2,
                    request(manager, "EXPAND", "expanded.json")
                            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio618253_track_files)
                            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio618253_track_titles)
                            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio618253_track_descriptions)
                            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio618253_track_types)
                            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
            assertEquals("SAVED", prefs.getString("STATUS", null));

            assertEquals(List.of("PLAYLIST_SAVED copy.json"), send(heard, 1, request(manager, "SAVE", "copy.json")));
            assertTrue(app.deleteFile("copy.json"));
            // the empty name comes back as given
            assertEquals(List.of("ERROR ERROR_SAVING "), send(heard, 1, request(manager, "SAVE", "")));

            // After CANCEL this instance reports every load as cancelled.
            app.startService(request(manager, "CANCEL", null));
            assertEquals(List.of("ERROR CANCELLED_LOADING seed.json"), send(heard, 1, request(manager, "LOAD", "seed.json")));
            assertEquals("CANCELLED_LOADING", prefs.getString("STATUS", null));
        }
    }

    private static Intent request(Class<?> manager, String action, String filename) {
        return new Intent(prefix(manager) + ".action." + action, null, RuntimeEnvironment.getApplication(), manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the request; gives the count broadcasts that follow. */
    private static List<String> send(List<String> heard, int count, Intent request) {
        heard.clear();
        RuntimeEnvironment.getApplication().startService(request);
        Host.runUntil(() -> heard.size() >= count);
        return heard;
    }

    /** The manager's preferences name; its actions and broadcasts start with it. */
    private static String prefix(Class<?> manager) {
        return "com.mivorio.dev868107.app1064654." + manager.getSimpleName().replace('_', '.');
    }

    /** The manager's broadcasts from now on: name, status, playlist id, file. */
    private static List<String> listen(Class<?> manager) {
        final List<String> heard = new ArrayList<>();
        final String broadcast = prefix(manager) + ".broadcast.";
        final IntentFilter filter = new IntentFilter();
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(broadcast + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String text = intent.getAction().substring(broadcast.length());
                for (String extra : "STATUS PLAYLIST_ID FILENAME".split(" ")) {
                    if (intent.hasExtra(EXTRA + extra)) {
                        text += " " + intent.getStringExtra(EXTRA + extra);
                    }
                }
                heard.add(text);
            }
        }, filter);
        return heard;
    }

    /** Stops the screen, which saves its playlist once more. */
    private static void close(ActivityController<?> screen, List<String> heard) {
        heard.clear();
        screen.pause().stop().destroy();
        Host.runUntil(() -> heard.contains(SAVED));
        heard.clear();
    }

    private static int rows(MivorioActivity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private static Menu menu(MivorioActivity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static int icon(MivorioActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
