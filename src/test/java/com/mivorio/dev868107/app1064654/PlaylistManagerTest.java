/*
 * Tests the playlist managers through their local broadcasts. listen() turns each broadcast from a
 * manager into a line such as "PLAYLIST_SAVED x.json". Each step clears that list, starts a screen
 * or a request, and lets Host.runUntil deliver started services and background work until the
 * expected count has arrived. The screen tests open Audio618253 and Audio618333 and check loading,
 * expansion, staleness, refresh and the menu modes against rows and views. The last test sends
 * LOAD, EXPAND, SAVE and CANCEL straight to each of the four manager classes.
 */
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.MediaServer;

/**
 * Each screen's podcast playlist expanded, saved, loaded and refreshed; shuffle, repeat and go to
 * current track; the four PlaylistManagers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the managers' extras: FILENAME, STATUS, PLAYLIST_ID and the resource ids EXPAND
     * reads.
     */
    private static final String EXTRA = "com.mivorio.dev868107.app1064654.PlaylistManager.extra.";
    /** The screens whose arrays hold a podcast feed. */
    private static final List<Class<? extends MivorioActivity>> SCREENS = List.of(Audio618253.class, Audio618333.class);

    /**
     * Either server may be null; stopServers stops only what a test left running, and the refresh
     * test nulls each one it stops so it is not stopped twice.
     */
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

    /**
     * There is no rule here, so each test resets the broadcast manager and the cache registration
     * itself and starts its servers in the body.
     */
    @Before
    public void newProcess() {
        Host.newProcess();
    }

    @Test
    public void eachScreenExpandsSavesAndLoadsItsPodcastPlaylist() throws Exception {
        server = Host.startServer();
        for (Class<? extends MivorioActivity> screenClass : SCREENS) {
            // For example, Audio618253 saves to Audio618253_playlist.json and reports the id
            // com.mivorio.dev868107.app1064654.Audio618253.
            final String file = screenClass.getSimpleName() + "_playlist.json";
            final String id = screenClass.getName();
            final String saved = "PLAYLIST_SAVED " + file;
            // Registered before the screen is built so the first load result is heard.
            final List<String> heard = listen(manager(screenClass));
            // New service instances for each screen class, in place of those from the previous
            // loop.
            Host.bindScreenServices();

            // No file yet: the feed is expanded and the result saved.
            ActivityController<? extends MivorioActivity> screen = Robolectric.buildActivity(screenClass).setup();
            // Three broadcasts: the failed load, the expansion and its save.
            Host.runUntil(() -> heard.size() == 3);
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND " + file, "PLAYLIST_EXPANDED " + id, saved), heard);
            assertEquals(expandedRows(screenClass), rows(screen.get()));
            close(screen, heard, saved);

            // Next time the saved file is loaded, fresh (and saved again); nothing is expanded.
            screen = Robolectric.buildActivity(screenClass).setup();
            Host.runUntil(() -> heard.size() == 2);
            assertEquals(List.of("PLAYLIST_LOADED " + id + " " + file, saved), heard);
            assertEquals(expandedRows(screenClass), rows(screen.get()));
            close(screen, heard, saved);

            // A file older than a day is stale, and the feed is expanded again.
            final File path = screen.get().getFileStreamPath(file);
            final JSONObject json = new JSONObject(Files.readString(path.toPath()));
            // Now minus 25 hours (90,000,000 ms) is more than a day old, so the next open reports
            // STALE.
            Files.writeString(path.toPath(), json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L).toString());
            screen = Robolectric.buildActivity(screenClass).setup();
            Host.runUntil(() -> heard.size() == 3);
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE " + file, "PLAYLIST_EXPANDED " + id, saved), heard);
            assertEquals(expandedRows(screenClass), rows(screen.get()));
            close(screen, heard, saved);
        }
    }

    @Test
    public void refreshFromTheMenuExpandsAgainWithTheSpinner() throws Exception {
        for (Class<? extends MivorioActivity> screenClass : SCREENS) {
            // Started in each loop because the second half of the loop replaces it with a 404
            // server on the same port.
            server = Host.startServer();
            final String id = screenClass.getName();
            final String saved = "PLAYLIST_SAVED " + screenClass.getSimpleName() + "_playlist.json";
            final List<String> heard = listen(manager(screenClass));
            Host.bindScreenServices();
            final ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(screenClass).setup();
            final MivorioActivity screen = controller.get();
            Host.runUntil(() -> heard.size() == 3);
            // The refresh item's expanded action view is the spinner.
            final MenuItem refresh = menu(screen).findItem(R.id.refresh);

            // The three opening broadcasts were awaited above, so none of them is counted as the
            // refresh's.
            heard.clear();
            assertTrue(screen.onOptionsItemSelected(refresh));
            assertTrue(refresh.isActionViewExpanded());
            Host.runUntil(() -> heard.size() == 2);
            assertEquals(List.of("PLAYLIST_EXPANDED " + id, saved), heard);
            assertFalse(refresh.isActionViewExpanded());

            // A feed that answers 404 fails the expansion: the spinner stops, the rows stay.
            server.stop();
            server = null;
            // Binds the media server's port so feed requests land here and get a 404 with no body.
            missingFeed = HttpServer.create(new InetSocketAddress("127.0.0.1", MediaServer.DEFAULT_PORT), 0);
            missingFeed.createContext("/", exchange -> {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            });
            missingFeed.start();
            heard.clear();
            screen.onOptionsItemSelected(refresh);
            assertTrue(refresh.isActionViewExpanded());
            // Only an ERROR comes; the failed expansion is not saved.
            Host.runUntil(() -> heard.size() == 1);
            assertEquals(List.of("ERROR ERROR_EXPANDING " + id), heard);
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(expandedRows(screenClass), rows(screen));
            // The screen still saves its kept playlist on destroy, which close waits for.
            close(controller, heard, saved);
            // Frees the port for the next screen class's media server.
            missingFeed.stop(0);
            missingFeed = null;
        }
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAndShown() throws Exception {
        server = Host.startServer();
        final AudioService service = Host.bindScreenServices();
        final ActivityController<Audio618253> first = Robolectric.buildActivity(Audio618253.class).setup();
        Host.awaitRows(first.get(), 6);
        Menu menu = menu(first.get());
        first.get().onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        first.get().onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        first.pause().stop().destroy();

        // A new screen reads the modes back: menu checks and indicators.
        final ActivityController<Audio618253> second = Robolectric.buildActivity(Audio618253.class).setup();
        final Audio618253 screen = second.get();
        Host.awaitRows(screen, 6);
        menu = menu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        final ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        final ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // icon() compares the resource id the indicator's drawable was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
        // shuffle and repeat on share the active tint
        assertEquals(repeat.getColorFilter(), shuffle.getColorFilter());

        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(screen, R.id.indicator_repeat));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        // With shuffle off and repeat still on, the two filters no longer match.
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
        server = Host.startServer();
        final Application app = RuntimeEnvironment.getApplication();
        // A minimal playlist with id "seed", written in the managers' own file format so LOAD
        // finds it fresh.
        final Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.playlistId = "seed";
        new Playlist.PlaylistFile(seed.build()).write(app, "seed.json");
        final JSONObject old = new JSONObject(Files.readString(app.getFileStreamPath("seed.json").toPath()));
        // The same content with timestamp 0 is more than a day old, so it loads as STALE.
        Files.writeString(app.getFileStreamPath("old.json").toPath(), old.put("timestamp", 0).toString());
        // Text that is not a playlist, which gives ERROR_LOADING.
        Files.writeString(app.getFileStreamPath("bad.json").toPath(), "not a playlist");
        // Gives TRACK a duration so the player can prepare Track one when it autoplays below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8868/audio/track1.mp3"), new MediaInfo(60000, 0));
        for (Class<? extends Service> manager : List.of(Audio618253_PlaylistManager.class,
                Audio618317_PlaylistManager.class, Audio618323_PlaylistManager.class,
                Audio618333_PlaylistManager.class)) {
            // a new instance each time: a CANCEL is never forgotten
            final AudioService player = Host.bindScreenServices();
            final List<String> heard = listen(manager);
            // STATUS in these preferences holds the manager's last outcome.
            final SharedPreferences prefs = app.getSharedPreferences(prefix(manager), 0);

            // Each LOAD brings one broadcast: id and file when loaded, else the status and file.
            assertEquals(List.of("PLAYLIST_LOADED seed seed.json"), send(heard, 1, request(manager, "LOAD", "seed.json")));
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE old.json"), send(heard, 1, request(manager, "LOAD", "old.json")));
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND missing.json"),
                    send(heard, 1, request(manager, "LOAD", "missing.json")));
            assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING bad.json"), send(heard, 1, request(manager, "LOAD", "bad.json")));

            // EXPAND fills the loaded seed from the arrays, then saves it; the player, waiting to
            // autoplay Track one of it, plays the expanded list.
            app.startService(new Intent("com.mivorio.dev868107.app1064654.audio.action.PLAY", null, app, AudioService.class)
                    .putExtra("com.mivorio.dev868107.app1064654.extra.PLAYLIST_ID", "seed")
                    .putExtra("com.mivorio.dev868107.app1064654.extra.TRACK_INDEX", 1));
            // The PLAY started above is delivered by send's runUntil before this EXPAND, in the
            // order both were started; TRACK_INDEX 1 is Track one.
            assertEquals(List.of("PLAYLIST_EXPANDED seed", "PLAYLIST_SAVED expanded.json"), send(heard, 2,
                    request(manager, "EXPAND", "expanded.json")
                            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio618253_track_files)
                            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio618253_track_titles)
                            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio618253_track_descriptions)
                            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio618253_track_types)
                            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
            assertEquals("SAVED", prefs.getString("STATUS", null));
            // Six items, the same as Audio618253's rows.
            assertEquals(6, player.getPlaylist().size());
            assertEquals("Track one", player.getCurrentItem().title);

            assertEquals(List.of("PLAYLIST_SAVED copy.json"), send(heard, 1, request(manager, "SAVE", "copy.json")));
            // deleteFile returning true also shows that the SAVE wrote the file.
            assertTrue(app.deleteFile("copy.json"));
            // the empty name comes back as given
            assertEquals(List.of("ERROR ERROR_SAVING "), send(heard, 1, request(manager, "SAVE", "")));

            // After CANCEL this instance reports every expansion and load as cancelled, once.
            app.startService(request(manager, "CANCEL", null));
            // Sent with no filename and no arrays, it is still answered with the loaded playlist's
            // id, seed.
            app.startService(request(manager, "EXPAND", null));
            assertEquals(List.of("ERROR CANCELLED_EXPANDING seed", "ERROR CANCELLED_LOADING seed.json"),
                    send(heard, 2, request(manager, "LOAD", "seed.json")));
            assertEquals("CANCELLED_LOADING", prefs.getString("STATUS", null));
        }
    }

    private static Intent request(Class<?> manager, String action, String filename) {
        // For Audio618253_PlaylistManager and LOAD the action is
        // com.mivorio.dev868107.app1064654.Audio618253.PlaylistManager.action.LOAD; a null
        // filename is put as a null extra.
        return new Intent(prefix(manager) + ".action." + action, null, RuntimeEnvironment.getApplication(), manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the request; gives the count broadcasts that follow. */
    private static List<String> send(List<String> heard, int count, Intent request) {
        // Cleared before starting so only this request's answers count.
        heard.clear();
        RuntimeEnvironment.getApplication().startService(request);
        // Waits for at least count broadcasts; the list returned is live, so later ones still join
        // it.
        Host.runUntil(() -> heard.size() >= count);
        return heard;
    }

    /** The manager's preferences name; its actions and broadcasts start with it. */
    private static String prefix(Class<?> manager) {
        // Underscores become dots: Audio618333_PlaylistManager gives
        // com.mivorio.dev868107.app1064654.Audio618333.PlaylistManager.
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
                // For example, NOT_LOADED with status NOT_FOUND and file x.json becomes
                // "PLAYLIST_NOT_LOADED NOT_FOUND x.json"; an empty FILENAME leaves a trailing
                // space.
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
    private static void close(ActivityController<?> screen, List<String> heard, String saved) {
        // Cleared before, so the save counted is the one from closing, and after, so the next step
        // starts empty.
        heard.clear();
        screen.pause().stop().destroy();
        Host.runUntil(() -> heard.contains(saved));
        heard.clear();
    }

    private static Class<?> manager(Class<? extends MivorioActivity> screenClass) throws ClassNotFoundException {
        // The manager class has the screen's full name with _PlaylistManager appended.
        return Class.forName(screenClass.getName() + "_PlaylistManager");
    }

    /** Audio618253's asset, file and stream, Audio618333's asset and stream, each with the feed's three files. */
    private static int expandedRows(Class<? extends MivorioActivity> screenClass) {
        return screenClass == Audio618253.class ? 6 : 5;
    }

    private static int rows(MivorioActivity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private static Menu menu(MivorioActivity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static int icon(MivorioActivity screen, int id) {
        // The resource id the drawable was created from, so icons compare as plain ints.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
