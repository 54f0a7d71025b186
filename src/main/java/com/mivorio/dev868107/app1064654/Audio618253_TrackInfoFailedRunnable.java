/*
 * Closes the progress dialog and shows a long toast instead of the track info dialog when the
 * track info cannot be read.
 */
package com.mivorio.dev868107.app1064654;

import android.widget.Toast;

final class Audio618253_TrackInfoFailedRunnable
  implements Runnable
{
  final Audio618253 activity;

  Audio618253_TrackInfoFailedRunnable(Audio618253 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio618253.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
