/*
 * Starts the client with experiments enabled and waits for a server-assigned experiment to finish.
 * Setup puts experiment.drl in the folder the config server serves, writes a properties file that
 * turns experiments on, and starts the reporter and DasuManager without waiting for them. The main
 * test polls the report server's received file until task 4711 is reported completed. It then
 * looks in the same file for the experiment's traceroute and ping. Two further tests check that a
 * signature that does not verify stops rule loading, and that the sandbox coordinator accepts
 * facts for an experiment with nothing waiting.
 */
package edu.melvatix.dasu.measurement.ame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.nio.file.Files;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.TestStandIns;
import edu.melvatix.dasu.asn.AutonomousSystemLookup;
import edu.melvatix.dasu.drools.ActiveMeasurementEngine;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.dynamic.drools.FactPingProbeResult;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.sandbox.applet.RmiAMCoordinatorImpl;
import edu.melvatix.dasu.util.NetUtils;
import stubs.ReportServer;

/**
 * A server-assigned experiment, as the client runs it with experiments on: fetched from the config
 * stand-in, run in the sandboxed JVM, its probes done here, and reported as completed.
 */
public class ExperimentTest {

    /**
     * Its reports file is where every check in this class looks.
     */
    private static ReportServer reports;

    @BeforeClass
    public static void startWithExperimentsOn() throws Exception {
        File dir = TestStandIns.freshHome();
        File files = Files.createTempDirectory("files").toFile();
        // The rule file is placed in the served folder before the config server starts, so the
        // server can hand it to the client.
        Files.copy(new File("stubs/data/files/experiment.drl").toPath(), new File(files, "experiment.drl").toPath());
        TestStandIns.config(TestStandIns.configData(), files);
        TestStandIns.web();
        TestStandIns.dns();
        reports = new ReportServer(InetAddress.getByName("127.0.0.2"), 443, new File("stubs/keys/reports.p12"),
                Files.createTempDirectory("received").toFile());
        reports.start();
        try (FileWriter w = new FileWriter(new File(dir, "dasu.properties.AS64496"))) {
            // runExperiments is the only property this file sets.
            w.write("{\"dasu.runExperiments\":true}");
        }
        AutonomousSystemLookup.getInstance().setAddress(InetAddress.getByName(NetUtils.getPublicIPAddress()));
        assertTrue(DasuConfiguration.getInstance().initializeProperties(NetUtils.getDomainName()));
        Main.active = true;
        Main.startDataReporter();
        // There is no wait here for the engine; the experiment test polls for up to four minutes
        // instead.
        new Thread(DasuManager.getInstance(), "DasuManager").start();
    }

    @AfterClass
    public static void quit() {
        Main.dasuUnload();
        Main.active = false;
    }

    /**
     * Reads the file once, without waiting. The match uses value.equals, so the value must have
     * the type json-simple produces, which is why whole numbers are passed as Long, as in 4711L.
     */
    private static boolean reported(String dataset, String key, Object value) throws Exception {
        if (reports.getReportsFile().exists()) {
            for (String line : Files.readAllLines(reports.getReportsFile().toPath())) {
                JSONObject entry = (JSONObject) JSONValue.parse(line);
                if (dataset.equals(entry.get("dataset")) && value.equals(((JSONObject) entry.get("report")).get(key))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void experimentRunsFromFetchToCompletedTask() throws Exception {
        // Checks once a second for up to 240000 ms.
        long end = System.currentTimeMillis() + 240000;
        while (!reported("CompletedTask", "taskId", 4711L) && System.currentTimeMillis() < end) {
            Thread.sleep(1000);
        }
        assertTrue("CompletedTask of task 4711", reported("CompletedTask", "taskId", 4711L));
        // its traceroute (the rules' own cron traceroute comes only on the scheduler's second pass, minutes later)
        assertTrue(reported("FactTraceResult", "dest", "127.0.0.1"));
        // and the ping of the timer job it asked for
        assertTrue(reported("FactPingProbeResult", "ip", "localhost"));
    }

    @Test
    public void experimentWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        File signature = File.createTempFile("experiment", ".signature");
        // The signature file holds 46 bytes that are not a signature of the rule file.
        Files.write(signature.toPath(), new byte[46]);
        // Loads the same rule file the config server serves, but paired with that signature.
        ActiveMeasurementEngine engine = new ActiveMeasurementEngine("stubs/data/files/experiment.drl",
                signature.getPath(), 7, null, "AME");
        try {
            engine.initialize();
            fail("the rules must be refused");
        } catch (Exception e) {
            // The failure reason must name the signature, and the engine must stay uninitialized.
            assertTrue(engine.getRulesLoadFailedReason(), engine.getRulesLoadFailedReason().contains("signature"));
        }
        assertFalse(engine.isInitialized());
    }

    @Test
    public void aFactForAnExperimentWithNothingWaitingIsKeptWithoutError() throws Exception {
        // The test passes if neither call throws.
        RmiAMCoordinatorImpl coordinator = new RmiAMCoordinatorImpl();
        // a late probe result, and a timer firing, for an experiment that holds no waiting task
        coordinator.addFact(new FactPingProbeResult("localhost", 0.1), SourceType.AME);
        coordinator.addFact(new FactFireAction("PING", "localhost"), SourceType.AME);
    }
}
