package com.mivorio.dev868107.app1064654;

/**
 * Forwards the loaded SHOUTcast info to the activity and keeps a failed stream's URL.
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
  public final void onInfoDownloaded(ShoutcastInfo paramShoutcastInfo)
  {
    Audio618253.showTrackInfo(this.activity, this.audioItem, paramShoutcastInfo);
  }

  @Override
  public final void onDownloadError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the text in lastBadHtml; other statuses are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
