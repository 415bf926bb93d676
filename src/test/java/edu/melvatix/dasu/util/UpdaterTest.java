package edu.melvatix.dasu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.TestStandIns;
import edu.melvatix.dasu.security.JarVerifierTest;

/**
 * The updater against the config stand-in: the bundled jar when nothing newer is offered, a newer
 * signed jar when one is, and the working jar kept when an offered one is refused.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdaterTest {

    private static File dir;
    private static File offers;
    private static File files;

    @BeforeClass
    public static void standIns() throws Exception {
        dir = TestStandIns.freshHome();
        File data = TestStandIns.configData();
        offers = new File(data, "data/dasu/dyn_version");
        offers.mkdirs();
        files = Files.createTempDirectory("files").toFile();
        // The signed 6.0 jar comes from the build's stubs output.
        Files.copy(new File("target/stubs/DasuUiRulesModules_6.0.jar").toPath(),
                new File(files, "DasuUiRulesModules_6.0.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        TestStandIns.config(data, files);
        TestStandIns.web();
    }

    private static void offer(String version) throws Exception {
        // Each offer overwrites the last, so only one version is offered at a time.
        try (FileWriter w = new FileWriter(new File(offers, "beta.php.json"))) {
            w.write("{\"dasu.inference.jar\": \"https://config.research.example/files/DasuUiRulesModules_" + version
                    + ".jar\", \"dasu.inference.version\": " + version + "}");
        }
    }

    private static UpdaterV2 update() throws Exception {
        UpdaterV2 updater = new UpdaterV2();
        updater.start();
        updater.join(60000);
        // Even when an offer is refused, the updater must end ready with a working jar.
        assertTrue(updater.isReady());
        return updater;
    }

    @Test
    public void firstStartUsesTheBundledJar() throws Exception {
        // nothing newer offered: the bundled 5.0 is extracted, verified and used
        UpdaterV2 updater = update();
        // With no offer, the bundled 5.0 jar is extracted to the home folder and also recorded as
        // the configuration's inference version.
        assertEquals(5.0f, updater.getVersion(), 0f);
        assertTrue(new File(dir, "DasuUiRulesModules_5.0.jar").isFile());
        assertEquals(5.0f, DasuConfiguration.getInstance().getInferenceVersion(), 0f);
        assertTrue(updater.getUiData().containsKey("index_standalone.html"));
    }

    @Test
    public void laterStartsTakeTheOfferedJarUnlessItIsRefused() throws Exception {
        // 6.0 offered: downloaded, verified (its rules build in the verifier JVM) and used
        offer("6.0");
        UpdaterV2 updater = update();
        assertEquals(6.0f, updater.getVersion(), 0f);
        assertEquals(6.0f, DasuConfiguration.getInstance().getInferenceVersion(), 0f);

        // an unsigned 7.0 and a signed 8.0 whose VERSION says 5.0 are refused and deleted
        JarVerifierTest.jar(new File(files, "DasuUiRulesModules_7.0.jar"), "7.0");
        offer("7.0");
        assertEquals(6.0f, update().getVersion(), 0f);
        assertFalse(new File(dir, "DasuUiRulesModules_7.0.jar").exists());

        File eight = new File(files, "DasuUiRulesModules_8.0.jar");
        JarVerifierTest.jar(eight, "5.0");
        JarVerifierTest.sign(eight, new File("stubs/keys/signing.p12"), "dasu-signing");
        offer("8.0");
        assertEquals(6.0f, update().getVersion(), 0f);
        assertFalse(new File(dir, "DasuUiRulesModules_8.0.jar").exists());
        assertTrue(new File(dir, "DasuUiRulesModules_6.0.jar").exists());
    }
}
