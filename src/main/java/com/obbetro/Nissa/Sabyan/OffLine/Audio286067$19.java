package com.obbetro.Nissa.Sabyan.OffLine;

import android.widget.Toast;

final class Audio286067$19 implements Runnable {
    final /* synthetic */ Audio286067 parent;

    Audio286067$19(Audio286067 audio286067) {
        this.parent = audio286067;
    }

    @Override
    public final void run() {
        this.parent.removeDialog(3);
        this.parent.clearPendingInfo();
        // Dialog 3 is removed first; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.parent, R.string.unable_to_get_track_info, 1).show();
    }
}
