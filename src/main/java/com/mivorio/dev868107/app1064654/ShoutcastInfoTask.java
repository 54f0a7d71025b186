package com.mivorio.dev868107.app1064654;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page (/7.html) of a live stream's server and reads it into a
 * ShoutcastInfo. Executed with the stream URL.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Hears how the fetch went, on the main thread. A failed fetch calls onDownloadError first;
     * onInfoDownloaded always comes last. A cancelled task calls neither.
     */
    public interface DownloadListener {

        /** The stream's info; ShoutcastInfo.empty() when nothing was read. */
        void onInfoDownloaded(ShoutcastInfo info);

        /**
         * The status page of the stream at url could not be read. ERROR_HTTP_STATUS and
         * ERROR_NOT_PARSED mean the server has no usable page, ERROR_NETWORK may pass.
         */
        void onDownloadError(String url, int code);
    }

    /** The status page answered with another HTTP status than 200. */
    public static final int ERROR_HTTP_STATUS = -1;
    /** The server could not be reached or the page could not be read. */
    public static final int ERROR_NETWORK = -2;
    /** The page is not the 7-field line of a SHOUTcast v1 server. */
    public static final int ERROR_NOT_PARSED = -3;

    // SHOUTcast v1 gives the status page to browsers only; other clients get the stream itself.
    private static final String USER_AGENT = "Mozilla/5.0";
    private static final int TIMEOUT_MILLIS = 15000;

    private final DownloadListener listener;
    private String streamUrl;
    private int errorCode;

    public ShoutcastInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            // "http://host:8000/stream" gives "http://host:8000/7.html".
            final URL stream = new URL(streamUrl);
            final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            final StringBuilder html = new StringBuilder();
            final Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                final char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    html.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            final ShoutcastInfo info = ShoutcastInfo.parse(html.toString());
            if (info == null) {
                errorCode = ERROR_NOT_PARSED;
            }
            return info;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (errorCode != 0) {
            listener.onDownloadError(streamUrl, errorCode);
        }
        listener.onInfoDownloaded(info != null ? info : ShoutcastInfo.empty());
    }
}
