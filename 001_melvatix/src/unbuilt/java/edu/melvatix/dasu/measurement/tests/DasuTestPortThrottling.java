/*
 * Runs a test that moves the client's TCP listen port to a requested port while something is
 * seeding, then puts the old port back. runTest pops the port, and an optional wait in minutes,
 * from the parent task's params and starts a PortThrottlingThread. That thread switches the port,
 * restarts seeding downloads and waits. A listener on TCP.Listen.Port wakes it early if the port
 * changes meanwhile. Its finally block posts one result through updateTestResultQueue, which also
 * clears the module's running state.
 */
package edu.melvatix.dasu.measurement.tests;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactForcedSeedingThroughPortTestResult;
import edu.melvatix.dasu.measurement.tasks.TestTask;
import edu.melvatix.dasu.util.PluginInterface;
import edu.melvatix.dasu.util.Util;

import java.util.logging.Logger;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.core3.config.ParameterListener;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadException;

public class DasuTestPortThrottling extends DasuTestModule<FactForcedSeedingThroughPortTestResult> {

    /**
     * Holds the thread of the most recent run. Each accepted runTest replaces it with a new one.
     */
    PortThrottlingThread hptt = null;

    public DasuTestPortThrottling(float perfBudget) {
        super(perfBudget);
    }

    @Override
    public void runTest(TestTask.TestSubTask tst) {
        // Saved so that updateTestResultQueue, called later from the test thread, can attach its
        // result to this subtask.
        currTestSubTask = tst;
        // A busy or paused module, or a parent task with no port, returns here without starting
        // a new test thread.
        if (isTestRunning() || paused || tst.getParent().params == null || tst.getParent().params.isEmpty()) {
            // The rejection result has all -1 values and success false, plus an error string. It
            // is posted at once instead of from a thread.
            FactForcedSeedingThroughPortTestResult result = new FactForcedSeedingThroughPortTestResult(
                    -1,
                    -1,
                    -1,
                    false);
            result.error = "test already running, module is paused or no port given";
            result.setTst(tst);
            resultTable.add(result);
            updateResultQueue(result, result.getTestType());
            return;
        }
        // With exactly one param only the port is popped, and the wait stays at the thread's
        // default of one minute. Otherwise the second param sets the wait.
        if (tst.getParent().params == null || tst.getParent().params.size() <= 1) {

            int port = ((Integer) tst.getParent().params.pop()).intValue();
            hptt = new PortThrottlingThread(port);
            hptt.start();
        } else {
            // parameter values: [port, sleepInterval]
            int port = ((Integer) tst.getParent().params.pop()).intValue();
            int sleepInterval = ((Integer) tst.getParent().params.pop()).intValue();
            hptt = new PortThrottlingThread(port,sleepInterval);
            hptt.start();
        }
    }

    private final static Logger LOGGER =
            Logger.getLogger("edu.melvatix.dasu");

    public class PortThrottlingThread extends Thread {

        /**
         * True while run's main body executes; set false at the end of that body.
         */
        private boolean isActive;
        private PluginInterface pi = Main.getPluginInterface();
        private boolean DEBUG = false;
        /**
         * Minutes to wait on the new port before restoring the old one. The default of 1 gives a
         * 60,000 ms wait.
         */
        private int sleepInterval = 1;
        /**
         * Port in effect before the test, read from the config and written back when the wait ends
         * undisturbed.
         */
        private long serverTCPListenPort;
        /**
         * Port the test switches to, taken from the first popped param.
         */
        private long tempServerTCPListenPort;
        private ParameterListener listener;
        private long testStartTime;
        /**
         * Set only after the original port is restored following an undisturbed wait. It decides
         * which result gets posted.
         */
        private boolean success = false;
        /**
         * Shared by the waiting thread and the listener. It starts as false, and the listener
         * swaps it to true before notifying.
         */
        private Boolean awake = false;

        public PortThrottlingThread(long toPort) {
            super("DasuPortThrottlingTest");
            this.tempServerTCPListenPort = toPort;
        }
        
        public PortThrottlingThread(long toPort, int sleepInterval) {
            super("DasuPortThrottlingTest");
            this.tempServerTCPListenPort = toPort;
            this.sleepInterval = sleepInterval;
        }

        public void setActive(boolean isActive) {
            this.isActive = isActive;
        }

        public boolean isActive() {
            return isActive;
        }

        private void addListener() {
            // Any change to TCP.Listen.Port after this listener is added counts as an outside
            // change and ends the wait early.
            listener = new ParameterListener() {

                public void parameterChanged(String name) {
                    synchronized (awake) {
                        // notify on the object whose monitor is held (the one the sleeper waits on)
                        Boolean lock = awake;
                        awake = true;
                        lock.notify();
                    }
                    if (DEBUG) {
                        System.out.println("Port Number changed to: " + COConfigurationManager.getParameter(name));
                    }
                }
            };
            COConfigurationManager.addParameterListener("TCP.Listen.Port", listener);
        }

