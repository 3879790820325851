/*
 * Lists the ways remote tracks can be played; STREAM is the only one.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

/**
 * How remote tracks are played: streamed as they arrive.
 */
public enum PlaybackMode {
    STREAM
}
