package com.mivorio.dev868107.app1064654;

/**
 * Fills the activity's track fields from the loaded info, then swaps the progress dialog for the
 * track info dialog. A null trackinfo still shows the dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final AudioItem item;

    TrackInfoLoadedCallback(final Audio618333 audio,
                            final AudioItem   item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void   onTrackInfoLoaded(FileMetadata trackinfo) {
        audio.removeDialog(Audio618333.DIALOG_GETTING_TRACK_INFO);
        Audio618333.hideTrackInfoProgress(audio);
        audio.trackTitle = item.title;
        if (trackinfo != null) {
            audio.trackArtist = trackinfo.getArtist();
            audio.trackAlbum = trackinfo.getAlbum();
            audio.trackYear = trackinfo.getYear();
        } else {
            // Empty strings rather than null, so the dialog shows blank fields.
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio618333.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio618333.clearTrackInfoFields(audio);
        audio.showDialog(Audio618333.DIALOG_TRACK_INFO);
    }

    private final Audio618333 audio;
}
