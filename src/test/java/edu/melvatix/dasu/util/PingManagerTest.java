/*
 * Checks that PingManager reads the round-trip time from Linux and Windows ping output, with -1
 * where there is none, and that a burst of more pings than the configured maximum is answered in
 * full without more ping threads than that maximum.
 */
package edu.melvatix.dasu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import edu.melvatix.dasu.DasuConfiguration;

/** How PingManager reads the ping command and how many pings it runs at once. */
public class PingManagerTest {

    @Test
    public void readsTheRoundTripTimeOfEachPlatformsOutput() {
        // Linux output gives fractional milliseconds; Windows gives whole ones.
        assertEquals(0.045, PingManager.parseRtt("PING localhost (127.0.0.1) 56(84) bytes of data.\n"
                + "64 bytes from localhost (127.0.0.1): icmp_seq=1 ttl=64 time=0.045 ms\n"), 1e-9);
        assertEquals(12.0, PingManager.parseRtt("Reply from 10.1.1.1: bytes=32 time=12ms TTL=64"), 1e-9);
        // Windows' "time<1ms" is read as 1 ms.
        assertEquals(1.0, PingManager.parseRtt("Reply from 127.0.0.1: bytes=32 time<1ms TTL=128"), 1e-9);
        assertEquals(-1, PingManager.parseRtt("1 packets transmitted, 0 received, 100% packet loss"), 1e-9);
        assertEquals(-1, PingManager.parseRtt("ping: no-such-host.invalid: Name or service not known"), 1e-9);
    }

    @Test
    public void runsAtMostMaxPingsAtOnceAndAnswersEveryOne() throws Exception {
        // Six more pings than the maximum force some to wait for a free slot.
        int pings = DasuConfiguration.getInstance().getMaxPings() + 6;
        final List<Double> rtts = Collections.synchronizedList(new ArrayList<Double>());
        final CountDownLatch done = new CountDownLatch(pings);
        PingManager.activate();
        for (int i = 0; i < pings; i++) {
            PingManager.getInstance().doPing("localhost", rtt -> {
                rtts.add(rtt);
                done.countDown();
            });
        }
        // Right after queuing, some pings must still be running.
        assertTrue(PingManager.getInstance().activePings > 0);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertEquals(0, PingManager.getInstance().activePings);
        for (double rtt : rtts) {
            assertTrue(rtt >= 0);
        }
        // Threads are counted by a name containing "ping", so other threads with such names would
        // count too.
        long pingThreads = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().toLowerCase().contains("ping")).count();
        assertTrue(pingThreads + " threads", pingThreads <= DasuConfiguration.getInstance().getMaxPings());
        PingManager.stop();
    }
}
