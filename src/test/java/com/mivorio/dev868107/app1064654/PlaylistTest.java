package com.mivorio.dev868107.app1064654;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist rules: moving through the tracks under each repeat and shuffle
 * mode, bad indexes, and the playlist file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** The playlist Audio618333 builds from its four arrays before expanding: asset, feed, live stream. */
    private static Playlist screenPlaylist() {
        final Application app = RuntimeEnvironment.getApplication();
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).setResources(app,
                R.array.Audio618333_track_files, R.array.Audio618333_track_titles,
                R.array.Audio618333_track_descriptions, R.array.Audio618333_track_types);
        builder.playlistId = Audio618333.class.getName();
        builder.playlistKey = "Audio618333/playlist";
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
        final Playlist playlist = screenPlaylist();
        assertEquals(-1, playlist.getCurrentIndex());
        // OFF: next starts at the first track and stops at the last; previous stops at the first.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK repeats a track that ended; the user's Next moves on and stops at the end.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndKeepsTheDisplayOrder() {
        final List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            items.add(new AudioItem("http://host/" + i, "Track " + i, null, AudioItem.Type.FILE));
        }
        final Playlist playlist = new Playlist("id", "title", items);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        final List<Integer> order = new ArrayList<>();
        order.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            order.add(playlist.getCurrentIndex());
        }
        // The current track leads; every other one follows once, not in display order (a chance
        // of 1 in 11! to fail).
        assertEquals(5, (int) order.get(0));
        assertEquals(12, order.size());
        assertEquals(12, new HashSet<>(order).size());
        assertNotEquals(List.of(5, 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11), order);
        // previous walks the same order back
        assertTrue(playlist.previous());
        assertEquals(order.get(10), Integer.valueOf(playlist.getCurrentIndex()));
        // The display order is untouched.
        for (int i = 0; i < 12; i++) {
            assertEquals("Track " + i, playlist.getItem(i).title);
        }

        // A bad index gives no item and does not move the current track.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(12));
        final int current = playlist.getCurrentIndex();
        playlist.setCurrentIndex(12);
        playlist.setCurrentIndex(-1);
        assertEquals(current, playlist.getCurrentIndex());
    }

    @Test
    public void playlistFileRoundTripAndCorruptFile() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Playlist playlist = screenPlaylist();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.getItem(1).artist = "Artist";
        final long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).write(context, "round.json");

        final Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.open(context, "round.json");
        assertTrue(in.timestamp >= before && in.timestamp <= System.currentTimeMillis());
        final Playlist read = in.read(context);
        assertTrue(read.isEqualTo(playlist));
        assertEquals("Audio618333/playlist", read.audioFolder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals("Artist", read.getItem(1).artist);

        // A file that is not a playlist fails the open without throwing.
        try (FileOutputStream stream = context.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
            stream.write("{\"items\": [".getBytes("UTF-8"));
        }
        final Playlist.PlaylistFile corrupt = new Playlist.PlaylistFile();
        corrupt.open(context, "corrupt.json");
        assertTrue(corrupt.hasFailed());
    }
}
