/*
 * Keeps one active map of audio URLs to cache items and coordinates the separate services that
 * download files into it and load, save and update it on disk. Work is handed out by intent, and
 * each service's replies come back as app-local broadcasts to one of four inner receivers, which
 * update the map and re-broadcast the outcome under AudioCache actions. A static registry of maps
 * keyed by cache filename lets a map be handed over by name alone. loadingFilename and
 * savingFilename match replies and drop duplicate requests. activeDownloads and pendingDownloads
 * keep the foreground notification up until the last download ends, and comparing lastChangeTime
 * with lastSaveTime decides when a save is due.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reachable two ways: bound clients get a ServiceBinder wrapping this instance, and started
 * clients send actions that onStartCommand dispatches to the same methods.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Shared by every instance and created lazily on the first valid registration. The saver
     * intent carries only a filename, so a map must be registered under that name before a save
     * starts.
     */
    private static Map<String, AudioCacheMap> caches;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the load in flight, or "" when none. startLoading skips a repeat request for it, and
     * the loader receiver ignores replies for any other name.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or "" when none. It plays the same role for startSaving and the
     * saver receiver as loadingFilename does for loads.
     */
    private String savingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of download calls not yet balanced by finishDownload. The foreground notification is
     * removed only when this reaches zero.
     */
    private int activeDownloads;
    /**
     * URLs handed to the downloader and not yet finished. It is null rather than empty when
     * nothing is pending, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Stamped on each item status change and after a load or merge. A save is due while this is
     * later than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in progress started; a confirmed save moves lastSaveTime to it. */
    private long savingTime;
    /**
     * Name of the active cache file. "" means none has been chosen yet, which makes selectFile
     * carry the current entries into the first file picked.
     */
    private String currentFilename = "";
    /**
     * When non-empty, this file is loaded as soon as the running save ends in any outcome.
     * startLoading clears it once the load starts.
     */
    private String pendingFilename = "";
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * One instance serves every map this service adopts. It turns a map's delete result into a
     * DELETED broadcast, or an ERROR broadcast with a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String url, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(url, filePath);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * The active map. It is replaced in switchCache and mergeIntoCache and set to null in
     * onDestroy, which is why the public accessors check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Optional outside listener. When non-null, it gets each status change after the local
     * broadcast has gone out.
     */
    private AudioCacheControl.StatusListener statusListener;
    /**
     * Attached to every adopted map. Any status change in the active map flows through here, which
     * both marks the cache dirty and informs listeners.
     */
    private AudioCacheControl.StatusListener statusChangeListener =
            new AudioCacheControl.StatusListener() {
                @Override
                public final void onStatusChanged(String url, CacheItem.State state) {
                    // Stamping the change time is what makes hasUnsavedChanges true, so a later
                    // finishDownload or onDestroy will save the map.
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent =
                            new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.broadcast"
                                    + ".STATUS_CHANGE");

                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The state goes out as its enum constant name, a plain string, next to the
                    // URL it belongs to.
                    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.STATUS", state.name());
                    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILE", url);
                    broadcastManager.sendBroadcast(intent);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(url, state);
                    }
                }
            };

    /**
     * Set in onCreate, so none of the broadcast helpers or receivers may run before it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * A null or empty filename is ignored. A null map removes the entry, so registerCacheMap("a",
     * m) followed by registerCacheMap("a", null) leaves nothing under "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(filename, cacheMap);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Records a download that finished for a cache file other than the active one, by starting
     * AudioCacheUpdater. It returns silently if any of the three strings is null or empty.
     */
    private void startUpdater(String filename, String url, String filePath, Intent downloadIntent) {
        if (filename == null || filename.isEmpty()) {
            return;
        }
        if (url == null || url.isEmpty()) {
            return;
        }
        if (filePath == null || filePath.isEmpty()) {
            return;
        }

        Intent intent =
                new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheUpdater.action.SET_DOWNLOADED"
                        , null, this.getApplicationContext(), AudioCacheUpdater.class);
        // Copies every extra of the downloader's DOWNLOADED broadcast, such as the autoplay flag
        // and PendingIntent, before the three explicit extras. The explicit extras are written
        // last, so they win over any key of the same name.
        if (downloadIntent != null) {
            intent.putExtras(downloadIntent.getExtras());
        }
        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.KEY", url);
        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.PATH", filePath);
        // Started as a foreground service, so on Android O and later the updater must call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Writes a notfound_<filename> flag to the private "AudioCacheService" preferences.
     * mergeAndDelete reads it and skips loading that file again. apply() writes to disk
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the active map under currentFilename only when a status change or load came after the
     * last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * The map is registered before the intent goes out because the saver gets only the name. A
     * second request for the name already being saved is dropped. A request for another name
     * replaces savingFilename, so replies about the earlier save are then ignored.
     */
    private void startSaving(String filename, AudioCacheMap data) {
        if (filename != null && filename.length() > 0 && data != null) {
            if (!filename.equals(this.savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, data);
                intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME", filename);
                this.savingFilename = filename;
                // Example: a change at t=100, a save started at t=150 and another change at t=160.
                // SAVED then sets lastSaveTime to 150, which is still below 160, so the map stays
                // dirty.
                this.savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If nothing is registered under the name, a fresh map replaces the current one, is
     * registered, and is loaded from disk; with saveCurrentCache the current map's entries are
     * copied into it first, and the loaded map takes them in on LOADED. If a map exists, it gets
     * this service's listeners and becomes current, optionally after mergeFrom with the current
     * map.
     */
    private void switchCache(String filename, boolean saveCurrentCache) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            AudioCacheMap gathered = this.cacheMap;
            // The new map gets the delete listener through its constructor but the status listener
            // only by assignment, so both are in place before any entry changes.
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.statusChangeListener;
            if (saveCurrentCache && gathered != null) {
                this.cacheMap.mergeFrom(gathered);
            }
            // Registered before loading starts. When LOADED arrives for the current name,
            // switchCache runs again and takes the other branch with whatever map is then
            // registered under that name.
            registerCacheMap(filename, this.cacheMap);
            this.startLoading(filename);
        } else {
            // Re-attaches this service's listeners, since a registered map may still hold
            // listeners from an earlier instance or none after onDestroy.
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.statusChangeListener;
            if (saveCurrentCache) {
                if (this.cacheMap != null) {
                    if (cacheMap != this.cacheMap) {
                        cacheMap.mergeFrom(this.cacheMap);
                    }
                }
            }
            this.cacheMap = cacheMap;
        }
        // The name changes at once even though the load is asynchronous, so downloads started
        // meanwhile are tagged with the new file.
        this.currentFilename = filename;
    }

    /**
     * A strict comparison: equal times count as saved. Both fields start at 0, so a fresh service
     * has nothing to save.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    // Merges the loaded cache with the current one, then deletes the loaded cache file.
    private boolean mergeIntoCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // The active file is never merged into itself. This returns false without touching
            // anything.
            if (!filename.equals(this.currentFilename)) {
                // Only a map already registered under the name can be merged. Otherwise the result
                // is false, and the LOADED handler broadcasts nothing.
                AudioCacheMap cacheMap = getCacheMap(filename);
                if (cacheMap != null) {
                    if (cacheMap != null) {
                        cacheMap.deleteListener = this.deleteListener;
                        cacheMap.statusListener = this.statusChangeListener;
                        // The active entries are merged into the loaded map, which then becomes
                        // active and is registered under currentFilename, not under its own name.
                        if (cacheMap != this.cacheMap && this.cacheMap != null) {
                            cacheMap.mergeFrom(this.cacheMap);
                        }
                        this.cacheMap = cacheMap;
                        registerCacheMap(this.currentFilename, this.cacheMap);
                    }
                    // getFileStreamPath resolves the name in the app's private files directory.
                    // The deletion runs in the background and its result is ignored.
                    File file = this.getFileStreamPath(filename);
                    String filePath = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                            }
                        }).execute(filePath);
                    }
                    // The flag is set whether or not a file was on disk, so later mergeAndDelete
                    // calls for this name go no further than the preference check.
                    markNotFound(this, filename);
                    // Drops the old name from the registry, so the merged map stays registered
                    // only under the active name.
                    if (filename != null && filename.length() > 0 && caches != null) {
                        caches.remove(filename);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The filename must not be null, since length() is called on it. Example with current "a" and
     * selectFile("b"): the map is registered and saved as "a", then switchCache("b", false) adopts
     * a registered "b" map or starts with an empty one and loads "b".
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                // With no current name, nothing is saved. The current entries are carried into the
                // chosen file instead.
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                registerCacheMap(this.currentFilename, this.cacheMap);
                saveCache(this.currentFilename);
            }
            // Also reached when cacheMap is null, as after onDestroy, so a new map is made or
            // adopted without saving.
            switchCache(filename, false);
        }
    }

    /**
     * Asks the loader to read another cache file so its entries can be merged into the active map
     * and the file deleted. The result arrives as a LOADED broadcast with MERGE_AND_DELETE set,
     * which leads to mergeIntoCache.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences preferences =
                        getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            // A file flagged as not found or already merged is skipped, and so is the active file.
            if (!notFound) {
                if (!filename.equals(this.currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME", filename);
                    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.MERGE_AND_DELETE", true);
                    // Started directly rather than through startLoading, so loadingFilename is
                    // untouched. The MERGE_AND_DELETE branches of the loader receiver don't check
                    // it.
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * Writes the active map under the given name, whichever file that is. SAVE_CACHE with an
     * explicit FILENAME therefore stores the current entries under that name.
     */
    private void saveCache(String filename) {
        this.startSaving(filename, this.cacheMap);
    }

    /**
     * A repeat request for the name already loading is dropped. loadingFilename goes back to "" on
     * LOADED for the current file and on matching CANCELLED, FILE_NOT_FOUND or ERROR replies.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME", filename);
                loadingFilename = filename;
                this.startService(intent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Built once and reused, so progress updates change only the text and bar. It uses the
     * "audio_cache" channel, which onCreate creates on Android O and later, and setOnlyAlertOnce
     * keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * The set is created on first use. Adding a URL that is already present changes nothing.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Resets the set to null once empty, which keeps isPending's null check meaning "nothing
     * pending".
     */
    private void removePending(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamping at zero means extra calls can't drive the count negative. Example: with two
     * downloads active, the first finish leaves 1 and the notification stays; the second reaches
     * 0, saves if changed and removes the notification with stopForeground(true).
     */
    private void finishDownload() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * A plain download: no overwrite, no autoplay and no follow-up PendingIntent.
     */
    public final boolean startDownload(String url) {
        return this.download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or handed to the
     * downloader, and false otherwise. Each call that gets past the pending check counts one
     * active download. Every path that doesn't start the downloader calls finishDownload to
     * balance it, and a started download is balanced by a downloader or updater reply.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay,
                                  PendingIntent postDownload) {
        if (isPending(url)) {
            return true;
        } else {
            Notification notification =
                    getNotificationBuilder()
                            .setContentText("")
                            .build();
            this.activeDownloads++;
            // Uses the same notification id as the PROGRESS handler, so progress updates replace
            // this notification.
            startForeground(R.id.audio_download_notification, notification);
            if (cacheMap != null) {
                if (url != null && url.length() > 0) {
                    // The cached path is reused only if the file still exists. A map entry whose
                    // file was removed from disk falls through to a new download.
                    if (!overwrite && cacheMap.hasFile(url)) {
                        String filePath = cacheMap.getFilePath(url);
                        if (new File(filePath).exists()) {
                            this.cacheMap.setState(url, CacheItem.State.READY);
                            Intent intent =
                                    new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCache" +
                                            ".broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI", url);
                            intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TO_PATH",
                                    filePath);
                            broadcastManager.sendBroadcast(intent);
                            finishDownload();
                            return true;
                        }
                    }
                    // Offline requests fail here and return false after finishDownload.
                    if (ConnectivityUtil.isConnected()) {
                        // The state is set to QUEUED first. The directory is then ensured and a
                        // fresh path is stored in the map, because the intent reads the path back
                        // from the map.
                        this.cacheMap.setState(url, CacheItem.State.QUEUED);
                        File dir = new File(this.cacheMap.getDirectory());
                        dir.mkdirs();
                        cacheMap.setPath(url, cacheMap.createPath(url));
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI", url);
                        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TO_PATH",
                                cacheMap.getFilePath(url));
                        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.ACCEPT_HEADER",
                                "audio/*");
                        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY", autoplay);
                        // Tags the request with the file active now, so replies can be matched to
                        // the right cache even if the user switches files meanwhile.
                        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUDIO_CACHE_FILENAME",
                                this.currentFilename);
                        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TIMESTAMP",
                                System.currentTimeMillis());
                        if (postDownload != null) {
                            intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY_INTENT"
                                    , postDownload);
                        }
                        // The downloader always gets false here. The overwrite parameter only
                        // decides whether the cache-hit check above is skipped.
                        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptableMimeTypes);
                        this.startService(intent);
                        // Marked pending only after the downloader is started, so a repeat call
                        // for this URL returns true at once without counting again.
                        addPending(url);
                        return true;
                    }
                }
            }
            finishDownload();
            return false;
        }
    }

    /**
     * Acts only on entries that are QUEUED or DOWNLOADING. The state change and finishDownload
     * happen later, in the CANCELLED branch of FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if (this.cacheMap != null) {
            if (url != null && url.length() > 0) {
                CacheItem.State state = this.cacheMap.getState(url);
                if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                    Intent intent = new
                            Intent("com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.action.CANCEL",
                            null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI", url);
                    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * Returns false when no map or URL is available, when offline, or when the map has no file for
     * the URL, and true otherwise, even if the stored path is empty. When the file exists, it is
     * deleted in the background and the entry is reset only on success.
     */
    public final boolean deleteCache(final String url) {
        if (this.cacheMap != null) {
            if (url != null && url.length() > 0) {
                if (ConnectivityUtil.isConnected()) {
                    if (this.cacheMap.hasFile(url)) {
                        final String filePath = this.cacheMap.getFilePath(url);
                        if (filePath != null && filePath.length() > 0) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        if (success) {
                                            cacheMap.setSaved(url, false);
                                            cacheMap.setState(url, CacheItem.State.READY);
                                            broadcastDeleted(url, filePath);
                                        } else {
                                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                }).execute(filePath);
                            } else {
                                // No file on disk means there is nothing to delete. The entry is
                                // reset to unsaved and READY without a DELETED broadcast.
                                this.cacheMap.setSaved(url, false);
                                this.cacheMap.setState(url, CacheItem.State.READY);
                            }
                            return true;
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * These delegates do nothing or return a default (CacheItem.empty(), false or "") while
     * cacheMap is null, as after onDestroy.
     */
    public final void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setStatus(String url, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(url, state);
        }
    }

    public final void setSaved(String url, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(url, saved);
        }
    }

    public final CacheItem getItem(String url) {
        return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
    }

    public final boolean isAvailable(String url) {
        return cacheMap != null && cacheMap.isAvailable(url);
    }

    public final boolean hasFile(String url) {
        return cacheMap != null && cacheMap.hasFile(url);
    }

    public final String getFilePath(String url) {
        return cacheMap != null ? cacheMap.getFilePath(url) : "";
    }

    /**
     * Each broadcast helper adds CATEGORY_DEFAULT and sends app-locally. A receiver filter must
     * list that category, as the filters in onCreate do, or the intent won't match.
     */
    final void broadcastDownloaded(String url, String filePath) {
        Intent intent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI", url);
        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String filePath) {
        Intent intent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI", url);
        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String url, String errorMessage) {
        Intent intent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILE", url);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both load and save cancellations. Only the filename tells the two apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent =
                new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error sends an empty FILE and no message. broadcastErrorMessage sends the same
     * ERROR action with both.
     */
    final void broadcastError() {
        Intent intent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the status listener and every receiver use broadcastManager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel;

        // Notification channels exist from Android O (API 26) on. The channel is silent,
        // low-importance and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = this.getString(R.string.audio_manager_notification_channel);

            channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map, so this replaces it only if it is null or the
        // shared EMPTY map.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        this.cacheMap.statusListener = this.statusChangeListener;
        // Each receiver is registered at most once per instance, guarded by its null field.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Registering the saver receiver starts with no save in flight. The loader
                // registration below does the same for loadingFilename.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply can reach this service while it shuts
        // down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before cacheMap is set to null below, since the save reads the active map.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            // Maps stay in the static registry after this service is gone, so detaching the
            // listeners keeps them from calling into it.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true has the platform call onRebind, rather than onBind, for clients that bind
        // again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent with an action. START_NOT_STICKY means the system won't
        // restart the service with a null intent after killing it.
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service, and unknown actions are
        // ignored.
        if (!action.equals("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.action.START")) {
            if (action.equals("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                 }
                // With ONLY_IF_CHANGED set and lastChangeTime at or below lastSaveTime, nothing is
                // saved. Without the flag, the save always starts, subject to startSaving's own
                // checks.
                if (!intent.getBooleanExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                    this.saveCache(filename);
                }
            } else if (action.equals("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // If no FILENAME is given and no file is current, the name is null or empty and
                // startLoading does nothing.
                this.startLoading(filename);
            } else if (!action.equals("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI"), intent.getBooleanExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.OVERWRITE", false), intent.getBooleanExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY", false), intent.getParcelableExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.action.DELETE")) {
                    deleteCache(intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The MERGE_AND_DELETE extra separates loads started by mergeAndDelete from ordinary loads
     * started by startLoading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String filename = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.MERGE_AND_DELETE", false)) {
                        // A merge counts as a change, so the merged entries are saved later under
                        // the active name.
                        if (mergeIntoCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Adopts the map registered under this name and, if it differs from the
                        // active one, merges the active entries into it.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }

                }

            } else if ("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME");
                // Replies for any name other than the one loading are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME");
                // A missing file during a merge only sets the notfound flag, so later merges skip
                // it. No error is broadcast.
                if (intent.getBooleanExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME");
                // Errors during a merge are silent. Only the load in flight reports them.
                if (!intent.getBooleanExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * All three outcomes clear savingFilename and then start any pending load. Only SAVED moves
     * lastSaveTime, so after a cancel or error the map stays dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Moves lastSaveTime to when the save started, so hasUnsavedChanges turns false
                    // unless a change arrived after that, while the saver was writing.
                    lastSaveTime = savingTime;
                    // Re-broadcast under the AudioCache action, so clients listen to this service,
                    // not to the saver.
                    Intent cacheIntent = new Intent("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.broadcast.SAVED");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(cacheIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }

                }

            } else if ("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }

                }

            } else if ("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }

                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUDIO_CACHE_FILENAME");
            // Computed once per reply. A reply for another file is still handled for the active
            // map if that map reports the URL as available.
            boolean forCurrentCache = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || cacheMap.isAvailable(url)) {
                        String filePath = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TO_PATH");
                        cacheMap.setState(url, CacheItem.State.DOWNLOADING);
                        // Marks the URL pending so download() returns early for it and the
                        // finishing branches know to call finishDownload.
                        addPending(url);
                        Intent audioCacheIntent = new Intent();
                        audioCacheIntent.setAction("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.broadcast.DOWNLOADING");
                        audioCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        audioCacheIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI", url);
                        audioCacheIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(audioCacheIntent);

                    }

                }

            }

            if ("com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || cacheMap.isAvailable(url)) {
                        String filePath = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TO_PATH");
                        cacheMap.setSaved(url, true);
                        cacheMap.setState(url, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY", false)) {
                            // The follow-up PendingIntent is sent only when AUTOPLAY is set. A
                            // cancelled PendingIntent is skipped without error.
                            PendingIntent postDownload = intent.getParcelableExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY_INTENT");
                            if (postDownload != null) {
                                try {
                                    postDownload.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before removePending, which would make isPending false.
                        // finishDownload runs only for replies that download() counted on this
                        // side.
                        boolean finished = forCurrentCache || isPending(url);
                        removePending(url);
                        broadcastDownloaded(url, filePath);
                        if (finished) {
                            finishDownload();
                        }

                    }
                    // A reply for a different cache file is recorded in that file through the
                    // updater, even when the active map took it as well.
                    if (!forCurrentCache) {
                        String filePath = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TO_PATH");
                        startUpdater(cacheFilename, url, filePath, intent);
                    }

                }

            } else if ("com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || cacheMap.isAvailable(url)) {
                        // Both longs are cast to int, so totals above Integer.MAX_VALUE wrap:
                        // 3000000000 becomes -1294967296. A missing total gives setProgress(0, 0,
                        // false), which shows no bar.
                        long progress = intent.getLongExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.PROGRESS_BYTES", 0L);
                        long maxProgress = intent.getLongExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TOTAL_BYTES", 0L);
                        String filePath = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.TO_PATH");
                        // Shows only the file's base name in the notification text.
                        String filename = filePath != null ? baseName(filePath) : "";
                        Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) maxProgress, (int) progress, false).build();
                        // Same id as startForeground, so the foreground notification is updated in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }

                }

            } else if ("com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || cacheMap.isAvailable(url)) {
                        cacheMap.setState(url, CacheItem.State.CANCELLED);
                        // Same guard as for DOWNLOADED: the counter is balanced only for the
                        // active cache or a URL still pending.
                        if (forCurrentCache || isPending(url)) {
                            removePending(url);
                            finishDownload();
                        }

                    }

                }

            } else if ("com.obbetro.Nissa.Sabyan.OffLine.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || cacheMap.isAvailable(url)) {
                        cacheMap.setState(url, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.ERROR_MESSAGE");
                        // Forwards the downloader's message when there is one, or falls back to
                        // the generic error broadcast.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.obbetro.Nissa.Sabyan.OffLine.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (forCurrentCache || isPending(url)) {
                            removePending(url);
                            finishDownload();
                        }

                    }

                }

            }

        }
    }

    /**
     * A '/' is preferred, and '\' is tried only when there is no '/'. "dir/a.mp3" gives "a.mp3",
     * "C:\x\b.mp3" gives "b.mp3", "c.mp3" stays as it is, and null gives "".
     */
    private static String baseName(String filePath) {
        if (filePath == null) {
            return "";
        } else {
            int p = filePath.lastIndexOf('/');
            if (p < 0) {
                p = filePath.lastIndexOf('\\');
            }

            if (p >= 0) {
                filePath = filePath.substring(p + 1);
            }

            return filePath;
        }
    }

    /**
     * Handles replies from AudioCacheUpdater about downloads recorded in a cache file other than
     * the active one, using the same extras the updater was started with.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.KEY");
                if (url != null && url.length() > 0) {
                    String filePath = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.PATH");
                    if (intent.getBooleanExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY", false)) {
                        PendingIntent postDownload = intent.getParcelableExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.AUTOPLAY_INTENT");
                        if (postDownload != null) {
                            try {
                                postDownload.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // If the DOWNLOADED branch already removed the URL and finished it, the URL is
                    // no longer pending here. Then only the broadcast is sent, so finishDownload
                    // doesn't run twice.
                    if (isPending(url)) {
                        removePending(url);
                        broadcastDownloaded(url, filePath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(url, filePath);
                    }
                }
            } else if ("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.KEY");
                // A cancel or error only balances the download counter, and only for a URL still
                // pending. Nothing is broadcast.
                if (url != null && url.length() > 0 && isPending(url)) {
                    removePending(url);
                    finishDownload();
                }
            } else if ("com.obbetro.Nissa.Sabyan.OffLine.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.obbetro.Nissa.Sabyan.OffLine.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    removePending(url);
                    finishDownload();
                }
            }
        }
    }
}
