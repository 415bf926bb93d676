package edu.melvatix.dasu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.melvatix.dasu.asn.AutonomousSystemLookup;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.util.NetUtils;

/**
 * The client's start as Main runs it, against the stand-ins: its configuration (public address,
 * AS, saved file), the remote configuration, and the background parts DasuManager starts and
 * Main.dasuUnload stops.
 */
public class StartTest {

    private static final String SAVED_UUID = "1b4e28ba-2fa1-11d2-883f-0016d3cca427";

    private static File dir;
    private static File configFile;

    @BeforeClass
    public static void startAsMainDoes() throws Exception {
        dir = TestStandIns.freshHome();
        TestStandIns.config(TestStandIns.configData(), Files.createTempDirectory("files").toFile());
        TestStandIns.web();
        TestStandIns.dns();
        // the file an earlier run saved for this AS
        configFile = new File(dir, "dasu.properties.AS64496");
        try (FileWriter w = new FileWriter(configFile)) {
            w.write("{\"dasu.uuid\":\"" + SAVED_UUID + "\",\"dasu.sampleInterval\":7,\"dasu.runExperiments\":false}");
        }
        // Main.initializeConfig
        AutonomousSystemLookup.getInstance().setAddress(InetAddress.getByName(NetUtils.getPublicIPAddress()));
        assertTrue(DasuConfiguration.getInstance().initializeProperties(NetUtils.getDomainName()));
    }

    @AfterClass
    public static void tearDown() {
        // Clears the flag that quitStopsWhatTheManagerStarted sets to true.
        Main.active = false;
    }

    /**
     * Parses the file anew on each call, so assertions see what is on disk at that moment.
     */
    private static JSONObject savedConfiguration() throws Exception {
        try (FileReader r = new FileReader(configFile)) {
            return (JSONObject) JSONValue.parse(r);
        }
    }

    @Test
    public void configurationIsReadFromItsFileAndKeepsTheSavedUuid() throws Exception {
        assertEquals("64496", AutonomousSystemLookup.getInstance().getASNInfo().getAS());
        assertEquals("ZZ", AutonomousSystemLookup.getInstance().getASNInfo().getCountry());
        DasuConfiguration config = DasuConfiguration.getInstance();
        assertEquals(SAVED_UUID, config.getUUID());
        assertEquals(7, config.getSampleInterval());
        assertFalse(config.isRunExperiments());
        assertEquals(5.0f, config.getPluginVersion(), 0f);
        assertEquals(SAVED_UUID, savedConfiguration().get("dasu.uuid"));
        // json-simple parses JSON integers as Long, hence 7L rather than 7.
        assertEquals(7L, savedConfiguration().get("dasu.sampleInterval"));
    }

    @Test
    public void remoteConfigurationIsAppliedAndWritten() throws Exception {
        // A one-second check frequency lets the timer fetch the remote configuration well within
        // the 15 s poll below. The timer method is reached by reflection because it is not public.
        DasuConfiguration.getInstance().setUpdateCheckFreqSec(1);
        Method timer = Main.class.getDeclaredMethod("startUpdateConfigTimer");
        timer.setAccessible(true);
        timer.invoke(null);
        long end = System.currentTimeMillis() + 15000;
        while (DasuConfiguration.getInstance().getMaxPings() != 8 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("served by the config stand-in", 8, DasuConfiguration.getInstance().getMaxPings());
        // The remote value must be written to the saved file, and the rewrite must keep the saved
        // UUID.
        assertEquals(8L, savedConfiguration().get("dasu.maxPings"));
        assertEquals(SAVED_UUID, savedConfiguration().get("dasu.uuid"));

        DasuManager.ConfigService service = DasuManager.getInstance().getConfigService();
        // A missing path must give null from GETData and false from GETFile, with no file left
        // behind.
        assertNull("a path the server does not have", service.GETData("/files/none.json"));
        assertFalse(service.GETFile("https://config.research.example/files/none.jar",
                new File(dir, "none.jar").getPath()));
        assertFalse(new File(dir, "none.jar").exists());
    }

    @Test
    public void quitStopsWhatTheManagerStarted() throws Exception {
        Main.active = true;
        Thread manager = new Thread(DasuManager.getInstance(), "DasuManager");
        manager.start();
        long end = System.currentTimeMillis() + 60000;
        // Waits up to 60 s, since the manager starts the rule engine and coordinator in the
        // background.
        while (!(DasuManager.engine != null && DasuManager.engine.isActive() && AMCoordinatorV2.isActive())
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue("the rule engine runs", DasuManager.engine.isActive());
        assertTrue("the resource profiler runs", DasuManager.getResourceProfiler().isActive());

        // The joins are bounded, so a component that fails to stop fails the assertions instead of
        // hanging the test. Unloading must also save dasu.persistent and leave the saved UUID in
        // place.
        Main.dasuUnload();
        manager.join(40000);
        DasuManager.engine.join(10000);
        assertFalse(manager.isAlive());
        assertFalse(DasuManager.engine.isAlive());
        assertFalse(AMCoordinatorV2.isActive());
        assertFalse(DasuManager.getResourceProfiler().isActive());
        assertTrue(new File(dir, "dasu.persistent").isFile());
        assertEquals(SAVED_UUID, savedConfiguration().get("dasu.uuid"));
    }
}
