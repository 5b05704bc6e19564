package com.renvovik.jassbajwa;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {

    /** Returns "0:00" for zero and negative (unknown) times. */
    public static String format(int ms) {
        if (ms <= 0) {
            return "0:00";
        }
        // Truncates to whole seconds. 59,999 ms gives "0:59", and 3,725,000 ms is 3725 s, so
        // "1:02:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
