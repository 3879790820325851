/*
 * Runnable posted when a track info lookup fails: it closes the lookup's progress dialog, clears
 * the pending lookup and shows the user a long failure toast.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.widget.Toast;

final class Audio286060_TrackInfoFailed implements Runnable {
    final Audio286060 outer;

    Audio286060_TrackInfoFailed(final Audio286060 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dismisses the progress dialog and reports the failure in a long toast.
        this.outer.removeDialog(Audio286060.DIALOG_PROGRESS);
        this.outer.clearPendingInfo();
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
