/*
 * Exercises the measurement building blocks without starting the client: quota and unlimited
 * queues, the bandwidth-budget scheduler, netstat rate statistics, JSON output of facts and tasks,
 * and loading a probe module from properties. The queue and scheduler tests each build their own
 * objects from ProbeTask values made by one helper, so those checks share no state. The netstat
 * test writes into the NetstatBWStats singleton. The module test changes the DasuConfiguration
 * singleton and AMCoordinatorV2's static module map. Both leave that state in the JVM after they
 * finish.
 */
package edu.melvatix.dasu.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.dynamic.drools.FactTraceResult;
import edu.melvatix.dasu.dynamic.measurement.DasuHttpModule;
import edu.melvatix.dasu.measurement.scheduler.LimitedQuotaQueue;
import edu.melvatix.dasu.netstat.NetstatBWStats;
import edu.melvatix.dasu.measurement.scheduler.Scheduler;
import edu.melvatix.dasu.measurement.scheduler.UnlimitedQueue;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.ProbeType;

/** The scheduling, netstat, module loading and fact rules the measurement jobs rest on. */
public class MeasurementCoreTest {

    /**
     * Builds a task with id 1. The polls below show that each target comes out of a queue as one
     * sub-task, so three targets give up to three polls.
     */
    private static ProbeTask task(ProbeType type, String... targets) {
        return new ProbeTask(1, Arrays.asList(targets), type);
    }

    @Test
    public void quotaQueuesLimitProbesPerMinuteAndHourAndQueueSize() {
        // Allows 2 sub-tasks a minute and 100 an hour. The three-target task is admitted whole,
        // but only two of its sub-tasks can be polled before the minute's quota runs out.
        LimitedQuotaQueue<ProbeTask, ProbeTask.ProbeSubTask> perMinute = new LimitedQuotaQueue<>(2, 100);
        assertTrue(perMinute.push(task(ProbeType.PING, "a", "b", "c")));
        assertNotNull(perMinute.poll());
        assertNotNull(perMinute.poll());
        assertNull("the third probe in a minute waits", perMinute.poll());
        // The held-back sub-task still counts in size() and is listed by pollDelayedTasks(), so
        // waiting work can be told apart from an empty queue.
        assertEquals(1, perMinute.size());
        assertEquals("it is listed as delayed", 1, perMinute.pollDelayedTasks().size());

        // Here the hourly quota of 1 binds first. The second of two sub-tasks is held, although
        // the minute quota of 100 is far from reached.
        LimitedQuotaQueue<ProbeTask, ProbeTask.ProbeSubTask> perHour = new LimitedQuotaQueue<>(100, 1);
        perHour.push(task(ProbeType.PING, "a", "b"));
        assertNotNull(perHour.poll());
        assertNull(perHour.poll());

        // The third argument caps the queue at one task. A two-target task still fits, so the cap
        // counts tasks rather than their sub-tasks.
        LimitedQuotaQueue<ProbeTask, ProbeTask.ProbeSubTask> small = new LimitedQuotaQueue<>(100, 100, 1);
        assertTrue(small.push(task(ProbeType.PING, "a", "b")));
        assertFalse("a full queue admits no more tasks", small.push(task(ProbeType.PING, "c")));
    }

    @Test
    public void schedulerKeepsToItsBandwidthBudget() {
        // A budget of 20 units a minute shared by all queues. The messages below give the costs:
        // 10 units per NDT sub-task and 2 per ping.
        Scheduler<ProbeType, ProbeTask, ProbeTask.ProbeSubTask> sched = new Scheduler<>(20);
        sched.addQueue(ProbeType.NDT, new UnlimitedQueue<ProbeTask, ProbeTask.ProbeSubTask>());
        sched.addQueue(ProbeType.PING, new UnlimitedQueue<ProbeTask, ProbeTask.ProbeSubTask>());
        assertTrue(sched.push(task(ProbeType.NDT, "a", "b", "c")));
        assertTrue(sched.push(task(ProbeType.PING, "d")));
        // HTTP has no queue registered with this scheduler, so push returns false.
        assertFalse("a type without a queue is refused", sched.push(task(ProbeType.HTTP, "e")));

        assertNotNull(sched.poll(ProbeType.NDT));
        assertNotNull(sched.poll(ProbeType.NDT));
        // Two NDT polls spend 20 of the 20 units. A third NDT would reach 30 and a ping 22, so
        // both return null until the minute passes.
        assertNull("a third NDT (10 units) passes the 20 a minute", sched.poll(ProbeType.NDT));
        assertNull("so does a ping (2 units)", sched.poll(ProbeType.PING));

        // Without a budget argument nothing is counted, so the untyped poll() hands out all three
        // NDT sub-tasks in a row.
        Scheduler<ProbeType, ProbeTask, ProbeTask.ProbeSubTask> unlimited = new Scheduler<>();
        unlimited.addQueue(ProbeType.NDT, new UnlimitedQueue<ProbeTask, ProbeTask.ProbeSubTask>());
        unlimited.push(task(ProbeType.NDT, "a", "b", "c"));
        assertNotNull(unlimited.poll());
        assertNotNull(unlimited.poll());
        assertNotNull(unlimited.poll());
    }

