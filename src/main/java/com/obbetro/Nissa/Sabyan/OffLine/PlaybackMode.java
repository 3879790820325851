package com.obbetro.Nissa.Sabyan.OffLine;

/**
 * How remote tracks are played: streamed as they arrive, or downloaded into the cache first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
