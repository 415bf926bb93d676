/*
 * Runs the whole client against local servers from the stubs package and checks each probe type
 * end to end. Setup starts config, web, DNS, NDT and report servers, writes the client's
 * properties, and starts the data reporter, a UI thread and DasuManager. It then waits for the
 * rule engine and the coordinator. Each test fires an action into the engine, then polls the
 * dashboard value with shown and the report server's received file with reported. Both helpers
 * match on specific fields, because results of the same type from other tests may already be
 * there. All tests share the one client started for the class, so their probes and cron jobs run
 * side by side.
 */
package edu.melvatix.dasu.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.melvatix.dasu.DasuData;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.TestStandIns;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.measurement.types.CronjobType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.timer.CronjobEntry;
import edu.melvatix.dasu.ui.DasuUIServer;
import edu.melvatix.dasu.ui.DasuView;
import edu.melvatix.dasu.util.NetUtils;
import edu.melvatix.dasu.asn.AutonomousSystemLookup;
import edu.melvatix.dasu.DasuConfiguration;
import stubs.NdtServer;
import stubs.ReportServer;

/**
 * The measurement jobs as the running client does them: DasuManager joins the rule engine (rules
 * of the bundled jar) and the coordinator; actions become probes, whose results reach the rules,
 * the dashboard values and the report stand-in.
 */
public class ProbeJobsTest {

    /**
     * Shared by all tests. Its reports file collects every dataset the client sends while the
     * class runs.
     */
    private static ReportServer reports;
    /**
     * Kept so tests can count the tests it has served and close it to make NDT fail.
     */
    private static NdtServer ndt;

    @BeforeClass
    public static void startTheClient() throws Exception {
        // freshHome points user.home at a new temp folder, so the properties file written below
        // lands in the client's folder there.
        File dir = TestStandIns.freshHome();
        TestStandIns.config(TestStandIns.configData(), Files.createTempDirectory("files").toFile());
        TestStandIns.web();
        TestStandIns.dns();
        // The NDT server listens on port 3001 of the loopback address.
        ndt = new NdtServer(TestStandIns.LOCAL, 3001);
        ndt.start();
        // Reports go to a second loopback address on port 443, separate from the config server,
        // with their own key store and a temp folder for what arrives.
        reports = new ReportServer(InetAddress.getByName("127.0.0.2"), 443, new File("stubs/keys/reports.p12"),
                Files.createTempDirectory("received").toFile());
        reports.start();
        // the cron scheduler wakes every second; the timer job pings at once, then every 10 minutes
        try (FileWriter w = new FileWriter(new File(dir, "dasu.properties.AS64496"))) {
            // sampleInterval 600 seconds gives the 10 minutes of the comment above, so within a
            // test run the timer job pings once. runExperiments false leaves server experiments
            // off.
            w.write("{\"dasu.runExperiments\":false,\"dasu.cronSchedulerInterval\":1,\"dasu.sampleInterval\":600}");
        }
        // The AS lookup gets the machine's public address before properties are initialized for
        // its domain name. The class setup stops here if that initialization returns false.
        AutonomousSystemLookup.getInstance().setAddress(InetAddress.getByName(NetUtils.getPublicIPAddress()));
        assertTrue(DasuConfiguration.getInstance().initializeProperties(NetUtils.getDomainName()));
        Main.active = true;
        Main.startDataReporter();
        // the display thread the window runs, which the browser probes use
        Thread ui = new Thread(() -> new DasuView(DasuUIServer.getServerPort()), "main");
        // As a daemon, the UI thread does not keep the JVM running after the tests end.
        ui.setDaemon(true);
        ui.start();
        new Thread(DasuManager.getInstance(), "DasuManager").start();
        // Waits up to 60 s, checking every 200 ms, for the engine and the coordinator to become
        // active. The assertion after the loop fails the class if the coordinator never does.
        long end = System.currentTimeMillis() + 60000;
        while (!(DasuManager.engine != null && DasuManager.engine.isActive() && AMCoordinatorV2.isActive())
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(AMCoordinatorV2.isActive());
    }

    @AfterClass
    public static void quit() {
        // Unloads the client, then clears the flag set in setup.
        Main.dasuUnload();
        Main.active = false;
    }

    /** Waits for the dashboard value of a probe type's result that passes the check. */
    private static JSONObject shown(String type, Predicate<JSONObject> check) throws Exception {
        // Polls every 200 ms for up to 60 s. Only the current value under dasu.result.<type> is
        // seen, so a check must match the result wanted, not just any result of that type.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            JSONObject value = (JSONObject) DasuData.getInstance().get("dasu.result." + type);
            if (value != null && check.test(value)) {
                return value;
            }
            Thread.sleep(200);
        }
        // The message adds the value last shown and dasu.action.last, which help tell a probe that
        // never ran from one with a wrong result.
        throw new AssertionError("no " + type + " result shown: " + DasuData.getInstance().get("dasu.result." + type)
                + " after " + DasuData.getInstance().get("dasu.action.last"));
    }

