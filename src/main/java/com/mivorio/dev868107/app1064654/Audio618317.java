/*
 * Four nested callbacks move track details into the trackInfo fields inherited from Audio618253
 * and then either open the track info dialog or give up with a toast. ShoutcastInfoListener passes
 * downloaded stream info to showTrackInfo. TrackInfoLoadedCallback fills artist, album and year
 * from file metadata. ShowTrackInfoRunnable opens the dialog with only the item's own text.
 * TrackInfoFailedRunnable just reports failure. Each object keeps the activity, and all but the
 * failure runnable keep the item, given at construction, so results land on the screen and track
 * that asked for them.
 */
package com.mivorio.dev868107.app1064654;

import android.widget.Toast;

/**
 * A playlist screen built on Audio618253.
 */
public class Audio618317 extends Audio618253 {

    static final class ShoutcastInfoListener implements ShoutcastInfoTask.DownloadListener
    {
      final Audio618317 activity;
      final AudioItem item;

      ShoutcastInfoListener(Audio618317 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void onInfoDownloaded(ShoutcastInfo info)
      {
        Audio618317.showTrackInfo(this.activity, this.item, info);
      }

      @Override
      public final void onDownloadError(String url, int code)
      {
        // Any other code does nothing at all: with -2, for example, no dialog or toast appears and
        // lastBadHtml keeps its earlier value.
        if ((code == -3) || (code == -1))
          this.activity.lastBadHtml = url;
      }
    }

    /**
     * Takes a FileMetadata that may be null, so the dialog still opens when no metadata could be
     * read.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback
    {
      final Audio618317 activity;
      final AudioItem item;

      TrackInfoLoadedCallback(Audio618317 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void onTrackInfoLoaded(FileMetadata trackInfo)
      {
        this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        Audio618317.hideTrackInfoProgress(this.activity);
        // The title always comes from the item, never from the metadata, so it is filled even when
        // trackInfo is null.
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
          this.activity.trackInfoArtist = trackInfo.getArtist();
          this.activity.trackInfoAlbum = trackInfo.getAlbum();
          this.activity.trackInfoYear = trackInfo.getYear();
        }
        else
        {
          // Empty strings rather than nulls, so the refreshed views show blanks.
          this.activity.trackInfoArtist = "";
          this.activity.trackInfoAlbum = "";
          this.activity.trackInfoYear = "";
        }
        // The fields live on the activity, so this clears any SHOUTCAST text left by an earlier
        // stream item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio618317.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // Here the scroll offset is reset only after the views are refreshed, while the no-info
        // runnable resets it first.
        Audio618317.clearTrackInfoFields(this.activity);
        this.activity.showDialog(DIALOG_TRACK_INFO);
      }
    }

    static final class ShowTrackInfoRunnable implements Runnable
    {
      final Audio618317 activity;
      final AudioItem item;

      ShowTrackInfoRunnable(Audio618317 activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void run()
      {
        // Opens the dialog with only the item's title and description. It resets the scroll offset
        // first, then sets every other field to empty before refreshing.
        this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        Audio618317.hideTrackInfoProgress(this.activity);
        Audio618317.clearTrackInfoFields(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio618317.refreshTrackInfoViews(this.activity);
        // As in the metadata callback, the flag is set just before the dialog opens; the failure
        // runnable below never sets it.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(DIALOG_TRACK_INFO);
      }
    }

    static final class TrackInfoFailedRunnable implements Runnable
    {
      final Audio618317 activity;

      TrackInfoFailedRunnable(Audio618317 activity)
      {
        this.activity = activity;
      }

      @Override
      public final void run()
      {
        // The trackInfo fields and showingTrackInfo keep whatever an earlier lookup left in them.
        this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        // Closes the progress dialog and shows a long toast. The track info dialog is not opened.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
