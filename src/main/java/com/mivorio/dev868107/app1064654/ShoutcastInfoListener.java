package com.mivorio.dev868107.app1064654;

/**
 * Download listener tied to one Audio618333 and one item. Each loaded SHOUTcast info is handed back
 * to the activity along with that item.
 */
final class ShoutcastInfoListener implements ShoutcastInfoTask.DownloadListener {
    final Audio618333        audio;
    final AudioItem item;

    ShoutcastInfoListener(Audio618333 audio1,
                          AudioItem    item1) {
        super();
        audio = audio1;
        item  = item1;
    }

    @Override
    public final void   onInfoDownloaded(ShoutcastInfo trackinfo) {
        Audio618333.showTrackInfo(audio, item, trackinfo);
        return;
    }

    @Override
    public final void   onDownloadError(String      result, int             resultCode) {
        // keep the returned text for these two result codes
        if ((resultCode == -3) ||
            (resultCode == -1))
            audio.lastBadHtml = result;
        return;
    }
}
