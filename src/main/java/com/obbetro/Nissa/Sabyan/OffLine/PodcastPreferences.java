/*
 * Gives the screens the player settings; the only one, the playback mode, is fixed to streaming
 * whatever the context.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.content.Context;

/**
 * The player settings the screens read.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The PlaybackMode: remote tracks are always streamed. */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
