/*
 * Formats play positions as minutes and seconds.
 */
package com.fennorex.dabkalibanaisewithout;

import java.util.Locale;

public class TimeFormatter
{
    /** Milliseconds as m:ss, e.g. 65000 gives "1:05". */
    public static String format(int milliseconds)
    {
        // Negative input shows "0:00"; minutes do not wrap, so 3661000 gives "61:01".
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
