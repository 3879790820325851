/*
 * Declares the listener through which the cache reports a record's URL and current state.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

/**
 * The audio cache as the screens hold it; AudioCacheService implements it.
 */
public interface AudioCacheControl {

    /**
     * Told when the state or the saved flag of a cache record changes.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.State state);
    }
}
