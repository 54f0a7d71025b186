/*
 * Builds each launcher screen under Robolectric with the local server from Host.server(), waits
 * for its rows, and checks the toolbar title and row count while printing a text picture of the
 * screen. show asserts the title, lays out the rows, prints each row's title, description and
 * state, then a controls line with the play or pause button, the track title and the two times. It
 * returns the recycler's child count, which the tests compare with the expected number of rows.
 * text gives an empty string for hidden views so blank fields print as gaps.
 */
package com.mivorio.dev868107.app1064654;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * Each launcher screen opens with its title, its playlist rows and the music controls.
 * It also prints what each screen shows (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Rule
    public final ExternalResource server = Host.server();

    @Test
    public void audio618253OpensWithTitleRowsAndControls() {
        // Bound before the screen is built, as both tests do, so the screen finds its services
        // when it starts.
        Host.bindScreenServices();
        final MivorioActivity screen = Robolectric.buildActivity(Audio618253.class).setup().get();
        Host.awaitRows(screen, 6);
        // The asset, the file, the stream and the feed's three files.
        assertEquals(6, show(screen, "Radio and tracks"));
    }

    @Test
    public void audio618333OpensWithItsExpandedPodcast() {
        Host.bindScreenServices();
        final MivorioActivity screen = Robolectric.buildActivity(Audio618333.class).setup().get();
        Host.awaitRows(screen, 5);
        // The asset, the feed's three files and the stream.
        assertEquals(5, show(screen, "Podcast and tracks"));
    }

    private static int show(MivorioActivity screen, String title) {
        final Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(title, toolbar.getTitle().toString());
        final RecyclerView recycler = Host.layoutRows(screen);
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + toolbar.getTitle());
        // getChildCount counts only the row views laid out, not the adapter's items, so every row
        // must fit the layout for the count to match.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            final View row = recycler.getChildAt(i);
            System.out.println("  " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description)
                    + " " + text(row, R.id.row_state));
        }
        // The play view shows while nothing plays, so its visibility decides whether "play" or
        // "pause" is printed.
        System.out.println("  [prev] [" + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                + "] [next] [shuffle] [repeat]  " + text(screen.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(screen.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(screen.getWindow().getDecorView(), R.id.time_total));
        return recycler.getChildCount();
    }

    private static String text(View parent, int id) {
        final TextView view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
