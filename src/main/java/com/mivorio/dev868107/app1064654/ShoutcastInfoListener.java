package com.mivorio.dev868107.app1064654;

/**
 * Download listener tied to one Audio618333 and one item. Each loaded SHOUTcast info is handed back
 * to the activity along with that item.
 */
final class ShoutcastInfoListener implements ShoutcastInfoTask.DownloadListener {
    final Audio618333        audio;
    final AudioItem item;

    ShoutcastInfoListener(Audio618333 audio,
                          AudioItem    item) {
        super();
        this.audio = audio;
        this.item  = item;
    }

    @Override
    public final void   onInfoDownloaded(ShoutcastInfo trackinfo) {
        Audio618333.showTrackInfo(audio, item, trackinfo);
    }

    @Override
    public final void   onDownloadError(String      url, int             code) {
        // keep the returned text for these two result codes
        if ((code == -3) ||
            (code == -1))
            audio.lastBadHtml = url;
    }
}
