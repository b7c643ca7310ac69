package com.MileLix;

import java.util.Locale;

/**
 * Formats a playback time for the controls bar.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Gives "m:ss" below an hour and "h:mm:ss" from an hour on, e.g. 0 -> "0:00",
     * 65000 -> "1:05", 3725000 -> "1:02:05". A negative time is shown as "0:00".
     */
    public static String format(int millis) {
        if (millis < 0) {
            millis = 0;
        }
        // Integer division drops the part below a second: 65999 ms -> 65 s -> "1:05".
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        // The % 60 matters only from an hour on. Below it, totalSeconds / 60 is already under 60.
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Hours have no upper limit: 90000000 ms -> "25:00:00".
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
