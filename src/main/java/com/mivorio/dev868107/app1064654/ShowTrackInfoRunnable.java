package com.mivorio.dev868107.app1064654;

/**
 * Shows the track dialog without loaded track info. Only title and description come from the item,
 * and the other fields are blanked.
 */
final class ShowTrackInfoRunnable implements Runnable {
    private final AudioItem item;

    ShowTrackInfoRunnable(final Audio618333 audioActivity1,
                          final AudioItem   item1) {
        super();
        audioActivity = audioActivity1;
        item = item1;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        Audio618333.hideTrackInfoProgress(audioActivity);
        Audio618333.clearTrackInfoFields(audioActivity);
        audioActivity.trackTitle = item.title;
        audioActivity.trackArtist = "";
        audioActivity.trackAlbum = "";
        audioActivity.trackYear = "";
        audioActivity.trackShoutcast = "";
        audioActivity.trackDescription = item.description;
        Audio618333.refreshTrackInfoViews(audioActivity);
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(2);
        return;
    }

    private final Audio618333 audioActivity;
}
