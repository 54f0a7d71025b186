/*
 * Checks the plain-text ACTION_SEND intent that each screen starts when a row is shared from its
 * context menu or the playing track from the options menu. Tests set artist, album and year
 * straight on the adapter's AudioItem objects, then read the shared text from the next started
 * activity. The expected texts show the field order each screen uses, that null fields are left
 * out, and that asset rows carry no URL.
 */
package com.mivorio.dev868107.app1064654;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


/** Share a row from its context menu and what is playing from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Row 1 of Audio618253, served by the local server; also the data source the shadow media
     * player is given.
     */
    private static final String TRACK = "http://127.0.0.1:8868/audio/track1.mp3";
    @Rule
    public final ExternalResource server = Host.server();

    /** Audio618253 writes album, artist, year; Audio618333 artist, album, year; assets carry no URL. */
    @Test
    public void rowShareTextsOnBothScreens() {
        Host.bindScreenServices();
        final Audio618253 screen = Robolectric.buildActivity(Audio618253.class).setup().get();
        Host.awaitRows(screen, 6);
        tag(item(screen, 1), "Ann", "Demos", "2020");
        // The tags appear as album, artist, year in parentheses, then the URL after a space.
        assertEquals("Listening to Track one (Demos, Ann, 2020) " + TRACK, shareRow(screen, 1));
        assertEquals("Listening to Intro", shareRow(screen, 0));
        Host.bindScreenServices();
        final Audio618333 podcast = Robolectric.buildActivity(Audio618333.class).setup().get();
        Host.awaitRows(podcast, 5);
        tag(item(podcast, 1), "Ann", "Demos", "2020");
        // Artist and album are null, so only the year is left inside the parentheses.
        tag(item(podcast, 0), null, null, "2019");
        assertEquals("Listening to Episode one (Ann, Demos, 2020) http://127.0.0.1:8868/audio/episode1.mp3",
                shareRow(podcast, 1));
        assertEquals("Listening to Intro (2019)", shareRow(podcast, 0));
    }

    /** The playing track's title and URL; with nothing played the app's name. */
    @Test
    public void optionsMenuSharesWhatIsPlaying() {
        // Gives the shadow player a 60000 ms track with no preparation delay for this URL, so
        // playback of row 1 can prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final AudioService service = Host.bindScreenServices();
        final Audio618253 screen = Robolectric.buildActivity(Audio618253.class).setup().get();
        Host.awaitRows(screen, 6);
        screen.onItemClick(1);
        // Sharing waits until the service has prepared the clicked track, since the share text
        // comes from what is playing.
        Host.runUntil(service::isPrepared);
        assertEquals("Listening to Track one " + TRACK, shareMenu(screen));
        Host.bindScreenServices();
        final Audio618333 podcast = Robolectric.buildActivity(Audio618333.class).setup().get();
        Host.awaitRows(podcast, 5);
        // Nothing has been played on this screen, so the app's name stands in for a track title
        // and no URL follows.
        assertEquals("Listening to Audio", shareMenu(podcast));
    }

    private static AudioItem item(Activity screen, int row) {
        final RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The test relies on getting the row's own item, so the fields set by tag reach the shared
        // text.
        return (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(row);
    }

    private static void tag(AudioItem item, String artist, String album, String year) {
        item.artist = artist;
        item.album = album;
        item.year = year;
    }

    private static String shareRow(Activity screen, int row) {
        Host.pick(screen, row, "Share");
        return sent(screen);
    }

    private static String shareMenu(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.share);
        return sent(screen);
    }

    private static String sent(Activity screen) {
        // Takes the newest started activity off the shadow's queue, so each share is read once.
        final Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