        @Override
        public synchronized void start() {
            super.start();
        }

        @Override
        public void run() {
            try {
                setActive(true);
                testStartTime = Util.currentGMTTime();
                boolean doit = false;
                // The test acts only if at least one download is seeding. Otherwise nothing
                // changes and the finally block posts an unsuccessful result.
                for (Download d : pi.getDownloadManager().getDownloads()) {
                    // if there's any seeding download
                    if (d.getState() == Download.ST_SEEDING) {
                        doit = true;
                        break;
                    }
                }
                if (doit) {
                    // Saves the current port for the later restore.
                    serverTCPListenPort = (Long) COConfigurationManager.getParameter("TCP.Listen.Port");
                    if (DEBUG) {
                        LOGGER.info("TESTMODULE: temporaryServerTCPListenPort: " + "serverTCPListenPort: " + serverTCPListenPort);
                        LOGGER.info("TESTMODULE: Changing port number to: " + tempServerTCPListenPort);
                    }

                    COConfigurationManager.setParameter("TCP.Listen.Port", tempServerTCPListenPort);

                    // Persists the new port to the configuration before the downloads restart.
                    COConfigurationManager.save();
                    // restart all seeding downloads

                    if (DEBUG) {
                        LOGGER.info("TESTMODULE: Restarting all downloads...");
                    }
                    // Seeding downloads are stopped and restarted so they run again after the port
                    // change.
                    for (Download d : pi.getDownloadManager().getDownloads()) {
                        if (d.getState() == Download.ST_SEEDING) {
                            d.stop();
                            d.restart();
                        }
                    }
                    // Added only after the test's own port change, so that change does not wake
                    // the thread.
                    addListener();
                    if (DEBUG) {
                        LOGGER.info("TESTMODULE: going to sleep... ");
                    }
                    synchronized (awake) {
                        if (!awake.booleanValue()) {
                            // Waits sleepInterval minutes (for example, 5 gives 300,000 ms) unless
                            // the listener has already fired. The check skips a wait whose notify
                            // came first.
                            awake.wait(sleepInterval * 60 * 1000);
                        }
                    }

                    if (DEBUG) {
                        LOGGER.info("TESTMODULE: waking up...");
                    }
                    synchronized (awake) {
                        // Still false means no outside port change. The old port is restored and
                        // saved, and seeding downloads restart as on the way in.
                        if (!awake.booleanValue()) {
                            COConfigurationManager.removeParameterListener("TCP.Listen.Port", listener);
                            COConfigurationManager.setParameter("TCP.Listen.Port", serverTCPListenPort);
                            COConfigurationManager.save();
                            for (Download d : pi.getDownloadManager().getDownloads()) {
                                if (d.getState() == Download.ST_SEEDING) {
                                    d.stop();
                                    d.restart();
                                }
                            }
                            success = true;
                        } else {
                            // this is the case where the port was modified behind the plugin's back!
                            handlePortModification();
                        }
                    }
                }
                setActive(false);
                if (DEBUG) {
                    LOGGER.info("TESTMODULE: Done");
                }
            } catch (InterruptedException e) {
                // success stays false here, so finally posts the no-argument result.
                e.printStackTrace();
            } catch (DownloadException e) {
                // A failed stop or restart drops the listener and writes the saved port back.
                // success stays false.
                COConfigurationManager.removeParameterListener("TCP.Listen.Port", listener);
                COConfigurationManager.setParameter("TCP.Listen.Port", serverTCPListenPort);
                COConfigurationManager.save();
            } finally {
                updatePortThrottlingTestResultQueue();
            }
        }

        /**
         * Only drops the listener. The port that was set from outside stays in place, and success
         * stays false, so the no-argument result is posted.
         */
        private void handlePortModification() {
            if (DEBUG) {
                LOGGER.info("TESTMODULE: DasuPortThrottlingTest: Port modified in the middle of test!");
            }

            COConfigurationManager.removeParameterListener("TCP.Listen.Port", listener);

        }

        public void updatePortThrottlingTestResultQueue() {
            FactForcedSeedingThroughPortTestResult result = null;

            // Unsuccessful runs post the no-argument result. Only a successful run carries the
            // start time, the old port and the test port.
            if (!success) {
                result = new FactForcedSeedingThroughPortTestResult();
            } else {
                result = new FactForcedSeedingThroughPortTestResult(testStartTime,
                        serverTCPListenPort,
                        tempServerTCPListenPort,
                        success);
            }
            updateTestResultQueue(result);
        }

    }

    /**
     * Runs on the test thread. It attaches the subtask saved by runTest, records and queues the
     * result, then clears testRunning and the subtask so the module can take another test.
     */
    public final void updateTestResultQueue(FactForcedSeedingThroughPortTestResult result) {
        result.setTst(currTestSubTask);
        resultTable.add(result);
        updateResultQueue(result, result.getTestType());
        testRunning = false;
        currTestSubTask = null;
    }
}
