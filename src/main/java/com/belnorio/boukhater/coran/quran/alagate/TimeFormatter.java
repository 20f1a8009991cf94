package com.belnorio.boukhater.coran.quran.alagate;

import java.util.Locale;

/**
 * Formats a playback time.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * "0:05", "12:34", or "1:02:03" from an hour on; a negative time is "0:00".
     */
    public static String format(final int millis)
    {
        // Whole seconds, truncated: 59999 ms is "0:59".
        final int seconds = Math.max(millis, 0) / 1000;
        final int hours = seconds / 3600;
        if( hours > 0 )
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
