/*
 * Records a finished download in a named audio cache file and tells listeners the outcome. Each
 * request runs on the IntentService worker thread. It takes the map AudioCacheService.getCacheMap
 * returns for the filename, or reads the file, or starts an empty map when the file is missing. It
 * then updates the record keyed by the URL, writes the whole map back and broadcasts SAVED or
 * ERROR with the request's extras copied.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks a finished download in a cache file other than the current one
 * (AUDIO_CACHE_FILENAME): the record of KEY gets the file PATH, saved and DOWNLOADED, in the map
 * registered under that name or else in the file read from disk, and the file is written. Then
 * SAVED, or ERROR, is broadcast with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED =
            "com.obbetro.Nissa.Sabyan.OffLine.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED =
            "com.obbetro.Nissa.Sabyan.OffLine.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR =
            "com.obbetro.Nissa.Sabyan.OffLine.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.obbetro.Nissa.Sabyan.OffLine.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.obbetro.Nissa.Sabyan.OffLine.extra.KEY";
    static final String EXTRA_PATH = "com.obbetro.Nissa.Sabyan.OffLine.extra.PATH";

    /**
     * Id of the foreground notification that onCreate posts, so the service runs in the foreground
     * while it works.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts it with startForegroundService.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String url = intent.getStringExtra(EXTRA_KEY);
        // Starts as ERROR, so any IOException or RuntimeException thrown before the write
        // completes leaves the failure broadcast in place.
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The record is keyed by the KEY extra, and all three changes are made before the
            // single write, so the file never holds the path without the DOWNLOADED state.
            map.setPath(url, intent.getStringExtra(EXTRA_PATH));
            map.setSaved(url, true);
            map.setState(url, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            action = BROADCAST_SAVED;
        } catch (IOException | RuntimeException e) {
            // Reported as ERROR.
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request lets a receiver tell which cache file, URL and path
        // the SAVED or ERROR is about.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
