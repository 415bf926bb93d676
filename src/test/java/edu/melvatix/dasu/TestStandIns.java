package edu.melvatix.dasu;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import stubs.ConfigServer;
import stubs.DnsServer;
import stubs.WebServer;

/**
 * The stand-ins from stubs/ on the addresses the test hosts file gives the servers' names, and a
 * fresh client folder (user.home) for a test class.
 */
public class TestStandIns {

    public static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

    /** A new user.home; the client's folder is <home>/.local/share/dasu. */
    public static File freshHome() throws IOException {
        File home = Files.createTempDirectory("dasu-home").toFile();
        System.setProperty("user.home", home.getPath());
        File dir = new File(home, ".local/share/dasu");
        dir.mkdirs();
        return dir;
    }

    /** A copy of stubs/data/config, the answers of the config stand-in, that a test may change. */
    public static File configData() throws IOException {
        Path data = Files.createTempDirectory("config");
        Path from = new File("stubs/data/config").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, data.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return data.toFile();
    }

    /** The config stand-in on port 443, answering from data and serving the files of files. */
    public static ConfigServer config(File data, File files) throws Exception {
        ConfigServer server = new ConfigServer(LOCAL, 443, new File("stubs/keys/config.p12"), data, files,
                new File("stubs/keys/signing.p12"));
        server.start();
        return server;
    }

    public static WebServer web() throws IOException {
        WebServer server = new WebServer(LOCAL, 80, new File("stubs/www"));
        server.start();
        return server;
    }

    public static DnsServer dns() throws IOException {
        DnsServer server = new DnsServer(LOCAL, 53, new File("stubs/data/dns.txt"));
        server.start();
        return server;
    }
}
