/*
 * Builds jars, signs them with the JDK's keytool and jarsigner, and checks JarVerifier against the
 * client's key store. The bundled UI and rules jar must verify. A jar signed with a freshly made
 * key, and a copy of the bundled jar with one entry changed, must both be refused with a message.
 * jar and sign are public static helpers, and refused wraps verify and fails the test if it
 * returns normally.
 */
package edu.melvatix.dasu.security;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import edu.melvatix.dasu.DasuConfiguration;

/** JarVerifier refuses every jar that is not wholly signed by a trusted certificate. */
public class JarVerifierTest {

    /** Writes an unsigned UI/rules jar holding VERSION and a rule file. */
    public static void jar(File file, String version) throws Exception {
        // VERSION holds the version and a newline, and rules/base.drl holds a one-line rule
        // package. Closing the stream finishes the jar.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new JarEntry("VERSION"));
            out.write((version + "\n").getBytes());
            out.putNextEntry(new JarEntry("rules/base.drl"));
            out.write("package test\n".getBytes());
        }
    }

    /** Signs the jar with jarsigner and the key of a PKCS12 store (password "standin"). */
    public static void sign(File jar, File keyStore, String alias) throws Exception {
        // jarsigner runs from the running JDK's bin folder with a PKCS12 store, SHA-256 digests
        // and a DSA signature. inheritIO sends its output to the test log, and the test fails
        // unless it exits with 0.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/jarsigner").getPath(),
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "standin",
                "-sigalg", "SHA256withDSA", "-digestalg", "SHA-256", jar.getPath(), alias).inheritIO().start();
        assertTrue(p.waitFor() == 0);
    }

    private static void refused(File jar) {
        try {
            // verify must throw, and its message must be non-null so the reason shows in the
            // failure.
            JarVerifier.verify(jar.getPath(), DasuConfiguration.getInstance().getKeyStore());
            fail(jar + " must be refused");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage() != null);
        }
    }

    @Test
    public void refusesJarsNotWhollySignedByATrustedCertificate() throws Exception {
        File dir = Files.createTempDirectory("jars").toFile();
        // The bundled jar is verified first; any exception here fails the test.
        JarVerifier.verify("target/classes/DasuUiRulesModules_5.0.jar", DasuConfiguration.getInstance().getKeyStore());

        File unknown = new File(dir, "unknown.jar");
        jar(unknown, "5.0");
        File otherKey = new File(dir, "other.p12");
        // keytool makes a new 1024-bit DSA key pair in its own PKCS12 store. Its certificate is
        // not in the client's key store, so a jar signed with it is refused.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "other", "-keyalg", "DSA", "-keysize", "1024", "-dname", "CN=other",
                "-keystore", otherKey.getPath(), "-storetype", "PKCS12", "-storepass", "standin").inheritIO().start();
        assertTrue(p.waitFor() == 0);
        sign(unknown, otherKey, "other");
        refused(unknown);

        // the signed default jar with its rule file changed after signing
        File altered = new File(dir, "altered.jar");
        // Copies every entry, including the signature files, and changes only rules/base.drl. The
        // signature stays in the jar but no longer matches that entry's contents.
        try (JarFile in = new JarFile("target/classes/DasuUiRulesModules_5.0.jar");
                JarOutputStream out = new JarOutputStream(new FileOutputStream(altered))) {
            for (JarEntry e : Collections.list(in.entries())) {
                out.putNextEntry(new JarEntry(e.getName()));
                try (InputStream is = in.getInputStream(e)) {
                    byte[] bytes = is.readAllBytes();
                    if (e.getName().equals("rules/base.drl")) {
                        // Appends a comment line to the rule file's text.
                        bytes = (new String(bytes) + "\n// changed\n").getBytes();
                    }
                    out.write(bytes);
                }
            }
        }
        refused(altered);
    }
}
