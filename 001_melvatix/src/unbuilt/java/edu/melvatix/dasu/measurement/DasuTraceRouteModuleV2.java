/*
 * Runs traceroutes to requested IP addresses on background threads and hands the parsed hop data
 * to a coordinator as result facts. Callers queue runs through probe (high priority, wakes the
 * loop) or probeWithLowPriority. run() waits until either queue has work, keeps at most five runs
 * active, takes high-priority runs before low-priority ones, and starts one TraceRouteRun thread
 * per run, tracked by IP in currentRuns. Each run calls the platform's tracert or traceroute,
 * parses its output into TraceEntry rows, and recordInDb stores the result, posts an HTRM_RESULT
 * event, frees the run's slot and adds to the loss sums that getLossSample reads and resets.
 * stopModule empties the queue, posts a HALT run and stops the running processes.
 */
package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactTraceResult;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.HashSetCache;
import edu.melvatix.dasu.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

public class DasuTraceRouteModuleV2 extends DasuProbeModule {

    private static final Logger LOGGER = Logger.getLogger(DasuTraceRouteModuleV2.class.getName());

    /**
     * Results are keyed by a System.nanoTime id, and the same id goes into the HTRM_RESULT event
     * so the result can be found from the event.
     */
    public Hashtable<Long, FactTraceResult> trResultTable;


    /**
     * Set in the constructor and cleared when the loop exits or stopModule runs, so the next
     * getInstance call then builds a fresh module.
     */
    private static DasuTraceRouteModuleV2 self = null;
    /**
     * TraceRouteRun equality compares ip and target, so queued entries are told apart by that
     * pair, not by taskId.
     */
    private HashSetCache<TraceRouteRun> pendingRuns;
    private HashSetCache<TraceRouteRun> pendingRunsLowPrio;
    /**
     * Guards lossSum and lossCount, which run threads write in recordInDb and getLossSample reads
     * and resets.
     */
    private Object lossSync = new Object();
    private double lossSum = 0;
    private double lossCount = 0;

    /**
     * Keyed by target IP; updateTrResultQueue removes the entry by the result's dest, which
     * recordInDb sets to the run's ip.
     */
    private Hashtable<String, TraceRouteRun> currentRuns;

    public DasuTraceRouteModuleV2() {
        super("DasuTraceRouteModule");
        pi = Main.getPluginInterface();
        self = this;
        active = true;
        pendingRuns = new HashSetCache<TraceRouteRun>(200);
        pendingRunsLowPrio = new HashSetCache<TraceRouteRun>(200);
        trResultTable = new Hashtable<Long, FactTraceResult>();
        currentRuns = new Hashtable<String, TraceRouteRun>();
    }

    /**
     * Builds a daemon module on first call but does not start its thread; the caller must call
     * start().
     */
    public static synchronized DasuTraceRouteModuleV2 getInstance() {
        if (self == null) {
            self = new DasuTraceRouteModuleV2();
            self.setDaemon(true);
            return self;
        } else return self;
    }

    /**
     * No notify here, so a low-priority run is picked up only when the loop's timed wait runs out,
     * up to sleepInterval seconds later.
     */
    public void probeWithLowPriority(String ip, Integer taskId, String target) {
        synchronized (pendingRunsLowPrio) {
            pendingRunsLowPrio.add(new TraceRouteRun(ip, taskId, target));
        }
    }

    public void probe(String ip, Integer taskId, String target) {
        synchronized (pendingRuns) {
            pendingRuns.add(new TraceRouteRun(ip, taskId, target));
            // Wakes the dispatch loop if it is waiting on pendingRuns.
            pendingRuns.notifyAll();
        }
    }

