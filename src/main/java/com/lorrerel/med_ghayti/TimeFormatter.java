package com.lorrerel.med_ghayti;

import java.util.Locale;

/** Formats a player position or duration for the time labels. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, e.g. 75000 gives "1:15". */
    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
