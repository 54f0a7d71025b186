package com.mivorio.dev868107.app1064654;

/**
 * What a SHOUTcast v1 server tells on its /7.html status page: the listener counts, whether the
 * stream is up, its bitrate and the song on air.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the source is on air. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
                  int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The "nothing was read" info; callers compare it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song on air, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the body of a /7.html page. Without its tags it is one line,
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle,
     * for example "3,1,7,32,2,128,Artist - Song, Part 2"; the title comes last and may hold commas.
     * Returns null when the body is not that line.
     */
    static ShoutcastInfo parse(String html) {
        final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
