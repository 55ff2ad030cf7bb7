/*
 * Turns a millisecond count into minutes-and-seconds text.
 */
package com.elmemex.laguvirgounbukti;

import java.util.Locale;

/**
 * Formats a play time for the player bar.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds, m:ss ("0:00", "3:07", "75:02").
     */
    public static String format(int milliseconds) {
        // Negative times show as 0:00; 187999 ms truncates to 187 s, shown as 3:07, and minutes
        // never roll over into hours.
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