    public void run() {

        while (!Main.isShuttingDown() && isActive()) {

            synchronized (pendingRuns) {
                // implied condition here, either:
                // 1. there's something in the queue
                // 2. termination signal encountered
                while (pendingRuns.size() == 0 && pendingRunsLowPrio.size() == 0 && !Main.isShuttingDown()) {
                    try {
                        // The wait releases the pendingRuns lock so probe can add work; an
                        // interrupt stops the module and clears the singleton.
                        pendingRuns.wait(sleepInterval * 1000);
                    } catch (InterruptedException e) {
                        setActive(false);
                        self = null;
                        return;
                    }
                }
            }

            // make sure no more than 5 concurrent runs are active
            synchronized (currentRuns) {
                // Nothing notifies when a run finishes, so the five-second timed wait re-checks
                // the count; stopModule's notify can end the wait early.
                while (currentRuns.size() >= 5) {
                    try {
                        LOGGER.warning("too many concurrent runs (" + currentRuns.size() + "), " +
                                "wait for 5 secnods... ");
                        LOGGER.warning("pedingRuns: " + pendingRuns.size() + " pendingRunsLowPrio: " + pendingRunsLowPrio.size());
                        currentRuns.wait(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            TraceRouteRun trr = null;
            synchronized (pendingRuns) {
                // The high-priority queue is drained first; the low-priority queue is read only
                // when it is empty.
                if (pendingRuns.size() > 0) {
                    Iterator<TraceRouteRun> it = pendingRuns.iterator();
                    trr = it.next();
                    it.remove();
                    LOGGER.info("High priority traceroute to " + trr.ip + ", taskId: " + trr.taskId);
                }
            }

            if (trr == null) {
                synchronized (pendingRunsLowPrio) {
                    if (pendingRunsLowPrio.size() > 0) {
                        Iterator<TraceRouteRun> it = pendingRunsLowPrio.iterator();
                        trr = it.next();
                        it.remove();
                        LOGGER.info("Low priority traceroute to " + trr.ip + ", taskId: " + trr.taskId);
                    }
                }
            }

            if (trr != null) {
            	// The sentinel queued by stopModule ends the loop at once.
            	if(trr.ip.equals("HALT"))
            		return;
                // Registered before the thread starts so the concurrency check already counts it.
                currentRuns.put(trr.ip, trr);
                Main.createThread("traceRoute " + trr.ip, trr);
            }
        } // end while
        self = null;
    }

    @Override
    protected Object probeIp(String ipAddress, Integer taskId, String target) {
        TraceRouteRun trr = new TraceRouteRun(ipAddress, taskId, target);
        Main.createThread("traceRoute " + trr.ip, trr);
        return null;
    }

    /**
     * For each hop, a non-positive rtt counts as dropped, and only hops with at least one positive
     * rtt count at all. Example: hops [12, -1, 15] and [-1, -1, -1] give dropped 1 and count 3, so
     * lossSum grows by 1/3. A "<1" reply parsed as 0 also counts as dropped.
     */
    private void recordInDb(TraceRouteRun trr, String dest, ArrayList<TraceEntry> data) {
        if (trr.recordInDB) {
            LOGGER.fine("Traceroute Result for ip " + trr.ip + "(" + data.size() + "), taskId: " + trr.taskId);

            FactTraceResult tr = new FactTraceResult();
            tr.setTarget(trr.target);
            tr.dest = dest;
            tr.source = Main.getPublicIpAddress();
            tr.entries = data;
            tr.taskId = trr.taskId;

            updateTrResultQueue(tr);


            Statistics.getInstance().addTraceRouteResult(tr);

            synchronized (lossSync) {

                double dropped = 0;
                double count = 0;
                for (TraceEntry te : data) {
                    // count number of -1s, aka loss
                    int myDropped = 0;
                    boolean valid = false;
                    for (int i = 0; i < te.rtt.length; i++)
                        if (te.rtt[i] > 0)
                            valid = true;
                        else
                            myDropped++;

                    if (valid) {
                        dropped += myDropped;
                        count += te.rtt.length;
                    }
                }

                if (count > 0) {
                    lossSum += (dropped / count);
                    lossCount++;
                }
            }
        }
    }

    /**
     * Synchronized on the module, so ids and table inserts from concurrent run threads are
     * serialized.
     */
    private synchronized void updateTrResultQueue(FactTraceResult ftr) {

        Long id = System.nanoTime();
        trResultTable.put(id, ftr);

        synchronized (AMCoordinatorV2.events) {
            AMCoordinatorV2.events.add(new Pair<Long, EventType>(id, EventType.HTRM_RESULT));
            AMCoordinatorV2.events.notifyAll();
        }

        // Frees this target's slot so the dispatch loop can start another run.
        currentRuns.remove(ftr.dest);
    }

    private class TraceRouteRun implements Runnable {
        public String ip;
        public boolean recordInDB = true;
        public int taskId = -1;
        public String target;
        Process p;
        BufferedReader in;
        ArrayList<TraceEntry> data = new ArrayList<TraceEntry>();

        public TraceRouteRun(String ip, String target) {
            this.ip = ip;

            this.target = target;
        }

        public TraceRouteRun(String ip, boolean record, String target) {
            this.ip = ip;
            this.recordInDB = record;

            this.target = target;
        }

        public TraceRouteRun(String ip, int taskId, String target) {
            this.ip = ip;
            this.taskId = taskId;

            this.target = target;
        }

        public boolean equals(Object obj) {
            try {
                if (obj != null && obj instanceof TraceRouteRun)
                    if (ip.equals(((TraceRouteRun)obj).ip) &&
                            target.equals(((TraceRouteRun)obj).target))
                        return true;
            } catch(Exception e) {}
            return false;
        }

        /**
         * Hashing only ip stays consistent with equals, since equal runs always share an ip.
         */
        public int hashCode() {
            return ip.hashCode();
        }

        public void run() {
            String line = null;
            try {
                long now = System.currentTimeMillis();

                // The configured timeout is in seconds; it is checked only after each parsed hop
                // line, so a silent process is not cut off by it.
                long timeoutInMillis = 1000L * DasuConfiguration.getInstance().getTracerouteTimeout();
                long finish = now + timeoutInMillis;

                if (pi.getUtilities().isWindows()) {
                    // -d skips name lookups and -w 3000 waits up to 3000 ms per reply.
                    p = Runtime.getRuntime().exec(new String[] {"tracert", "-d", "-w", "3000", ip});
                    in = new BufferedReader(new InputStreamReader(p.getInputStream()));

                    while ((line = in.readLine()) != null) {
                        String[] entries = line.split("[\\s]+");
                        // Only lines whose second token is a number are hop lines; a leading blank
                        // makes the first token empty, so the hop number sits in entries[1].
                        if (entries.length <= 1) continue;
                        try {
                            Integer.parseInt(entries[1]);
                        } catch (NumberFormatException e) {
                            continue;
                        }

                        TraceEntry te = new TraceEntry();
                        int i = 2, numEntries = 0;
                        while (i < entries.length - 1) {
                            try {
                                te.rtt[numEntries] = getValue(entries[i]);
                                if (te.rtt[numEntries++] < 0)
                                    i++;
                                else
                                    i += 2;
                                if (numEntries == te.rtt.length) {
                                    break;
                                }
                            } catch (NumberFormatException e) {
                                // A token that is neither a time nor "*" (such as message text) is
                                // taken as the router and the rtt scan stops.
                                te.router[te.numRouters++] = getRouterIp(entries[i]);
                                break;
                            }
                        }
                        // the last column holds the router address
                        te.router[te.numRouters++] = getRouterIp(entries[entries.length - 1]);

                        data.add(te);
                        // Caps a trace at 30 hops here, while the Unix branch stops only after 31
                        // rows.
                        if (data.size() >= 30)
                            break;
                        else if (System.currentTimeMillis() > finish) {
                            LOGGER.info("Traceroute to " + ip + " look longer than " +
                                    DasuConfiguration.getInstance().getTracerouteTimeout() +
                                    " seconds, aborted...");
                            break;
                        }
                    }
                    if (p != null) p.destroy();
                } else if (pi.getUtilities().isLinux() ||
                        pi.getUtilities().isOSX() ||
                        pi.getUtilities().isUnix() ||
                        pi.getUtilities().isFreeBSD()) {
                    // -n skips name lookups and -w 3 waits up to 3 seconds per probe.
                    p = Runtime.getRuntime().exec(new String[] {"traceroute", "-n", "-w", "3", ip});
                    in = new BufferedReader(new InputStreamReader(p.getInputStream()));

                    while (in != null && (line = in.readLine()) != null) {
                        String[] entries = line.split("[\\s]+");
                        if (entries.length <= 1) continue;

                        // if the line starts with spaces, offset one
                        int index = 0;
                        // A leading blank gives empty tokens before the hop number, which are
                        // skipped.
                        while (entries[index].equals(""))
                            index++;

                        try {
                            Integer.parseInt(entries[index]);
                        } catch (NumberFormatException e) {
                            continue;
                        }

                        int i = 0, rttCount = 0;
                        TraceEntry te = new TraceEntry();
                        for (i = index + 1; i < entries.length; i++) {

                            if (entries[i].contains("*")) {// if timeout
                                // for openbsd compatible
                                te.router[te.numRouters++] = getRouterIp(entries[i]);
                                te.rtt[rttCount++] = -1;
                            } else if (entries[i].matches("([0-9]{1,3}\\.){3}[0-9]{1,3}")) {
                                te.router[te.numRouters++] = getRouterIp(entries[i]);
                            } else {
                                try {
                                    te.rtt[rttCount] = Float.parseFloat(entries[i++]);
                                    rttCount++;
                                } catch (NumberFormatException e) {
                                    // openbsd and others may have exclamations
                                }
                            }
                        }

                        data.add(te);
                        if (data.size() > 30)
                            break;
                        else if (System.currentTimeMillis() > finish) {
                            LOGGER.info("Traceroute to " + ip + " took longer than " +
                                    DasuConfiguration.getInstance().getTracerouteTimeout() +
                                    " seconds, aborted...");
                            break;
                        }
                    }
                    if (p != null) p.destroy();
                }

            } catch (IOException e) {
            } catch (Exception e) {
                // Errors are reported only while the module is active, so failures after
                // stopModule stay silent.
                if (DasuTraceRouteModuleV2.this.isActive()){
                	Main.getReporter().reportError(e);
                	Main.getReporter().reportError(new RuntimeException("Error input was: \n" +line));
                }
            }

            // Runs after any failure too, recording whatever rows were parsed before it.
            recordInDb(this, ip, data);
        }

        public void stop() {
            if (p != null)
                p.destroy();

            try {
                finalize();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * "<1" style values become 0 and "*" becomes -1. Any other text throws NumberFormatException,
     * which the Windows parser uses to find the router column.
     */
    private float getValue(String val) {
        if (val.contains("<"))
            return 0;
        else if (val.contains("*"))
            return -1;
        else
            return Float.parseFloat(val);
    }

    /**
     * Returns the mean per-trace loss fraction since the previous call and resets the sums; for
     * example, fractions 0.2 and 0.4 give 0.3. It returns 0 when no trace has been recorded.
     */
    public double getLossSample() {
        double toReturn;
        synchronized (lossSync) {
            toReturn = (lossCount == 0) ? 0 : (lossSum / lossCount);
            lossSum = 0;
            lossCount = 0;
        }
        return toReturn;
    }

    /**
     * Anything that is not a dotted-quad address is recorded as "unknown", and each value is also
     * queued with Statistics for lookup.
     */
    private String getRouterIp(String maybeIp) {
        if (maybeIp.matches("([0-9]{1,3}\\.){3}[0-9]{1,3}")) {
            Statistics.getInstance().addRouterForLookup(maybeIp);
            return maybeIp;
        } else {
            Statistics.getInstance().addRouterForLookup("unknown");
            return "unknown";
        }
    }

    public void stopModule() {
        setActive(false);
        synchronized (pendingRuns) {
            pendingRuns.clear();
            // The HALT sentinel makes the dispatch loop return when it next dequeues a run; notify
            // wakes it if it is waiting.
            pendingRuns.add(new TraceRouteRun("HALT", null));
            pendingRuns.notify();
        }

        synchronized (currentRuns) {
            // Kills each active traceroute process; threads that are still parsing then finish and
            // call recordInDb with the rows they have.
            for (String s : currentRuns.keySet())
                currentRuns.get(s).stop();

            currentRuns.clear();
            currentRuns.notify();
        }

        if (self != null && (self.pendingRuns != null || self.pendingRunsLowPrio != null)) {
            if (self != null && self.pendingRuns != null)
                synchronized (self.pendingRuns) {
                    self.pendingRuns.notifyAll();
                }

            self = null;
            pi = null;
        }
    }

	/**
	 * Synchronized on the module instance, not on currentRuns, so it can run at the same time as
	 * the dispatch loop's checks.
	 */
	public synchronized Integer getCurrentRuns() {
		return currentRuns.size();
	}
	
}
