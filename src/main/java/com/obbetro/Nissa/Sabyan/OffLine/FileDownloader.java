/*
 * Downloads one URL to one file per request on the IntentService worker thread. The body is
 * streamed in 8 KB reads, and each stage is reported by a local broadcast that copies the
 * request's extras. Cancellation is shared state: onStartCommand runs on the main thread before
 * queueing and stores each CANCEL's timestamp per URL in a concurrent map. The worker compares
 * that timestamp with the request's TIMESTAMP before starting and after every read. A request is
 * therefore cancelled by any CANCEL of its URL stamped no earlier than itself.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one request after another, sending the
 * ACCEPT_HEADER and refusing an answer whose MIME type is in UNACCEPTABLE_MIME_TYPES. It tells the
 * app with local broadcasts: DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); each carries the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY...). CANCEL with FROM_URI takes effect at
 * once: it is not queued behind the downloads, a running download of that URL stops at its next
 * read, and one queued before the CANCEL is dropped when its turn comes.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL =
            "com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING =
            "com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS =
            "com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED =
            "com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED =
            "com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR =
            "com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.obbetro.Nissa.Sabyan.OffLine.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.obbetro.Nissa.Sabyan.OffLine.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = "com.obbetro.Nissa.Sabyan.OffLine.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.obbetro.Nissa.Sabyan.OffLine.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_TIMESTAMP = "com.obbetro.Nissa.Sabyan.OffLine.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.obbetro.Nissa.Sabyan.OffLine.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.obbetro.Nissa.Sabyan.OffLine.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.obbetro.Nissa.Sabyan.OffLine.extra.ERROR_MESSAGE";

    /** PROGRESS is sent for the first read, then at most this often. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** The TIMESTAMP of the last CANCEL of each URL: downloads requested up to then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (url != null) {
                // A CANCEL without a TIMESTAMP is stamped with the current time, so it covers
                // every request of that URL stamped earlier.
                cancelTimes.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The CANCEL is queued as well, so the service stops only after the work before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already recorded in onStartCommand; the queued copy only holds its place
        // in the queue.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Checked before anything is sent, so a request cancelled while queued gets only CANCELLED
        // and never DOWNLOADING.
        if (isCancelled(intent)) {
            send(result(intent, BROADCAST_CANCELLED));
            return;
        }
        // Without OVERWRITE an existing file is left alone and the request fails before any
        // connection is made.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            sendError(intent, "The file " + file + " exists already");
            return;
        }
        send(result(intent, BROADCAST_DOWNLOADING));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)
                    new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Only 200 counts as success; any other code, such
            // as 404 or 206, is reported with its status line.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Example: "Audio/MPEG; charset=binary" becomes "audio/mpeg"; without a Content-Type
            // the type is the empty string.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            List<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(mimeType)) {
                sendError(intent, "Unacceptable content type " + mimeType);
                return;
            }
            // getContentLength returns -1 when the length is unknown; it is clamped to 0, so a
            // TOTAL_BYTES of 0 means unknown.
            long total = Math.max(connection.getContentLength(), 0);
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            // Creates the file at TO_PATH, or truncates an existing one when OVERWRITE allowed it.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so the chunk read when the
                    // cancel is seen is discarded.
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // A lastProgress of 0 means no PROGRESS has been sent yet, so the first chunk
                    // always reports.
                    if (lastProgress == 0 || now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent progress = result(intent, BROADCAST_PROGRESS);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(progress);
                    }
                }
            } finally {
                // The streams are closed on every exit, including the cancel break and a failed
                // write, before the file is deleted below.
                out.close();
                in.close();
            }
            if (cancelled) {
                // The partial file is removed, so a cancelled download leaves nothing at TO_PATH.
                file.delete();
                send(result(intent, BROADCAST_CANCELLED));
            } else {
                send(result(intent, BROADCAST_DOWNLOADED));
            }
        } catch (IOException e) {
            // Any I/O failure, including a MalformedURLException from new URL, deletes the file at
            // TO_PATH and sends ERROR with the exception's text.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
        // Example: a request stamped 1000 with a CANCEL stamped 1200 is cancelled, while a later
        // request stamped 1500 for the same URL is not. A request without a TIMESTAMP counts as 0,
        // so any CANCEL of its URL cancels it.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private Intent result(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries all the request's extras, so receivers get FROM_URI, TO_PATH and
        // whatever else the caller added.
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = result(request, BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