    /** Waits for a report of the dataset that passes the check. */
    private static JSONObject reported(String dataset, Predicate<JSONObject> check) throws Exception {
        // Polls for up to 30 s, re-reading the whole file on each pass. Each line is a JSON entry
        // with a dataset name and a report, and reports from earlier tests match as well, so the
        // check must single out this one.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (reports.getReportsFile().exists()) {
                for (String line : Files.readAllLines(reports.getReportsFile().toPath())) {
                    JSONObject entry = (JSONObject) JSONValue.parse(line);
                    JSONObject report = (JSONObject) entry.get("report");
                    if (dataset.equals(entry.get("dataset")) && check.test(report)) {
                        return report;
                    }
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no " + dataset + " report");
    }

    private static void fire(String action, String target) {
        // The action goes into the rule engine as a FactFireAction with source RE. The tests below
        // show the engine turning it into a probe.
        AMCoordinatorV2.assertToEngine(SourceType.RE, new FactFireAction(action, target));
    }

    @Test
    public void anActionBecomesAProbeWhoseResultReachesTheRulesAndTheDashboard() throws Exception {
        // The check waits for noBytes of 200000, the figure in the requested file name, and then
        // for a report with the same count.
        fire("HTTP", "http://www.google.com/bytes/200000.bin");
        JSONObject http = shown("HTTP", r -> ((Number) r.get("noBytes")).intValue() == 200000);
        assertFalse((Boolean) http.get("error"));
        assertTrue(((Number) http.get("downloadSpeed")).doubleValue() > 0);
        reported("FactHttpProbeResult", r -> ((Number) r.get("noBytes")).intValue() == 200000);

        // A URL with no path yields noBytes -1 with error set, rather than a missing result.
        fire("HTTP", "http://www");
        assertEquals("a target without a file name", Boolean.TRUE,
                shown("HTTP", r -> ((Number) r.get("noBytes")).intValue() == -1).get("error"));
    }

    @Test
    public void cronAndTimerJobsFireTheirActionsWhenDue() throws Exception {
        // Nothing is fired here. The ping and the traceroute come from the bundled rules' cron and
        // timer jobs, run by the one-second scheduler set up above.
        shown("PING", r -> "127.0.0.1".equals(r.get("ip")));
        JSONObject trace = shown("TRACEROUTE", r -> "127.0.0.1".equals(r.get("dest")));
        // A traceroute to this machine takes a single hop.
        assertEquals(1, ((JSONArray) trace.get("entries")).size());
    }

    @Test
    public void pingAndTracerouteMeasureThisMachine() throws Exception {
        fire("PING", "localhost");
        JSONObject ping = shown("PING", r -> "localhost".equals(r.get("ip")));
        assertTrue(((Number) ping.get("rtt")).doubleValue() >= 0);
        reported("FactPingProbeResult", r -> "localhost".equals(r.get("ip")));

        // .invalid is a reserved top-level domain, so the name never resolves and the probe shows
        // a negative rtt instead of no result.
        fire("PING", "no-such-host.invalid");
        ping = shown("PING", r -> "no-such-host.invalid".equals(r.get("ip")));
        assertTrue(((Number) ping.get("rtt")).doubleValue() < 0);

        fire("TRACEROUTE", "localhost");
        // The single hop's first router must be the loopback address, with a non-negative time.
        JSONObject hop = (JSONObject) ((JSONArray) shown("TRACEROUTE", r -> "localhost".equals(r.get("dest")))
                .get("entries")).get(0);
        assertEquals("127.0.0.1", ((List<?>) hop.get("router")).get(0));
        assertTrue(((Number) ((List<?>) hop.get("rtt")).get(0)).doubleValue() >= 0);
        reported("FactTraceResult", r -> "localhost".equals(r.get("dest")));
    }

    @Test
    public void ndtMeasuresAgainstTheServerTheConfigServiceLists() throws Exception {
        // The server's count is taken before the run, so a larger count afterwards proves this NDT
        // reached it.
        int before = ndt.getTests();
        // An empty target leaves the choice of server to the client, which takes it from the
        // config data, as the server name checked below shows.
        fire("NDT", "");
        JSONObject result = shown("NDT", r -> Boolean.FALSE.equals(r.get("failed")));
        assertEquals("ndt.iupui.donar.measurement-lab.org", result.get("server"));
        assertTrue(((Number) result.get("c2sRate")).doubleValue() > 0);
        assertTrue(((Number) result.get("s2cRate")).doubleValue() > 0);
        assertTrue(((Number) result.get("s2cRateNetstat")).doubleValue() >= 0);
        assertTrue(ndt.getTests() > before);
        // The report is matched by creationGMTTime because reports of earlier NDT runs may already
        // be in the file.
        reported("FactNdtProbeResult", r -> r.get("creationGMTTime").equals(result.get("creationGMTTime")));

        // with the server gone the result is marked failed with its error, and the other modules resume
        ndt.close();
        // After close, the next NDT result has failed set to true and an errorMsg that names the
        // server.
        fire("NDT", "");
        JSONObject failed = shown("NDT", r -> Boolean.TRUE.equals(r.get("failed")));
        assertTrue(String.valueOf(failed.get("errorMsg")).contains("ndt.iupui.donar.measurement-lab.org"));
        fire("PING", "127.0.0.1");
        // A ping created later than the failed NDT shows that the coordinator goes on running
        // other probes after the failure.
        shown("PING", r -> ((Number) r.get("creationGMTTime")).longValue() > ((Number) failed.get("creationGMTTime")).longValue());
    }

    @Test
    public void videoProbeRunsTheTestPageInTheBrowser() throws Exception {
        String page = "http://video-lab.example/dasu/video_test/index.html";
        fire("YOUTUBE", page);
        JSONObject video = shown("YOUTUBE", r -> page.equals(r.get("url")));
        assertEquals(Boolean.FALSE, video.get("interrupted"));
        // The page's measurements arrive as a JSON string inside the dashboard value and are
        // parsed a second time here.
        JSONObject measured = (JSONObject) JSONValue.parse((String) video.get("results"));
        // The large item must be 4000000 bytes; json-simple reads it as a Long.
        assertEquals(4000000L, ((JSONObject) measured.get("large")).get("bytes"));
        assertTrue(((Number) ((JSONObject) measured.get("large")).get("loadTimeMs")).doubleValue() > 0);
        reported("FactYouTubeProbeResult", r -> page.equals(r.get("url")));
    }

    @Test
    public void browserProbeTimesThePage() throws Exception {
        fire("BROWSER", "http://pages.example/index.html");
        JSONObject page = shown("BROWSER", r -> "http://pages.example/index.html".equals(r.get("url")));
        assertEquals(Boolean.FALSE, page.get("error"));
        // Three page loads, two without scripts and one with them, must each take more than zero.
        for (String load : new String[] {"renderingTime1stNoJs", "renderingTime2ndNoJs", "renderingTime3rdWithJs"}) {
            assertTrue(load, ((Number) page.get(load)).longValue() > 0);
        }
        reported("FactBrowserProbeResult", r -> "http://pages.example/index.html".equals(r.get("url")));
    }

    @Test
    public void cronScheduleDecidesWhichJobIsDue() throws Exception {
        // Each entry holds two ages for the last run: the first just past the period, which must
        // be due, and the second just short of it, which must wait. For ONCE_PER_HOUR that is 61
        // against 59 minutes, and for TWICE_PER_WEEK 85 against 83 hours around half a week of 84.
        Map<CronjobType, long[]> ago = new HashMap<CronjobType, long[]>();
        long m = 60 * 1000L, h = 60 * m, d = 24 * h;
        ago.put(CronjobType.ONCE_PER_HOUR, new long[] {61 * m, 59 * m});
        ago.put(CronjobType.ONCE_PER_DAY, new long[] {25 * h, 23 * h});
        ago.put(CronjobType.ONCE_PER_WEEK, new long[] {8 * d, 6 * d});
        // Month lengths vary, so the waiting monthly job is given age 0, as if it had just run.
        ago.put(CronjobType.ONCE_PER_MONTH, new long[] {40 * d, 0});
        ago.put(CronjobType.TWICE_PER_HOUR, new long[] {31 * m, 29 * m});
        ago.put(CronjobType.TWICE_PER_DAY, new long[] {13 * h, 11 * h});
        ago.put(CronjobType.TWICE_PER_WEEK, new long[] {85 * h, 83 * h});
        ago.put(CronjobType.TWICE_PER_MONTH, new long[] {16 * d, 14 * d});
        // A CUSTOM job from the three-argument form runs every hour, so a run 2 h ago is due and
        // one at age 0 waits.
        ago.put(CronjobType.CUSTOM, new long[] {2 * h, 0});
        // The map is the live schedule, so the setLastExecuted calls below change the entries the
        // scheduler reads.
        Map<String, CronjobEntry> schedule = DasuManager.getPersistentDataManager().getCronjobSchedule();
        long now = System.currentTimeMillis();
        for (CronjobType type : ago.keySet()) {
            // every hour of every day, as the rules ask with addCronJob(id, command, type)
            AMCoordinatorV2.addCronJob("due-" + type, "test", type);
            AMCoordinatorV2.addCronJob("waits-" + type, "test", type);
            schedule.get("due-" + type).setLastExecuted(now - ago.get(type)[0]);
            schedule.get("waits-" + type).setLastExecuted(now - ago.get(type)[1]);
        }
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // A custom job limited to tomorrow's day of the week. Although its last run is 2 hours
        // old, it must not run today.
        AMCoordinatorV2.addCronJob("custom-tomorrow", new Integer[] {-1},
                new Integer[] {tomorrow.get(Calendar.DAY_OF_WEEK)}, "test");
        schedule.get("custom-tomorrow").setLastExecuted(now - 2 * h);

        // With the scheduler waking every second, 3 s gives it a few passes over the new jobs.
        Thread.sleep(3000);
        for (CronjobType type : ago.keySet()) {
            // A run stamps lastExecuted with the current time, so a due job ends at or after now,
            // while a waiting job keeps the exact value set above.
            assertTrue(type + " due", schedule.get("due-" + type).getLastExecuted() >= now);
            assertEquals(type + " not yet due", now - ago.get(type)[1], (long) schedule.get("waits-" + type).getLastExecuted());
        }
        assertEquals("a day not listed", now - 2 * h, (long) schedule.get("custom-tomorrow").getLastExecuted());
        // Calendar numbers Sunday 1 through Saturday 7, so the default day list must hold all
        // seven.
        assertTrue("every day is every day of the week, Saturday too",
                schedule.get("due-CUSTOM").getDays().containsAll(java.util.Arrays.asList(1, 2, 3, 4, 5, 6, 7)));
    }
}
