/*
 * Turns milliseconds into an m:ss string; minutes are never folded into hours, so 3725000 gives
 * 62:05.
 */
package com.ixlevan.usakentucky;

import java.util.Locale;

/**
 * Formats a playback position as a clock.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** @return The position as minutes and seconds, "m:ss"; 75500 gives "1:15". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
