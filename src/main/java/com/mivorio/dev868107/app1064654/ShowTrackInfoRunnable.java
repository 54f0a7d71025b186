/*
 * Shows the track info dialog for an item without fetched metadata. It closes the progress dialog,
 * blanks the artist, album, year and SHOUTcast fields, and keeps the item's title and description.
 * Then it refreshes the views, sets the showing flag and opens the dialog.
 */
package com.mivorio.dev868107.app1064654;

final class ShowTrackInfoRunnable implements Runnable {
    private final AudioItem item;

    ShowTrackInfoRunnable(final Audio618333 audioActivity,
                          final AudioItem   item) {
        super();
        this.audioActivity = audioActivity;
        this.item = item;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(Audio618333.DIALOG_GETTING_TRACK_INFO);
        Audio618333.hideTrackInfoProgress(audioActivity);
        // Clearing comes before the new values are assigned and the views are refreshed.
        Audio618333.clearTrackInfoFields(audioActivity);
        audioActivity.trackTitle = item.title;
        audioActivity.trackArtist = "";
        audioActivity.trackAlbum = "";
        audioActivity.trackYear = "";
        audioActivity.trackShoutcast = "";
        audioActivity.trackDescription = item.description;
        Audio618333.refreshTrackInfoViews(audioActivity);
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(Audio618333.DIALOG_TRACK_INFO);
    }

    private final Audio618333 audioActivity;
}
