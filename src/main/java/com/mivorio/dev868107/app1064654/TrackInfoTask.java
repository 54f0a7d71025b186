package com.mivorio.dev868107.app1064654;

import android.os.AsyncTask;

/**
 * A task that fetches what the track info dialog shows. The screens keep the running one only to
 * cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
