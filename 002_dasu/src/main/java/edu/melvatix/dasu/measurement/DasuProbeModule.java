package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.host.Host;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.EventType;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.NetUtils;
import edu.melvatix.dasu.util.logging.Logging;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * DasuProbeModule is the base class of all the probe type modules. It is a
 * thread running in the background, receiving probe tasks and processing them
 * asynchronously. Probe tasks are always retrieved as a whole task, but
 * managed and processed by individual modules as subtasks.
 */

@SuppressWarnings("unused")

public abstract class DasuProbeModule<T extends FactProbeResult> extends Thread {
    /**
     * Loop condition for run: the constructor sets it true, and stopModule or an interrupt during
     * the wait sets it false.
     */
    protected Boolean active = false;

    /**
     * While true, run keeps waiting even with subtasks queued, and they stay in the list until
     * unpaused.
     */
    protected boolean pause = false; // If the module is paused
    /**
     * run multiplies this by 1000, so 30 makes each wait return after at most 30000 ms to recheck
     * shutdown, pause and active.
     */
    protected int sleepInterval = 30; // How often (seconds) do we check the pause state
    /**
     * Milliseconds passed to sleep after each subtask; -1 means no pause between subtasks.
     */
    protected volatile int yieldInterval = -1; // Set if you want the module
                                               // to yield after each
                                               // ProbeSubTask

    protected boolean idle = false;
    /**
     * Taken from Host.getInstance in the constructor, so building a module detects and sets up the
     * platform host if that has not happened yet.
     */
    public final Host mHost;

    /**
     * Also the monitor for every wait and notify here; index 0 is the next subtask run takes.
     */
    protected ArrayList<ProbeTask.ProbeSubTask> toDoTaskList;

    public ConcurrentLinkedQueue<T> resultTable;
    private float version;

    protected DasuProbeModule(String name, float v) {
        super(name);
        this.toDoTaskList = new ArrayList<ProbeTask.ProbeSubTask>();
        mHost = Host.getInstance();
        version = v;
        this.resultTable = new ConcurrentLinkedQueue<T>();
        this.active = true;
    }

    protected void setYieldInterval(int i) {
        yieldInterval = i;
    }

    protected void clearYieldInterval() {
        yieldInterval = -1;
    }

