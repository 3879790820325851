package com.obbetro.Nissa.Sabyan.OffLine;

import android.widget.Toast;

final class Audio286066$19 implements Runnable {
    final Audio286066 outer;

    Audio286066$19(final Audio286066 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure in a long toast.
        this.outer.removeDialog(3);
        this.outer.clearPendingInfo();
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
