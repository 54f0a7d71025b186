package com.mivorio.dev868107.app1064654;

final class Audio618323$17 implements TrackInfoCallback
{
  final Audio618323 this$0;
  final AudioItem val$item;

  Audio618323$17(Audio618323 paramAudio618323, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio618323;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(FileMetadata trackInfo)
  {
    this.this$0.removeDialog(3);
    Audio618323.hideTrackInfoProgress(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result still opens the dialog, with the artist, album and year set to empty.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.getArtist();
      this.this$0.trackInfoAlbum = trackInfo.getAlbum();
      this.this$0.trackInfoYear = trackInfo.getYear();
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio618323.refreshTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    // Here the scroll offset is reset only after the views are refreshed, while the no-info
    // runnable resets it first.
    Audio618323.clearTrackInfoFields(this.this$0);
    this.this$0.showDialog(2);
  }
}