    protected void setActive(boolean b) {
        active = b;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setPause(boolean b) {
        pause = b;
    }

    protected boolean isPause() {
        return pause;
    }

    /**
     * True only when a pause was requested and the subclass's isIdle agrees, so a probe still in
     * progress does not count as paused.
     */
    public boolean isPaused() {
        if (pause && isIdle()) {
            return true;
        } else
            return false;
    }

    public abstract boolean isIdle();

    protected String getIp() {
        String ipAddress = NetUtils.getPublicIPAddress();
        return ipAddress;
    }

    public static boolean isValidIp(String ip) {
        return ip.matches("^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$");
    }

    public float getVersion() {
        return version;
    }

    /**
     * Adds the probe's event type to the shared AMCoordinatorV2.events and wakes anything waiting
     * on it, then calls the subclass hook.
     */
    protected synchronized void updateResultQueue(T fact, EventType type) {
        synchronized (AMCoordinatorV2.events) {
            AMCoordinatorV2.events.add(type);
            AMCoordinatorV2.events.notifyAll();
        }
        afterUpdateResultQueue(fact);
    }

    /**
     * Hook run after each result is queued and signalled; reporting to Statistics belongs here
     * rather than in run.
     */
    protected void afterUpdateResultQueue(T fact) {
    }

    /**
     * Logs the fact as JSON and hands it to Statistics for reporting.
     */
    protected void reportProbeResult(FactTemplate fact) {
        Logging.debug("REPORTER", fact.toJSON().toJSONString());
        Statistics.getInstance().addReportableFact(fact);
    }

    public void run() {
        ProbeTask.ProbeSubTask pst;
        T result;
        while (!mHost.isShuttingDown() && isActive()) {
            pst = null;
            synchronized (toDoTaskList) {
                // Re-checks after every wakeup or timeout, so the thread waits until there is
                // work, no pause, and it is still running; wait releases the lock so producers can
                // add.
                while ((toDoTaskList.size() == 0 || isPause()) && !mHost.isShuttingDown() && isActive()) {
                    try {
                        idle = true;
                        toDoTaskList.wait(sleepInterval * 1000);
                    } catch (InterruptedException e) {
                        // An interrupt ends the module at once, leaving any queued subtasks unrun.
                        setActive(false);
                        Logging.error("STOP: Adios... " + getName());
                        return;
                    }
                }
                idle = false;

                // The list can still be empty when the wait loop exited for shutdown or
                // inactivity; pst then stays null and the outer loop ends.
                if (toDoTaskList.size() > 0) {
                    // This takes the head entry. Priority subtasks are inserted at the head, others at the tail.
                    pst = toDoTaskList.remove(0);
                    Logging.debug("AMC", pst.getParent().probeType + ": " + pst.getToProbe());
                }
            }

            // Probing happens outside the list lock so producers are not blocked while a probe
            // runs.
            if (pst != null) {
                // update the time and resource usage (CPU) information when we
                // are about to launch the probe task
                pst.recordExecutionPathTimestamp("probeLaunchTime", System.currentTimeMillis());
                pst.recordExecutionPathTimestamp("cpuProbeModuleLaunchTime", DasuManager.getResourceProfiler()
                        .getCpuUsage(Thread.currentThread().getId()));
                pst.recordExecutionPathTimestamp("cpuDasuLaunchTime", DasuManager.getResourceProfiler()
                        .getDasuCpuUsage());
                pst.recordExecutionPathTimestamp("cpuJVMAtLaunchTime", DasuManager.getResourceProfiler()
                        .getJvmCpuUsage());
                // Records how many subtasks remain after this one was removed.
                pst.recordExecutionPathTimestamp("probeQueueSizeLaunchTime", toDoTaskList.size());
                result = probeIp(pst);
                // A null result queues and signals nothing, but the yield below still applies.
                if (result != null) {
                    long probeCompleteTime = System.currentTimeMillis();
                    pst.recordExecutionPathTimestamp("probeCompletionTime", probeCompleteTime);
                    Logging.debug("AMC", pst.getExecutionPathTimestamps().toString());
                    result.setPst(pst);
                    resultTable.add(result);
                    updateResultQueue(result, pst.getParent().probeType);
                    // Do not report the fact to Statistics here. See afterUpdateResultQueue.
                }
                if (yieldInterval != -1) {
                    // the probeModule has specifically asked us to yield,
                    // probably to let another module have some cpu cycles
                    try {
                        sleep(yieldInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Logging.debug("STOP", "Adios... %s", getName());
    }

    /**
     * Clears active and wakes the worker from its wait; a probe already running finishes before
     * the loop sees the flag.
     */
    public void stopModule() {
        Logging.debug("STOP", "stopping %s...", getName());
        setActive(false);
        synchronized (toDoTaskList) {
            toDoTaskList.notify();
        }
    }

    public void probeAll(ProbeTask pt) {
        if (pt != null) {
            synchronized (toDoTaskList) {
                // Appends the subtasks in order at the tail, then wakes the worker once for the
                // whole batch.
                for (ProbeTask.ProbeSubTask pst : pt.getSubTasks())
                    toDoTaskList.add(pst);
                toDoTaskList.notifyAll();
            }
        }
    }

    /**
     * Inserts at index 0 so this subtask runs next: with [a,b] queued, adding p gives [p,a,b], and
     * then adding q gives [q,p,a,b], so the newest priority subtask runs first.
     */
    public void probeWithPriority(ProbeTask.ProbeSubTask pst) {
        if (pst != null) {
            synchronized (toDoTaskList) {
                // update the resource usage (CPU) information when the subtask
                // is inserted into the queue
                pst.recordExecutionPathTimestamp("cpuProbeModuleUsageAtRequestTime", DasuManager.getResourceProfiler()
                        .getCpuUsage(Thread.currentThread().getId()));
                pst.recordExecutionPathTimestamp("cpuDasuAtSubtaskRequestTime", DasuManager.getResourceProfiler()
                        .getDasuCpuUsage());
                pst.recordExecutionPathTimestamp("cpuJVMAtSubtaskRequestTime", DasuManager.getResourceProfiler()
                        .getJvmCpuUsage());
                pst.recordExecutionPathTimestamp("probeQueueSizeRequestTime", toDoTaskList.size());
                toDoTaskList.add(0, pst);
                toDoTaskList.notifyAll();
            }
        }
    }

    public void probe(ProbeTask.ProbeSubTask pst) {
        if (pst != null) {
            Logging.debug("AMC", pst.getParent().probeType + ": " + pst);
            synchronized (toDoTaskList) {
                toDoTaskList.add(pst);
                toDoTaskList.notifyAll();
            }
        }
    }

    /**
     * Returns the oldest unprocessed result, or null when none is waiting.
     */
    public T processResult() {
        return resultTable.poll();
    }

    /**
     * Runs on the module thread once per subtask; returning null means there is nothing to queue.
     */
    protected abstract T probeIp(ProbeTask.ProbeSubTask what);
}
