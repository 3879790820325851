/*
 * Holds one audio cache record as plain mutable fields. The copy constructor duplicates all four
 * fields, so changes to a copy leave the stored record untouched.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

/**
 * One record of the audio cache, kept by AudioCacheMap under its track's URL: the path of the
 * downloaded file, whether that file is saved in the cache, the state the track's row shows and
 * the download progress.
 */
public class CacheItem {

    /**
     * The state of a track in the cache: the download states AudioCacheService sets, and the play
     * states the screens set from the player.
     */
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The full path of the downloaded file; empty until a download is started. */
    public String filename = "";
    public boolean saved;
    public State state = State.NONE;
    public int progress;

    CacheItem() {
    }

    /**
     * A field-by-field copy; item must not be null.
     */
    CacheItem(CacheItem item) {
        filename = item.filename;
        saved = item.saved;
        state = item.state;
        progress = item.progress;
    }

    /**
     * A record with no file, not saved, in state NONE: what a URL the cache does not know has.
     */
    public static CacheItem empty() {
        // A new instance on every call, so a caller may change it without affecting anyone else.
        return new CacheItem();
    }
}
