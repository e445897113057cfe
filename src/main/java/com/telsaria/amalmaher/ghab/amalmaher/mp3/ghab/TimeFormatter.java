/*
 * Stateless formatting: format clamps the input, then splits whole seconds into minutes and
 * seconds.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import java.util.Locale;

/**
 * Formats a track time in milliseconds as minutes and seconds ("m:ss"), as shown next to the seek
 * bar.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Returns millis as "m:ss"; negative values (unknown time) give "0:00". */
    public static String format(int millis) {
        if(millis < 0) {
            millis = 0;
        }
        // Truncates rather than rounds: 125999 ms gives 125 s, which prints as "2:05".
        int totalSeconds = millis / 1000;
        // Minutes do not wrap at the hour: 3723000 ms gives "62:03".
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
