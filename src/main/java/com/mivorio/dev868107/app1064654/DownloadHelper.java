package com.mivorio.dev868107.app1064654;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP, reporting progress to a listener that can stop the
 * transfer.
 */
public final class DownloadHelper {

    public interface ProgressListener {
        /**
         * Number of bytes between two onProgress calls. Read again after setTotalBytes.
         */
        int getChunkSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * Called before the transfer with the Content-Length, or 0 when the server sends none.
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * A download stopped by the listener deletes the partial file and returns normally. Any
     * failure (a status outside 2xx, an unacceptable content type, a broken transfer) deletes the
     * partial file and throws.
     */
    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setRequestMethod("GET");
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            // Only the media type counts, so "text/html; charset=utf-8" matches "text/html".
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mediaType = contentType;
                final int parametersIndex = mediaType.indexOf(';');
                if (parametersIndex >= 0) {
                    mediaType = mediaType.substring(0, parametersIndex);
                }
                mediaType = mediaType.trim().toLowerCase(Locale.US);
                for (String unacceptableType : unacceptableMimeTypes) {
                    if (mediaType.equalsIgnoreCase(unacceptableType)) {
                        throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                    }
                }
            }
            final long contentLength = connection.getContentLengthLong();
            listener.setTotalBytes(contentLength > 0 ? contentLength : 0);

            final File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean stopped = false;
            boolean complete = false;
            try {
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[8192];
                    long progressBytes = 0;
                    long reportedBytes = 0;
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                        progressBytes += count;
                        if (progressBytes - reportedBytes >= listener.getChunkSize()) {
                            reportedBytes = progressBytes;
                            if (listener.onProgress(progressBytes)) {
                                stopped = true;
                                break;
                            }
                        }
                    }
                    // A transfer that ends before the announced length is a failure, not a file.
                    if (!stopped && contentLength > 0 && progressBytes != contentLength) {
                        throw new IOException("Download ended after " + progressBytes + " of " + contentLength + " bytes: " + fromUri);
                    }
                }
                complete = !stopped;
            } finally {
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
