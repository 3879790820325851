/*
 * Runs one request at a time on the IntentService worker thread: onHandleIntent reads the item,
 * folder and type, maps the type to a shared folder and a label, then copies, registers and
 * applies the track. copyAsset must run before register, because the media store row points at the
 * written file and records its size; the URI register returns is what becomes the system default.
 * Toasts reach the main thread through mainHandler, and every path ends with exactly one local
 * broadcast.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a bundled track the default ringtone, notification sound or alarm sound. The track is
 * copied out of the assets into the shared storage folder of that type, registered with the media
 * store and set through RingtoneManager. The user is told with a toast, and the screens get the
 * local broadcast RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras the starting intent carries; a missing item or type ends in BROADCAST_ERROR.
     */
    static final String EXTRA_AUDIO_ITEM = "com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.AUDIO_FOLDER";
    /** One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = "com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both broadcasts carry no extras, so a listener learns only success or failure.
     */
    static final String BROADCAST_RINGTONE_SET = "com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.obbetro.Nissa.Sabyan.OffLine.SetRingtoneService.ERROR";

    /** The bundled tracks are MP3 files. */
    private static final String MIME_TYPE = "audio/mpeg";

    /** Toasts are shown from the main thread, which outlives this service's worker thread. */
    private Handler mainHandler;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, so toasts posted from the worker thread show on the main
        // thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 matches no case below, so a missing type sends the error broadcast at once, without a
        // toast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        String directory;
        int label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                label = R.string.alarm_sound;
                break;
            default:
                sendResult(BROADCAST_ERROR);
                return;
        }

        // Stays false when the item is null, a step throws, or the media store returns no URI; all
        // of these share the failure toast.
        boolean done = false;
        if (item != null) {
            // As in the screens' asset lookups, an empty or null folder leaves the url as the path.
            String assetPath = item.url;
            if (folder != null && !"".equals(folder)) {
                // For example, folder "tracks" and url "song.mp3" give the asset path
                // "tracks/song.mp3".
                assetPath = folder + "/" + assetPath;
            }
            try {
                // The copy goes to the shared folder for the chosen type, so the system can play
                // it outside the app.
                File file = copyAsset(assetPath,
                        Environment.getExternalStoragePublicDirectory(directory));
                Uri uri = register(file, item, type);
                if (uri != null) {
                    // Writing the default needs the write-settings permission; if it throws, done
                    // stays false.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    done = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                // Writing system settings was revoked after the screen checked it.
                e.printStackTrace();
            }
        }
        if (done) {
            // item is non-null here, since done is only set inside the null check.
            showToast(getString(R.string.ringtone_set, item.title, getString(label)));
            sendResult(BROADCAST_RINGTONE_SET);
        } else {
            showToast(getString(R.string.unable_to_set_ringtone, getString(label)));
            sendResult(BROADCAST_ERROR);
        }
    }

    /**
     * Copies the asset into the directory under its own file name, replacing an earlier copy.
     */
    private File copyAsset(String assetPath, File directory) throws IOException {
        // When the folder neither exists nor can be created, the IOException leads to the failure
        // toast and broadcast.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        // Only the asset's last path segment is kept, so "tracks/song.mp3" is written as song.mp3.
        File file = new File(directory, new File(assetPath).getName());
        InputStream in = getAssets().open(assetPath);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // out is closed before in, and both are closed even when the copy throws.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Registers the copy with the media store as a sound of the given type only. A row left from
     * an earlier copy of the same file is removed first, so the file is not listed twice.
     *
     * @return the media store URI of the copy, or null if the media store refused it.
     */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        // DATA ties the row to the file path; the delete below matches rows on this column.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPE);
        // Measured after the copy, so it is the size of the finished file.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Only the flag for the chosen type is true, and IS_MUSIC is false, so the sound is listed
        // only among sounds of that type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Picks the internal or external audio table from the path, so the delete and insert use
        // the table that holds this file.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Without this delete, every run on the same file would add another row for the same path.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        // insert returns null when the provider refuses the row, which the caller treats as
        // failure.
        return resolver.insert(contentUri, values);
    }

    private void showToast(final String text) {
        // Posted rather than shown directly; the text is final so the runnable can capture it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void sendResult(String action) {
        // Sent through LocalBroadcastManager, so only receivers registered with it in this app get
        // the action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