    @Test
    public void netstatRatesAndPercentilesFromCounterSamples() {
        // The statistics come from the shared instance, so the samples added here stay in it after
        // the test.
        NetstatBWStats stats = NetstatBWStats.getInstance();
        // received 0, 1000, 3000, 6000, 10000 bytes and sent 0, 500, 1000, 1500, 2000 bytes, a second apart
        long[] received = {0, 1000, 3000, 6000, 10000};
        NetstatBWStats.NetstatBWData previous = null;
        for (int i = 0; i < received.length; i++) {
            // Each sample carries a time in ms, the bytes sent and the bytes received.
            // calculate(previous) turns it into deltas against the prior sample; the first sample
            // gets null, as it has nothing to compare with.
            NetstatBWStats.NetstatBWData d = new NetstatBWStats.NetstatBWData(1000L * i, 500L * i, received[i]);
            d.calculate(previous);
            stats.add(d);
            previous = d;
        }
        // The last sample gives 10000 - 6000 = 4000 bytes over 4000 - 3000 = 1000 ms.
        assertEquals(4000L, stats.getMostRecent().deltaBytesReceived);
        assertEquals(1000L, stats.getMostRecent().deltaTime);
        // download rates 1000, 2000, 3000, 4000 B/s; upload 500 B/s throughout
        assertEquals(2500.0, stats.getPercentileDownloadBetween(0, 4000, 50), 1e-6);
        // Sorted, the rates are 1000, 2000, 3000, 4000. The median of 2500 above lies halfway
        // between the middle two, and the 95th percentile lands on the top rate, 4000.
        assertEquals(4000.0, stats.getPercentileDownloadBetween(0, 4000, 95), 1e-6);
        assertEquals(500.0, stats.getPercentileUploadBetween(0, 4000, 95), 1e-6);
        assertEquals(4000.0, stats.getFastestDownloadBetween(0, 4000), 1e-6);
        // Of the samples at 0 and 1000 ms only the second has a rate, 1000 B/s, so its 95th
        // percentile is that rate.
        assertEquals("a window of the first two samples", 1000.0, stats.getPercentileDownloadBetween(0, 1000, 95), 1e-6);
    }

    @Test
    public void factsAndTasksBecomeValidJson() {
        FactTraceResult trace = new FactTraceResult();
        TraceEntry hop = new TraceEntry();
        // Routers sit in an array with numRouters as the fill count. The first router goes into
        // slot 0 and the count becomes 1.
        hop.router[hop.numRouters++] = "127.0.0.1";
        // 0.5 and 0.25 are exact in binary, so after the float-to-JSON round trip they still equal
        // the doubles below; the negative value must also come through unchanged.
        hop.rtt = new float[] {0.5f, -1f, 0.25f};
        trace.entries = new ArrayList<TraceEntry>(Arrays.asList(hop));
        trace.dest = "127.0.0.1";

        // The output is written and parsed back, so the checks see what a JSON reader gets.
        // json-simple reads whole numbers as Long and decimals as Double, hence 1L and the double
        // list.
        JSONObject json = (JSONObject) JSONValue.parse(trace.toJSON().toJSONString());
        assertEquals("127.0.0.1", json.get("dest"));
        JSONObject entry = (JSONObject) ((JSONArray) json.get("entries")).get(0);
        assertEquals(Arrays.asList(0.5, -1.0, 0.25), entry.get("rtt"));
        assertEquals(1L, entry.get("numRouters"));
        assertTrue(json.containsKey("creationGMTTime"));

        // A ProbeTask serializes too, with its type as the enum name and its targets as a list.
        JSONObject task = (JSONObject) JSONValue.parse(task(ProbeType.PING, "x").toJSON().toJSONString());
        assertEquals("enums are written by name", "PING", task.get("probeType"));
        assertEquals(Arrays.asList("x"), task.get("toProbe"));
    }

    @Test
    public void aProbeModuleEntryUnderANewNameAddsItsProbeTypeAndModule() throws Exception {
        // The value names a module class, then two limits. The assertions below read 60 as the
        // hourly maximum and 5 as the per-minute one.
        Properties modules = new Properties();
        modules.setProperty("HTTP2", "edu.melvatix.dasu.dynamic.measurement.DasuHttpModule:60,5");
        DasuConfiguration.getInstance().setProbeModulesProperties(modules);
        // initialize is private and static, so it is reached by reflection and invoked with a null
        // receiver.
        Method initialize = AMCoordinatorV2.class.getDeclaredMethod("initialize");
        initialize.setAccessible(true);
        initialize.invoke(null);

        // valueOf finds HTTP2 only because initialize added it as a probe type at run time.
        ProbeType added = ProbeType.valueOf("HTTP2");
        assertEquals(60, added.getMaxPerHour());
        assertEquals(5, added.getMaxPerMin());
        assertEquals(DasuHttpModule.class, AMCoordinatorV2.probeModules.get(added).getClass());
        // The module is a thread started by initialize, so it must already be alive when the call
        // returns.
        assertTrue("its module runs", AMCoordinatorV2.probeModules.get(added).isAlive());
    }
}
