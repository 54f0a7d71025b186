/*
 * Runs downloads one request at a time on an IntentService worker thread and reports them to the
 * app through local broadcasts: DOWNLOADING and PROGRESS while a file transfers, then DOWNLOADED,
 * ERROR or CANCELLED. onHandleIntent reads the request extras, and downloadFile holds a Wi-Fi lock
 * while DownloadHelper fetches the file. A DownloadProgressListener relays progress and carries a
 * cancel flag back. Cancel intents are acted on in onStartCommand on the main thread, before they
 * reach the queue, by setting the shared flags that the worker checks; onDestroy sets the same
 * flags. Broadcasts carry the request intent's extras so receivers can match them to their own
 * call.
 */
package com.mivorio.dev868107.app1064654;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A service that downloads a file and returns the path of the downloaded file or an error message
 * back to the caller.
 * <p/>
 * It communicates to the caller using local broadcasts.
 */
public class FileDownloader extends IntentService {

    // Limit how often onProgress update is sent to client
    private static final double MaxChunkIncrementRatio = 0.05;  // 5% of total file size
    private static final int MinChunkSize = 1024 * 1024 * 2;    // 2MB

    /**
     * These fields and progressListener are shared by the main thread (onStartCommand, onDestroy)
     * and the worker thread in onHandleIntent, so they are volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the download now running, set by the worker and read by onStartCommand
     * to decide whether a cancel request targets it; timestamp stays 0 when the request had none.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Assigned in onCreate; every send method uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download in downloadFile; the main thread reaches through it to set the
     * listener's own cancel flag.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file on disk, or null when an input is null or an IOException occurs, in which
     * case ERROR has already been broadcast. A filename that cannot be guessed throws
     * IllegalArgumentException, which the IOException handler here does not catch.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            // For a directory target the name comes from the URI, e.g. a URI ending in /report.pdf
            // saved into downloads/ becomes downloads/report.pdf.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }

        // If overwriting is off and the file exists, return it as is.
        if (!overwrite && file.exists())
            return file;

        // Only a real download gets here. An existing file kept above skips the lock, DOWNLOADING
        // and PROGRESS, and onHandleIntent reports it straight as DOWNLOADED.
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifilock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifilock != null) {
                // Not reference counted, so the one release in finally frees it.
                wifilock.setReferenceCounted(false);
                try {
                    // If acquire throws UnsupportedOperationException, it is logged and the
                    // download proceeds without the lock.
                    wifilock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toUri = file.getAbsolutePath();
            sendDownloading(fromUri, toUri, intent);
            // The listener gets a copy of the request intent so its PROGRESS broadcasts carry the
            // same extras. It is stored in the field before the download starts so that a cancel
            // arriving mid-download can reach it.
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), intent);
        } finally {
            // isHeld covers a failed acquire, so release is only called on a lock actually taken.
            if (wifilock != null && wifilock.isHeld())
                wifilock.release();
        }
        return null;
    }

    private void sendDownloading(String fromUri, String toPath, Intent intent) {
        // Broadcast download start
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev868107.app1064654.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first so the FROM_URI and TO_PATH put after them override any
        // same-named keys from the caller.
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev868107.app1064654.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent intent) {
        // Broadcast completion
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev868107.app1064654.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev868107.app1064654.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelled(String fromUri, Intent intent) {
        // Broadcast cancellation
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev868107.app1064654.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel request may carry no extras at all.
        if (intent != null)
            broadcastIntent.putExtras(intent);
        // Written after the copy, so a cancel request's own FROM_URI is replaced by the URI being
        // downloaded, which may be null if nothing has run yet.
        broadcastIntent.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(String fromUri, String errorMessage, Intent intent) {
        // Broadcast error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev868107.app1064654.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI", fromUri);
        // Holds the exception text or a string resource; an exception without a message gives a
        // null extra.
        broadcastIntent.putExtra("com.mivorio.dev868107.app1064654.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendProgressUpdate(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        // Broadcast progress
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev868107.app1064654.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev868107.app1064654.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.mivorio.dev868107.app1064654.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service cancels a download in flight, because the listener's flag makes its
        // next onProgress report cancellation and skip the progress broadcast.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is no download.
        if ("com.mivorio.dev868107.app1064654.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Gets data from the incoming Intent
        fromUri = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI");
        // A missing timestamp stays 0, which the cancel check treats as matching any cancel
        // timestamp.
        timestamp = intent.getLongExtra("com.mivorio.dev868107.app1064654.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev868107.app1064654.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so a request without the extra replaces an existing file.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev868107.app1064654.extra.OVERWRITE", true);

        // Validate
        if (fromUri == null || toPath == null) {
            // fromUri may be null here, so ERROR can go out with a null FROM_URI.
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File localFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // The cancel flag wins over the result, so a download cancelled mid-way reports CANCELLED
        // here even if it finished. A failed one sends CANCELLED after its ERROR, and either may
        // follow the CANCELLED that onStartCommand already sent.
        if (cancelled) {
            sendCancelled(fromUri, intent);
        } else if (localFile != null)
            sendDownloaded(fromUri, localFile.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev868107.app1064654.FileDownloader.action.CANCEL")) {
                String extraFromUri = intent.getStringExtra("com.mivorio.dev868107.app1064654.extra.FROM_URI");
                long extraTimestamp = intent.getLongExtra("com.mivorio.dev868107.app1064654.extra.TIMESTAMP", 0);

                // When both timestamps are set, cancel only if the currently executing intent
                // is not newer than the cancel request.
                boolean versionOk = (extraTimestamp == 0) || (timestamp == 0) || (extraTimestamp >= timestamp);

                // Cancel if no From URI is passed in, or if the From URI matches and the timestamp check passes
                if (extraFromUri == null || extraFromUri.length() > 0 && extraFromUri.equals(fromUri) && versionOk) {
                    // Reached when FROM_URI is null, which cancels whatever runs, or when it is
                    // non-empty, equals the running URI and passes versionOk; an empty FROM_URI
                    // never gets here. E.g. with running timestamp 200, a cancel stamped 150 is
                    // ignored, while 200 or 0 proceeds.
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    sendCancelled(fromUri, intent);
                    // onDestroy then sets the same flags again.
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued; onHandleIntent drops it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements DownloadHelper.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Set from the main thread by onStartCommand and onDestroy, read on the worker in
         * onProgress.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            super();
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public int getChunkSize() {
            // At least 2 MB, else 5% of the total: 100 MB gives 5 MB, while 10 MB gives 2 MB
            // because 0.5 MB is smaller. Before setTotalBytes runs, totalBytes is 0, so the result
            // is 2 MB.
            return Math.max((int) (totalBytes * MaxChunkIncrementRatio), MinChunkSize);
        }

        @Override
        public boolean onProgress(long progressBytes) {
            if (!cancelled)
                // Notify of progress
                sendProgressUpdate(fromUri, progressBytes, totalBytes, originalIntent);
            // Hands the cancel flag back to the downloader; once it is set, no more PROGRESS
            // broadcasts go out.
            return cancelled;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            // Read by getChunkSize and copied into each PROGRESS broadcast; it is 0 until this is
            // called.
            this.totalBytes = totalBytes;
        }
    }
}
