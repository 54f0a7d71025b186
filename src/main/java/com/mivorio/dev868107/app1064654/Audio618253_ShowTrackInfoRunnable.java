package com.mivorio.dev868107.app1064654;

/**
 * Shows the track info dialog with only the item's title and description; every other track info field is
 * emptied.
 */
final class Audio618253_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio618253 activity;
  final AudioItem audioItem;

  Audio618253_ShowTrackInfoRunnable(Audio618253 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio618253.DIALOG_GETTING_TRACK_INFO);
    Audio618253.hideTrackInfoProgress(this.activity);
    Audio618253.clearTrackInfoFields(this.activity);
    this.activity.trackInfoTitle = this.audioItem.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    // The fields must be filled before the track info dialog is shown.
    Audio618253.refreshTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio618253.DIALOG_TRACK_INFO);
  }
}
