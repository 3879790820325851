/*
 * IntentService that loads a saved audio cache map on its worker thread and reports the outcome by
 * local broadcast. onHandleIntent reads the named file with read, hands the map to
 * AudioCacheService.registerCacheMap, and sends one of three actions. The broadcast carries the
 * file name and the MERGE_AND_DELETE flag copied from the request, so the receiver knows which
 * registered map the result is about and what the requester asked for.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME, in the app's files folder), registers its map under the file name
 * with AudioCacheService.registerCacheMap, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED =
            "com.obbetro.Nissa.Sabyan.OffLine.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND =
            "com.obbetro.Nissa.Sabyan.OffLine.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR =
            "com.obbetro.Nissa.Sabyan.OffLine.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE =
            "com.obbetro.Nissa.Sabyan.OffLine.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // registerCacheMap is reached only when read returns; any exception skips it.
            AudioCacheService.registerCacheMap(filename, read(this, filename));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | RuntimeException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads the map of a cache file in the app's files folder.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException when the file is missing, and that reaches
        // onHandleIntent's first catch.
        DataInputStream in =
                new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }
}
