package com.mivorio.dev868107.app1064654;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * The tracks of one screen in display order, with the current track, the play modes and the
 * playback state shown on the current row. A shuffled order, kept apart from the display order,
 * drives next() and previous(), so list positions stay valid while shuffling.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How a playlist comes to be loaded; the screens load theirs automatically. */
    public enum LoadType { AUTOMATIC }

    /** Why next() is called: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static Random random;

    /** The owning screen's class name; a loaded or expanded copy keeps it. */
    public String id;
    public String title;
    public String artist;
    public String artwork;
    public String album;
    public String genre;
    public String year;
    /** The asset folder that asset uris are relative to; null or empty for none. */
    public String audioFolder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Display indexes in play order for SHUFFLE; made by shuffle(), or when first needed. */
    private int[] shuffleOrder;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<>(items);
    }

    /** Sets up what the playlists share (the random source of shuffle); later calls do nothing. */
    public static synchronized void ensureInitialized() {
        if (random == null)
            random = new Random();
    }

    /**
     * True when an entry of the track-types array is a podcast feed, which the PlaylistManager
     * expands into its episodes. Note the order: types first, then files.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST && i < files.length && !TextUtils.isEmpty(files[i]))
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at a display position, or null for a position outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The display position of the current track; -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The uri of the item at a position (the cache key of a remote file), or null. */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The first position holding the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item))
                return i;
        }
        return -1;
    }

    /** The first position whose item has this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** The same logical playlist: the ids match, whatever the tracks. False for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    /** The same tracks in the same display order; always true for the same instance. */
    public boolean isSameTracks(Playlist other) {
        if (other == this)
            return true;
        if (other == null || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
                return false;
        }
        return true;
    }

    /** The same playlist with the same tracks and the same current track. */
    public boolean isEqualTo(Object object) {
        if (!(object instanceof Playlist))
            return false;
        Playlist other = (Playlist) object;
        return isSamePlaylist(other) && isSameTracks(other) && currentIndex == other.currentIndex;
    }

    /**
     * Makes a new play order. The current track leads it, so every other track plays once before
     * the order runs out.
     */
    public void shuffle() {
        ensureInitialized();
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order. At the end only ALL_TRACKS wraps to the start.
     * A track that ended under ONE_TRACK stays current; the user's Next moves on as under OFF.
     * Returns false when there is no track to move to; the current index is then unchanged.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // with no current track this is the first position of the order
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; at the start only ALL_TRACKS wraps to the
     * end. With no current track it goes to the first one. Returns false when there is no track
     * to move to.
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        int position = playPosition(currentIndex);
        if (position < 0) {
            position = 0;
        }
        else if (position == 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = items.size() - 1;
        }
        else {
            position--;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Where a display index stands in the play order; -1 for no index. */
    private int playPosition(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return isValidIndex(index) ? index : -1;
        // a playlist built or loaded in SHUFFLE mode gets its order on first use
        if (shuffleOrder == null || shuffleOrder.length != items.size())
            shuffle();
        for (int i = 0; i < shuffleOrder.length; i++) {
            if (shuffleOrder[i] == index)
                return i;
        }
        return -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder[position] : position;
    }

    /**
     * Builds a screen's playlist: from its four resource arrays, or empty as the seed that the
     * PlaylistManager expands.
     */
    public static class PlaylistBuilder {

        /** The asset folder of the playlist, under src/main/assets. */
        public String playlistKey;
        /** Becomes the playlist's id. */
        public String playlistId;
        public LoadType loadType = LoadType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();

        /** The playlist takes its title from the screen building it. */
        public PlaylistBuilder(Context context) {
            CharSequence screenTitle = context instanceof Activity ? ((Activity) context).getTitle() : null;
            title = screenTitle != null ? screenTitle.toString() : null;
        }

        /** Adds one item per index of the parallel string-arrays, with no expansion. */
        public PlaylistBuilder setResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(playlistId, title, items);
            playlist.audioFolder = playlistKey;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * A playlist file in app-private storage, as JSON. For loading, open() reads the file and its
     * timestamp, then read() makes the playlist; for saving, write() stores the playlist given to
     * the constructor. The managers cancel it from the main thread by setting state.
     */
    public static class PlaylistFile {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was written, in epoch milliseconds. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException; a file
         * that is not a playlist sets FAILED, and a cancel stops the read, neither of them
         * throwing.
         */
        public void open(Context context, String filename) throws IOException {
            if (state == LoadState.CANCELLED)
                return;
            state = LoadState.RUNNING;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] chunk = new byte[8192];
                int count;
                while ((count = in.read(chunk)) != -1) {
                    if (state == LoadState.CANCELLED)
                        return;
                    buffer.write(chunk, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                json = new JSONObject(buffer.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
            }
        }

        /** The playlist of the opened file; never null, a file that cannot give one throws. */
        public Playlist read(Context context) throws IOException {
            if (json == null)
                throw new IOException("no playlist file is open");
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(getString(entry, "uri"), getString(entry, "title"), getString(entry, "description"), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = getString(entry, "artist");
                    item.album = getString(entry, "album");
                    item.year = getString(entry, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(getString(json, "id"), getString(json, "title"), items);
                loaded.audioFolder = getString(json, "audioFolder");
                loaded.artist = getString(json, "artist");
                loaded.artwork = getString(json, "artwork");
                loaded.album = getString(json, "album");
                loaded.genre = getString(json, "genre");
                loaded.year = getString(json, "year");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                if (state == LoadState.RUNNING)
                    state = LoadState.DONE;
                return loaded;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist, stamped with the current time. A cancel does not stop a write
         * under way: the file is always left whole.
         */
        public void write(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            long now = System.currentTimeMillis();
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", now);
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("audioFolder", playlist.audioFolder);
                out.put("artist", playlist.artist);
                out.put("artwork", playlist.artwork);
                out.put("album", playlist.album);
                out.put("genre", playlist.genre);
                out.put("year", playlist.year);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                out.put("items", array);
                FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            timestamp = now;
            if (state == LoadState.RUNNING)
                state = LoadState.DONE;
        }

        /** A string member, or null when it is missing (JSONObject.put drops null values). */
        private static String getString(JSONObject object, String name) throws JSONException {
            return object.isNull(name) ? null : object.getString(name);
        }
    }

    /**
     * Makes a playlist from the four resource arrays on the PlaylistManager's worker thread,
     * fetching each podcast feed and adding its episodes. cancel() may come from the main thread;
     * the state is checked between entries.
     */
    public static class PlaylistExpander {

        public String artist;
        public String artwork;
        public String album;
        public String genre;
        public String year;
        /** The seed playlist's asset folder, handed on to the expanded playlist. */
        public String audioFolder;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public synchronized void cancel() {
            state = PlaylistFile.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoadState.RUNNING;
        }

        /** Changes the state only if nothing (a cancel) changed it from the expected one. */
        private synchronized boolean moveState(PlaylistFile.LoadState from, PlaylistFile.LoadState to) {
            if (state != from)
                return false;
            state = to;
            return true;
        }

        /**
         * One item per entry, or a podcast entry's episodes: each item of the feed with an
         * enclosure becomes a FILE item. A feed that cannot be fetched or parsed fails the whole
         * expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!moveState(PlaylistFile.LoadState.PENDING, PlaylistFile.LoadState.RUNNING))
                return this;
            try {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled())
                        return this;
                    AudioItem.Type type = AudioItem.Type.parse(types[i]);
                    if (type == AudioItem.Type.PODCAST)
                        readFeed(files[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                moveState(PlaylistFile.LoadState.RUNNING, PlaylistFile.LoadState.FAILED);
                return this;
            }
            moveState(PlaylistFile.LoadState.RUNNING, PlaylistFile.LoadState.DONE);
            return this;
        }

        /** The expanded playlist; null when the expansion failed, was cancelled or never ran. */
        public Playlist build() {
            if (state != PlaylistFile.LoadState.DONE)
                return null;
            Playlist playlist = new Playlist(id, title, items);
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.genre = genre;
            playlist.year = year;
            playlist.audioFolder = audioFolder;
            return playlist;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + url);
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    readItems(parser);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The <item>s of an RSS 2.0 channel; an item without an enclosure url is skipped. */
        private void readItems(XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean inItem = false;
            String itemTitle = null;
            String itemDescription = null;
            String enclosureUrl = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        enclosureUrl = null;
                    }
                    else if (inItem && "title".equals(name)) {
                        itemTitle = parser.nextText();
                    }
                    else if (inItem && "description".equals(name)) {
                        itemDescription = parser.nextText();
                    }
                    else if (inItem && "enclosure".equals(name)) {
                        enclosureUrl = parser.getAttributeValue(null, "url");
                    }
                }
                else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    if (enclosureUrl != null) {
                        AudioItem item = new AudioItem(enclosureUrl, itemTitle, itemDescription, AudioItem.Type.FILE);
                        item.artist = artist;
                        item.album = album;
                        items.add(item);
                    }
                }
            }
        }
    }
}
