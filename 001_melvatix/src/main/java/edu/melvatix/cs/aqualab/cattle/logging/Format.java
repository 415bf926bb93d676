package edu.melvatix.cs.aqualab.cattle.logging;

/**
 * Formatting helpers for log messages.
 */
public class Format {

    private static final long[] UNIT_MS = {24L * 3600 * 1000, 3600 * 1000, 60 * 1000, 1000};
    private static final String[] UNIT_NAMES = {"day", "hour", "minute", "second"};

    /**
     * A rough, readable form of an interval, in its largest whole unit: 90000 ms gives
     * "1 minute", 7200000 ms "2 hours"; under a second gives "<n> ms".
     */
    public static String approximateFamiliarInterval(long ms) {
        for (int i = 0; i < UNIT_MS.length; i++) {
            long n = ms / UNIT_MS[i];
            if (n >= 1) {
                return n + " " + UNIT_NAMES[i] + (n == 1 ? "" : "s");
            }
        }
        return ms + " ms";
    }
}
