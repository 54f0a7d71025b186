package com.mivorio.dev868107.app1064654;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    private Audio618333 audioActivity;

    TrackInfoFailedRunnable(Audio618333 audioActivity1) {
        super();
        audioActivity = audioActivity1;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        // Closes dialog 3 and reports the failure; 1 is Toast.LENGTH_LONG.
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, 1).show();
    }
}
