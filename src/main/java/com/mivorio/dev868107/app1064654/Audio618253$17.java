package com.mivorio.dev868107.app1064654;

/**
 * Fills the activity's track info fields from the result and swaps dialog 3 for dialog 2.
 */
final class Audio618253$17
  implements TrackInfoCallback
{
  final Audio618253 activity;
  final AudioItem audioItem;

  Audio618253$17(Audio618253 paramAudio618253, AudioItem paramAudioItem)
  {
    this.activity = paramAudio618253;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(FileMetadata paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio618253.hideTrackInfoProgress(this.activity);
    this.activity.trackInfoTitle = this.audioItem.title;
    // With null info, artist, album and year become empty strings.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.getArtist();
      this.activity.trackInfoAlbum = paramTrackInfo.getAlbum();
      this.activity.trackInfoYear = paramTrackInfo.getYear();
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
    // The flag is set before dialog 2 is shown.
    this.activity.showingTrackInfo = true;
    Audio618253.clearTrackInfoFields(this.activity);
    this.activity.showDialog(2);
  }
}
