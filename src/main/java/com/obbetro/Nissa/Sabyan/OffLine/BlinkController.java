/*
 * Repeats a runnable on the main looper every 500 ms between start and stop. A single tick
 * runnable reposts itself for as long as the running flag stays set.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second, from start until stop. The screens use it
 * to blink the current-time label while playback is paused.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The flag check keeps a tick that is already running from rescheduling itself after
            // stop.
            if (running) {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Starts the repeats; the first runs at once. A call while already running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        // Removes a pending tick so no further run happens after stop; a later start posts afresh.
        handler.removeCallbacks(tick);
    }
}
