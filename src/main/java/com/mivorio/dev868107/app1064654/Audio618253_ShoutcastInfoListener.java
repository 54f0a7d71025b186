package com.mivorio.dev868107.app1064654;

/**
 * Forwards the loaded SHOUTcast info to the activity and keeps a failed stream's URL.
 */
final class Audio618253_ShoutcastInfoListener
  implements ShoutcastInfoTask.DownloadListener
{
  final Audio618253 activity;
  final AudioItem audioItem;

  Audio618253_ShoutcastInfoListener(Audio618253 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onInfoDownloaded(ShoutcastInfo info)
  {
    Audio618253.showTrackInfo(this.activity, this.audioItem, info);
  }

  @Override
  public final void onDownloadError(String url, int code)
  {
    // Only codes -3 and -1 store the text in lastBadHtml; other statuses are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = url;
  }
}
