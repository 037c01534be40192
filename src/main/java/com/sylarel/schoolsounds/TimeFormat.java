/*
 * Turns milliseconds into clock text for the player's time views.
 */
package com.sylarel.schoolsounds;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds for the time views.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; 0 gives "0:00".
     */
    public static String format(final int millis) {
        // Integer division drops the fraction, so 999 gives 0:00. Example: 3,725,000 ms is 3725 s,
        // which is 1 hour, 62 % 60 = 2 minutes and 5 seconds, giving 1:02:05.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
