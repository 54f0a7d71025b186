package com.mivorio.dev868107.app1064654;

/**
 * Fills the activity's track info fields from the result and swaps the progress dialog for the track info dialog.
 */
final class Audio618253_TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio618253 activity;
  final AudioItem audioItem;

  Audio618253_TrackInfoLoadedCallback(Audio618253 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(FileMetadata info)
  {
    this.activity.removeDialog(Audio618253.DIALOG_GETTING_TRACK_INFO);
    Audio618253.hideTrackInfoProgress(this.activity);
    this.activity.trackInfoTitle = this.audioItem.title;
    // With null info, artist, album and year become empty strings.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.getArtist();
      this.activity.trackInfoAlbum = info.getAlbum();
      this.activity.trackInfoYear = info.getYear();
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    Audio618253.refreshTrackInfoViews(this.activity);
    // The flag is set before the track info dialog is shown.
    this.activity.showingTrackInfo = true;
    Audio618253.clearTrackInfoFields(this.activity);
    this.activity.showDialog(Audio618253.DIALOG_TRACK_INFO);
  }
}
