/*
 * IntentService that writes a registered audio cache map to its file and reports the outcome by
 * local broadcast. From the moment it is created it runs in the foreground with a quiet
 * notification. For each request it looks the map up by file name with
 * AudioCacheService.getCacheMap, serializes it through AudioCacheMap.write and broadcasts SAVED or
 * ERROR with the file name. The file name is both the registry key and the name of the file in the
 * app's files folder.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCacheMap) to that file in
 * the app's files folder, and broadcasts SAVED, or ERROR when no map is registered or the write
 * fails, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED =
            "com.obbetro.Nissa.Sabyan.OffLine.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR =
            "com.obbetro.Nissa.Sabyan.OffLine.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME";

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts it with startForegroundService.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the action unless the write completes.
        String action = BROADCAST_ERROR;
        try {
            if (map != null) {
                write(this, filename, map);
                action = BROADCAST_SAVED;
            }
        } catch (IOException e) {
            // Reported as ERROR.
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes a map to a cache file in the app's files folder.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            // close flushes the buffer; a failure there is an IOException too and ends as ERROR.
            out.close();
        }
    }

    /**
     * The quiet notification a cache worker started with startForegroundService shows, on the
     * channel AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        // The notification carries only the app name and the system sync icon, and it is posted on
        // the channel id audio_cache.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }
}
