package com.mivorio.dev868107.app1064654;

/**
 * Shows dialog 2 with only the item's title and description; every other track info field is
 * emptied.
 */
final class Audio618253$18
  implements Runnable
{
  final Audio618253 activity;
  final AudioItem audioItem;

  Audio618253$18(Audio618253 paramAudio618253, AudioItem paramAudioItem)
  {
    this.activity = paramAudio618253;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio618253.hideTrackInfoProgress(this.activity);
    Audio618253.clearTrackInfoFields(this.activity);
    this.activity.trackInfoTitle = this.audioItem.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    // The fields must be filled before dialog 2 is shown.
    Audio618253.refreshTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
