package com.mivorio.dev868107.app1064654;

final class Audio618317$16 implements ShoutcastInfoTask.DownloadListener
{
  final Audio618317 this$0;
  final AudioItem val$item;

  Audio618317$16(Audio618317 paramAudio618317, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio618317;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onInfoDownloaded(ShoutcastInfo shoutcasInfo)
  {
    Audio618317.showTrackInfo(this.this$0, this.val$item, shoutcasInfo);
  }

  @Override
  public final void onDownloadError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the returned text in lastBadHtml; any other code leaves the
    // earlier value unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
