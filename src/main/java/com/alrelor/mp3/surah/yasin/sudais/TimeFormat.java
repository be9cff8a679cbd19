/*
 * Turns a millisecond count into a clock-style label using integer division.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
final class TimeFormat
{
    /** millis as "m:ss", or "h:mm:ss" from one hour on; e.g. 65000 gives "1:05". */
    static String format(int millis)
    {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // For example, 3725000 ms is 3725 s: 1 hour, 3725 / 60 % 60 = 2 minutes and 5 seconds,
        // giving "1:02:05".
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
