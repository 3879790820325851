/*
 * Keeps the audio cache's records keyed by track URL, each a CacheItem with a file path, a saved
 * flag, a state and a progress. Every read or change of the record map runs under the map's own
 * monitor, while file deletion and listener calls happen after the lock is released. Callers read
 * records as copies from getItem, and changes go through record, which adds a missing record on
 * first use. mergeFrom folds in another map, such as one read from disk. write and read store the
 * records in one fixed binary order.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's records, one CacheItem for each track URL. Safe to use from several threads:
 * the screens' CacheSyncTask and the cache's worker services use it beside the main thread. The
 * listeners are called outside the map's lock.
 */
public class AudioCacheMap {

    /**
     * Told when the map deleted a record's file: the file a new path replaced.
     */
    public interface DeleteListener {
        void onDeleteResult(String url, String filePath, boolean success);
    }

    /**
     * Stands for "no map"; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Guarded by this. It is never handed out; only copies of its records leave the class.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Volatile so that a listener set on one thread is seen by notifyStatus on another.
     */
    volatile AudioCacheControl.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isAvailable(String url) {
        return items.containsKey(url);
    }

    /**
     * A copy of the record, or CacheItem.empty() for a URL the map does not know.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // Because a copy is returned, changes made by the caller never reach the map.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public CacheItem.State getState(String url) {
        // An unknown URL reports the state of CacheItem.empty() and adds no record.
        return getItem(url).state;
    }

    /**
     * True when the record has a file path, whether or not the file is on disk.
     */
    public synchronized boolean hasFile(String url) {
        CacheItem item = items.get(url);
        // An unknown URL gives false without adding a record.
        return item != null && item.filename.length() > 0;
    }

    /**
     * The full path of the record's file; empty when it has none.
     */
    public String getFilePath(String url) {
        return getItem(url).filename;
    }

    /**
     * The folder the downloads go to, in the app's files folder.
     */
    public String getDirectory() {
        // Only the path is built here; the folder is not created.
        return new File(ConnectivityUtil.appContext().getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * A path in getDirectory() for the URL's file that no file and no other record takes: the
     * URL's file name, with "-1", "-2"... before the extension when that name is taken.
     */
    public synchronized String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getAbsolutePath();
        for (int i = 1; new File(path).exists() || isTaken(path, url); i++) {
            path = new File(getDirectory(), base + "-" + i + extension).getAbsolutePath();
        }
        // The chosen path is not stored; it counts as taken only once setPath records it.
        return path;
    }

    private boolean isTaken(String path, String url) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The URL's own record is not counted, so it can get back its current path if that
            // file is gone.
            if (!entry.getKey().equals(url) && entry.getValue().filename.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the record a file path. A file at the path the record had before is deleted, and the
     * delete listener told.
     */
    public void setPath(String url, String path) {
        String oldPath;
        synchronized (this) {
            // The path is swapped under the lock, while the disk work below runs without it so a
            // slow delete does not hold up other callers.
            CacheItem item = record(url);
            oldPath = item.filename;
            item.filename = path;
        }
        File oldFile = new File(oldPath);
        // Nothing is deleted, and no listener is told, when the record had no path, kept the same
        // path, or the old file no longer exists.
        if (oldPath.length() > 0 && !oldPath.equals(path) && oldFile.exists()) {
            boolean success = oldFile.delete();
            // The volatile field is read once, so the check and the call see the same listener.
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(url, oldPath, success);
            }
        }
    }

    /**
     * Sets the state, adding the record if the URL has none. The status listener hears of a
     * change.
     */
    public void setState(String url, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = record(url);
            // An unchanged state returns early, so the listener hears only real changes.
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        // Called after the lock is released, so a listener may call back into the map.
        notifyStatus(url, state);
    }

    /**
     * Sets the saved flag, adding the record if the URL has none. The status listener hears of a
     * change, with the record's state.
     */
    public void setSaved(String url, boolean saved) {
        CacheItem.State state;
        synchronized (this) {
            CacheItem item = record(url);
            if (item.saved == saved) {
                return;
            }
            item.saved = saved;
            // The state is read inside the lock, so the listener gets the state that went with
            // this change.
            state = item.state;
        }
        notifyStatus(url, state);
    }

    public synchronized void setProgress(String url, int progress) {
        // Progress changes tell no listener, and a missing record is created.
        record(url).progress = progress;
    }

    /**
     * Copies the other map's records into this one. A record for a URL both know is replaced by
     * the other's, but keeps its file and saved flag when the other's has no file.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock and applied under this one, and the two locks
        // are never held at once.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                // Example: this map has a saved song.mp3 for a URL and the other's record for it
                // has no file; the other's state and progress win, while the path and saved flag
                // stay.
                if (mine != null && item.filename.length() == 0) {
                    item.filename = mine.filename;
                    item.saved = mine.saved;
                }
                // Records that only this map has are left as they are.
                items.put(entry.getKey(), item);
            }
        }
    }

    /**
     * Writes the records as the cache file holds them: their count, then each URL with its
     * record.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // The layout is an int count, then for each record UTF url, UTF path, boolean saved, UTF
        // state name and int progress; read must follow the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            out.writeBoolean(item.saved);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads a map that write wrote. The map has no listeners yet.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less gives an empty map, and a stream that ends too soon makes
        // DataInputStream throw EOFException.
        for (int count = in.readInt(); count > 0; count--) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            item.filename = in.readUTF();
            item.saved = in.readBoolean();
            // valueOf throws IllegalArgumentException for a name the enum lacks.
            item.state = CacheItem.State.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(url, item);
        }
        return map;
    }

    /**
     * Called only inside synchronized code, since it can add to items.
     */
    private CacheItem record(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private void notifyStatus(String url, CacheItem.State state) {
        // Read once, so the null check and the call use the same listener.
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }
}
