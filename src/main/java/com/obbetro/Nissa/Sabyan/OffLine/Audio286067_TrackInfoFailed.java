/*
 * Runnable posted when a track info lookup fails: it removes the progress dialog, clears the
 * pending lookup and shows a long failure toast.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.widget.Toast;

final class Audio286067_TrackInfoFailed implements Runnable {
    final Audio286067 parent;

    Audio286067_TrackInfoFailed(Audio286067 activity) {
        this.parent = activity;
    }

    @Override
    public final void run() {
        this.parent.removeDialog(Audio286067.DLG_GETTING_TRACK_INFO);
        this.parent.clearPendingInfo();
        Toast.makeText(this.parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
