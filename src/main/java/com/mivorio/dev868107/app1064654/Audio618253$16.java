package com.mivorio.dev868107.app1064654;

/**
 * Forwards a loaded track to the activity and keeps some status texts.
 */
final class Audio618253$16
  implements ShoutcastInfoTask.DownloadListener
{
  final Audio618253 activity;
  final AudioItem audioItem;

  Audio618253$16(Audio618253 paramAudio618253, AudioItem paramAudioItem)
  {
    this.activity = paramAudio618253;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onTrackLoaded(TrackItem paramTrackItem)
  {
    Audio618253.access$3300(this.activity, this.audioItem, paramTrackItem);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the text in lastHtml; other statuses are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastHtml = paramString;
  }
}
