package com.garravan.irt.common.util;

/**
 * Formats durations for progress messages.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Gives e.g. "450 ms", "12 s", "3 min 05 s" or "1 h 02 min 03 s".
     */
    public static String formatTime(long millis) {
        if (millis < 1000) {
            return millis + " ms";
        }
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d h %02d min %02d s", hours, minutes, seconds);
        }
        if (minutes > 0) {
            return String.format("%d min %02d s", minutes, seconds);
        }
        return seconds + " s";
    }
}
