package com.almedor.be_npero;

/**
 * Formats a playback time in milliseconds as minutes and seconds, "m:ss".
 */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int milliseconds) {
        // Negative times show as "0:00"; seconds are truncated, so 2500 gives "0:02".
        int seconds = Math.max(milliseconds, 0) / 1000;
        // Minutes are not split into hours: 3600000 gives "60:00".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
