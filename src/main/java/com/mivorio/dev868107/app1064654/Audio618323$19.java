package com.mivorio.dev868107.app1064654;

import android.widget.Toast;

final class Audio618323$19 implements Runnable
{
  final Audio618323 this$0;

  Audio618323$19(Audio618323 paramAudio618323)
  {
    this.this$0 = paramAudio618323;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Closes dialog 3 and shows a long toast. Dialog 2 is not opened.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
