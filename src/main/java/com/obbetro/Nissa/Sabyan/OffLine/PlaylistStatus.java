/*
 * Names every stage a playlist manager's last request can reach; loading, expanding and saving
 * each have their own in-progress, done, error and, for loading and expanding, cancelled constant.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

/**
 * The state of a playlist manager's last request. The managers persist it by name in their
 * preferences, and send it with their NOT_LOADED and ERROR broadcasts.
 */
public enum PlaylistStatus {
    /** Nothing stored yet. */
    UNKNOWN,
    /**
     * The stored value is the constant's name, so renaming a constant leaves names saved earlier
     * without a match.
     */
    LOADING,
    /** Loaded, younger than the maximum age. */
    FRESH,
    /** Saved too long ago (or dated in the future); not loaded. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
