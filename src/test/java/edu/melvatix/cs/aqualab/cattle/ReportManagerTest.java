/*
 * Tests ReportManager delivery against a local ReportServer bound to 127.0.0.2. A sent report is
 * written by the server and removed from the on-disk queue. A rejected report is dropped, and an
 * unreachable server leaves the report queued until it comes up. The disk limit evicts the oldest
 * file, and malformed HTTP replies make sendSync report failure. ReportManager is reached through
 * static calls, so tearDown shuts it down, restores a 10 MiB disk limit and closes the server,
 * keeping one test's state out of the next.
 */
package edu.melvatix.cs.aqualab.cattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Test;

import stubs.ReportServer;

/**
 * The report library as Main.startDataReporter sets it up, delivering to the report stand-in
 * (reports.example reaches it through the test hosts file).
 */
public class ReportManagerTest {

    /** A report body that no server can parse. */
    static class Garbled extends JSONObject {
        private static final long serialVersionUID = 1L;

        @Override
        public String toJSONString() {
            // Returning text that is not valid JSON makes the report body unparsable, so the
            // server rejects it.
            return "{not json";
        }
    }

    private ReportServer server;

    /**
     * Creates a fresh temporary queue directory and initialises ReportManager to store reports
     * there and deliver them to reports.example on the given port. The 100 ms loop delay keeps
     * attempts frequent, so the waits below finish within seconds.
     */
    private File start(int port, String name) throws Exception {
        File queue = Files.createTempDirectory(name).toFile();
        ReportManager.init("reports.example", port, true, "dasustandalone", queue.getPath(), false);
        ReportManager.setThreadLoopDelay(100L);
        return queue;
    }

    /**
     * Port 0 lets the server pick any free port, which getPort then reports for start.
     */
    private ReportServer serve(int port) throws Exception {
        server = new ReportServer(InetAddress.getByName("127.0.0.2"), port, new File("stubs/keys/reports.p12"),
                Files.createTempDirectory("received").toFile());
        server.start();
        return server;
    }

    /**
     * Closing the socket before returning frees the port, so a manager can be aimed at a port
     * where nothing listens yet.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Counts only files named report-..., the queued reports, and ignores anything else in the
     * directory.
     */
    private static int queued(File queue) {
        return queue.list((d, n) -> n.startsWith("report-")).length;
    }

    /**
     * Polls every 50 ms until the condition holds or ms elapse, then checks once more, so a
     * condition met right at the deadline still passes.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @After
    public void tearDown() throws Exception {
        ReportManager.shutdown();
        ReportManager.setDiskUsageLimit(10L * 1024 * 1024);
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void reportIsDeliveredAndLeavesTheQueue() throws Exception {
        serve(0);
        File queue = start(server.getPort(), "queue");
        Report report = new Report("ipChange");
        report.getJSONObject().put("newIp", "127.0.0.1");
        ReportManager.getInstance().send(report);

        // Both conditions are needed: the reports file shows delivery, and an empty queue shows
        // the file was removed after it.
        assertTrue(waitFor(() -> server.getReportsFile().exists() && queued(queue) == 0, 10000));
        List<String> lines = Files.readAllLines(server.getReportsFile().toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("\"dataset\":\"ipChange\""));
        assertTrue(lines.get(0), lines.get(0).contains("\"newIp\":\"127.0.0.1\""));
        assertTrue(lines.get(0), lines.get(0).contains("\"+client\""));
    }

    @Test
    public void deliveryRules() throws Exception {
        // a report the server rejects is dropped without being stored
        serve(0);
        File queue = start(server.getPort(), "rejected");
        Report rejected = new Report("ipChange");
        rejected.setJSONObject(new Garbled());
        ReportManager.getInstance().send(rejected);
        assertTrue(waitFor(() -> queued(queue) == 0, 10000));
        assertFalse(server.getReportsFile().exists());
        ReportManager.shutdown();
        server.close();

        // while the server is down the report stays queued and is retried until it arrives
        int port = freePort();
        File retried = start(port, "retried");
        ReportManager.getInstance().send(new Report("dasuUpdated"));
        // One second spans several 100 ms loop passes, all failing, yet the report must still be
        // queued afterwards.
        Thread.sleep(1000);
        assertEquals(1, queued(retried));
        serve(port);
        // Serving on the same port lets a later retry reach the server; the queue emptying shows
        // the retry happened.
        assertTrue(waitFor(() -> queued(retried) == 0, 15000));
        assertTrue(server.getReportsFile().exists());
        ReportManager.shutdown();

        // past the disk limit the oldest reports are removed
        File full = start(freePort(), "full");
        Report oldest = new Report("configEvent");
        // A createdAt of 1 makes this report older than the nine that follow, which do not set
        // one.
        oldest.createdAt = 1L;
        oldest.last_attempt = Long.MAX_VALUE / 2;
        Filesystem.writeReport(oldest);
        for (int i = 0; i < 9; i++) {
            Report r = new Report("configEvent");
            r.last_attempt = Long.MAX_VALUE / 2;
            Filesystem.writeReport(r);
        }
        // With a 100-byte limit readReports has to drop reports; ten files go in and nine must
        // remain, so exactly one is removed, and it must be the oldest.
        ReportManager.setDiskUsageLimit(100L);
        Filesystem.readReports();
        assertEquals(9, queued(full));
        assertFalse(new File(full, Filesystem.mkFilename(oldest)).exists());
    }

    @Test
    public void aBrokenReplyFailsTheSendInsteadOfThrowing() throws Exception {
        // cut off after the status line, after the headers, and without a status code
        for (String reply : new String[] {"HTTP/1.0 200 OK\r\n", "HTTP/1.0 200 OK\r\n\r\n", "garbled\r\n"}) {
            try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"))) {
                new Thread(() -> {
                    try (Socket s = plain.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // Reads request headers up to the blank line, then one more line for the
                        // body, before writing the truncated reply.
                        while (!in.readLine().isEmpty()) {}
                        in.readLine();
                        s.getOutputStream().write(reply.getBytes());
                    } catch (Exception e) {
                    }
                }).start();
                ReportManager.init("reports.example", plain.getLocalPort(), false, "dasustandalone",
                        Files.createTempDirectory("broken").toFile().getPath(), false);
                // For each of the three replies, sendSync must return a result whose success is
                // false rather than throw.
                assertFalse(reply, ReportManager.getInstance().sendSync(new Report("ipChange")).success);
            }
        }
    }
}
