/*
 * Runnable posted when a track info lookup fails: it closes the metadata progress dialog, clears
 * the pending lookup and tells the user with a long toast.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.widget.Toast;

final class Audio286066_TrackInfoFailed implements Runnable {
    final Audio286066 outer;

    Audio286066_TrackInfoFailed(final Audio286066 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dismisses the progress dialog and reports the failure in a long toast.
        this.outer.removeDialog(Audio286066.DIALOG_METADATA_ID);
        this.outer.clearPendingInfo();
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
