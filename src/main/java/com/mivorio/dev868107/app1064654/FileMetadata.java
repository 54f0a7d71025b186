package com.mivorio.dev868107.app1064654;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset or a remote file. Each of them is null when the file has none.
 */
public class FileMetadata {

    private static final FileMetadata EMPTY = new FileMetadata(null, null, null);

    private final String artist;
    private final String album;
    private final String year;

    FileMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The "nothing could be read" metadata; callers compare it by identity. */
    public static FileMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads the tags of the retriever's data source; empty() when it has none. A file without a
     * year tag gives its date instead.
     */
    static FileMetadata from(MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        if (title == null && artist == null && album == null && year == null) {
            return EMPTY;
        }
        return new FileMetadata(artist, album, year);
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
