/*
 * Derives the SHUFFLE-status page address from a stream URL, downloads that page in the background
 * and parses it into a ShoutcastInfo. If any step fails, the task records a negative error code in
 * a field, and onPostExecute reports either the result or that code to the listener.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page of a live stream, {@code execute(String streamUrl)}: /7.html
 * at the stream's host and port. The listener gets the parsed {@link ShoutcastInfo}, or
 * {@code onError(streamUrl, code)} with a negative code, on the main thread.
 */
final class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** No connection could be made, or the URL is not one: not worth asking again. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP error status. */
    static final int ERROR_HTTP = -2;
    /** The page is not a SHOUTcast status page: not worth asking again. */
    static final int ERROR_NOT_SHOUTCAST = -3;

    interface ResultListener {
        void onResult(ShoutcastInfo info);

        /** The fetch failed; url is the stream URL. A listener without it ignores failures. */
        default void onError(String url, int code) {
        }
    }

    private final ResultListener listener;
    /**
     * The stream URL and the error code are stored in fields during the fetch, so that
     * onPostExecute, which only receives the result, can pass them to onError.
     */
    private String url;
    private int errorCode;

    MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // A SHOUTcast server sends the status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, including redirects, is reported as ERROR_HTTP without
            // reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int count;
                // Reads until end of stream; the whole page is kept in memory before it is parsed.
                while ((count = in.read(buffer)) > 0) {
                    page.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // ISO-8859-1 maps every byte to exactly one character, so decoding never fails,
            // whatever the page holds.
            return new ShoutcastInfo(page.toString("ISO-8859-1"));
        } catch (IllegalArgumentException e) {
            errorCode = ERROR_NOT_SHOUTCAST;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A null result always means the error branch: every path that returns null has already
        // set errorCode.
        if (info != null) {
            listener.onResult(info);
        } else {
            listener.onError(url, errorCode);
        }
    }
}
