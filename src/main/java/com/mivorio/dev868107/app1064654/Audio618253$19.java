package com.mivorio.dev868107.app1064654;

import android.widget.Toast;

final class Audio618253$19
  implements Runnable
{
  final Audio618253 activity;

  Audio618253$19(Audio618253 paramAudio618253)
  {
    this.activity = paramAudio618253;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
