/*
 * Fetches a remote MP3 on the background thread, parses its tags with TrackMetadata.read, and
 * passes the result, possibly null, to the callback on the main thread.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tags of a remote MP3 over HTTP, {@code execute(String url)}, and hands them to
 * the callback on the main thread: null when the file has none, or the request fails.
 */
final class RemoteMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    RemoteMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // Any status but 200 yields null, the same result as a file without tags, so the
            // callback cannot tell the two apart.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // getContentLength gives -1 when the server sends no length, and read then scans
                // the whole body to find its last 128 bytes.
                return TrackMetadata.read(in, connection.getContentLength());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every path, including the early return for a bad status and the IOException
            // case.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
