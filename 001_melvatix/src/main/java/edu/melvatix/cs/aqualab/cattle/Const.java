package edu.melvatix.cs.aqualab.cattle;

/**
 * Cattle consts -- private tunables for best performance.
 * @hide
 */
public class Const {
    // Base delay between report attempts, in milliseconds.
    protected static long BASE_INTERVAL_MS = (long)(40000);
    // The maximum number of times a report shall be attempted.
    protected static int MAX_REPORT_ATTEMPTS = 14;

    // The name of the worker thread that handles pushes.
    protected static final String REPORTING_THREAD_NAME = "CattleReportingThread";

    // Where is our keystore located?
    protected static final String KEYSTORE_PATH = "/wrangler.jks";

    // The default loop delay, in milliseconds.
    public static final long DEFAULT_LOOP_DELAY = 400L;
}
