package edu.melvatix.dasu.util;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.host.Host;
import edu.melvatix.dasu.util.logging.Logging;

/**
 * Pings hosts with the operating system's ping command, in the background: at most
 * DasuConfiguration.getMaxPings() at once, the others waiting their turn. activePings counts the
 * pings asked for and not yet answered.
 */
public class PingManager {

	private static final int TIMEOUT_SECONDS = 5;
	private static final Pattern RTT = Pattern.compile("time[=<]\\s*([0-9]+(?:[.,][0-9]+)?)\\s*ms");

	private static PingManager instance;

	public volatile int activePings = 0;

	private final ExecutorService pingers;

	private PingManager(int maxPings) {
		final AtomicInteger n = new AtomicInteger();
		pingers = Executors.newFixedThreadPool(maxPings, r -> {
			Thread t = new Thread(r, "DasuPing-" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}

	public static synchronized void activate() {
		if (instance == null) {
			instance = new PingManager(DasuConfiguration.getInstance().getMaxPings());
		}
	}

	public static synchronized PingManager getInstance() {
		activate();
		return instance;
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.pingers.shutdownNow();
			instance = null;
		}
	}

	/**
	 * Pings the host once; the callback gets the round-trip time in ms, or -1 when no reply came.
	 */
	public void doPing(final String host, final Util.PingResponse callback) {
		synchronized (this) {
			activePings++;
		}
		pingers.execute(() -> {
			double rtt = -1;
			try {
				rtt = ping(host);
			} finally {
				synchronized (PingManager.this) {
					activePings--;
				}
				callback.response(rtt);
			}
		});
	}

	private static double ping(String host) {
		String[] cmd;
		switch (Host.getInstance().getPlatform()) {
		case WINDOWS:
			cmd = new String[] { "ping", "-n", "1", "-w", String.valueOf(TIMEOUT_SECONDS * 1000), host };
			break;
		case OSX:
		case BSD:
			cmd = new String[] { "ping", "-c", "1", "-t", String.valueOf(TIMEOUT_SECONDS), host };
			break;
		default:
			cmd = new String[] { "ping", "-c", "1", "-W", String.valueOf(TIMEOUT_SECONDS), host };
		}
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String output = new String(p.getInputStream().readAllBytes());
			if (!p.waitFor(TIMEOUT_SECONDS + 5, TimeUnit.SECONDS)) {
				p.destroyForcibly();
			}
			return parseRtt(output);
		} catch (IOException | InterruptedException e) {
			Logging.error("PING: %s", e.toString());
			return -1;
		}
	}

	/**
	 * The round-trip time in the output of ping ("time=0.05 ms", "time<1ms"), or -1
	 * when it shows no reply.
	 */
	static double parseRtt(String output) {
		Matcher m = RTT.matcher(output);
		return m.find() ? Double.parseDouble(m.group(1).replace(',', '.')) : -1;
	}
}
