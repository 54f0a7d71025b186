/*
 * Runs the failure path of a track info lookup on the given activity. It touches only the dialog
 * and a toast, and leaves the track fields unchanged.
 */
package com.mivorio.dev868107.app1064654;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    private Audio618333 audioActivity;

    TrackInfoFailedRunnable(Audio618333 audioActivity) {
        super();
        this.audioActivity = audioActivity;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(Audio618333.DIALOG_GETTING_TRACK_INFO);
        // Closes the progress dialog and reports the failure.
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
