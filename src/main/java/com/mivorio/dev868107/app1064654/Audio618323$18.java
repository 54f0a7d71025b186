package com.mivorio.dev868107.app1064654;

final class Audio618323$18 implements Runnable
{
  final Audio618323 this$0;
  final AudioItem val$item;

  Audio618323$18(Audio618323 paramAudio618323, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio618323;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Opens the dialog with only the item's title and description. It resets the scroll offset
    // first, then sets every other field to empty before refreshing.
    this.this$0.removeDialog(3);
    Audio618323.hideTrackInfoProgress(this.this$0);
    Audio618323.clearTrackInfoFields(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio618323.refreshTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
