/*
 * Turns milliseconds into a minutes:seconds label; minutes never roll over into hours.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", rounded down to the second. Example: 75,400 gives "1:15", and an
     * hour and a half gives "90:00". A negative time counts as 0.
     */
    public static String format(int millis) {
        // Integer division rounds down: 999 ms gives 0 seconds, "0:00".
        int totalSeconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
