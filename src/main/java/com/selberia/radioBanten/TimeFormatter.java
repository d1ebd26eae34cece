/*
 * Turns a millisecond count into a clock-style string for the playback position.
 */
package com.selberia.radioBanten;

import java.util.Locale;

/**
 * Formats a playback position in milliseconds as "m:ss", or "h:mm:ss" from one hour on. For
 * example 75,000 gives "1:15" and 3,725,000 gives "1:02:05". Negative values give "0:00".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        // Integer division drops the remainder, so 1,999 ms gives "0:01". Hours never wrap, so
        // Integer.MAX_VALUE gives "596:31:23".
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
