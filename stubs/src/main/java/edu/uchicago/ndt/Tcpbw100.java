/*
 * Stand-in for the NDT test client (not served by Maven Central). It runs a small throughput test
 * against the NDT stand-in server (stubs.NdtServer) on TCP port 3001, with a line protocol of its
 * own: "PING n" / "PONG n" for round-trip times, then "C2S" and "S2C", each answered with
 * "PORT p" for a data connection on which the client (C2S) or the server (S2C) sends as fast as
 * it can for a fixed time; after C2S the server answers "RATE <kbit/s>" as it measured it. The
 * result keys are field names of FactNdtProbeResult.
 */
package edu.uchicago.ndt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class Tcpbw100 {

	public static final int CONTROL_PORT = 3001;
	/** How long each direction sends, in ms. */
	public static final long TEST_MILLIS = 2000;
	private static final int PINGS = 5;

	private volatile boolean stopped = false;
	private volatile Socket control;
	private volatile Socket data;

	public Tcpbw100() {
	}

	/**
	 * Runs a test against the host. The map holds the server under "server" and, on failure, why
	 * under "errorMsg"; otherwise the rates in kbit/s ("c2sRate", "s2cRate") and "avgrtt" in ms.
	 */
	public HashMap<String, Object> dottcp(String host) throws IOException {
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("server", host);
		result.put("osName", System.getProperty("os.name"));
		result.put("osArch", System.getProperty("os.arch"));
		result.put("osVer", System.getProperty("os.version"));
		result.put("javaVer", System.getProperty("java.version"));
		result.put("time", System.currentTimeMillis());
		stopped = false;
		try (Socket c = new Socket()) {
			control = c;
			c.connect(new InetSocketAddress(host, CONTROL_PORT), 10000);
			c.setSoTimeout((int) (TEST_MILLIS * 5));
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
			PrintWriter out = new PrintWriter(c.getOutputStream(), true);

			double rttSum = 0;
			for (int i = 0; i < PINGS; i++) {
				long start = System.nanoTime();
				out.println("PING " + i);
				expect(in, "PONG " + i);
				rttSum += (System.nanoTime() - start) / 1e6;
			}
			result.put("avgrtt", rttSum / PINGS);

			out.println("C2S");
			try (Socket d = connectData(host, in)) {
				OutputStream os = d.getOutputStream();
				byte[] buffer = new byte[8192];
				long end = System.currentTimeMillis() + TEST_MILLIS;
				while (System.currentTimeMillis() < end && !stopped) {
					os.write(buffer);
				}
			}
			result.put("c2sRate", Double.parseDouble(expect(in, "RATE ").substring(5)));

			out.println("S2C");
			try (Socket d = connectData(host, in)) {
				InputStream is = d.getInputStream();
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long start = System.nanoTime();
				for (int n; (n = is.read(buffer)) != -1 && !stopped;) {
					bytes += n;
				}
				double ms = (System.nanoTime() - start) / 1e6;
				result.put("s2cRate", bytes * 8 / ms);
			}
			out.println("LOGOUT");
			if (stopped) {
				result.put("errorMsg", "test stopped");
			}
		} catch (IOException | RuntimeException e) {
			result.put("errorMsg", stopped ? "test stopped" : "NDT test with " + host + " failed: " + e);
			result.remove("avgrtt");
			result.remove("c2sRate");
			result.remove("s2cRate");
		} finally {
			control = null;
		}
		return result;
	}

	private Socket connectData(String host, BufferedReader in) throws IOException {
		int port = Integer.parseInt(expect(in, "PORT ").substring(5));
		Socket d = new Socket();
		data = d;
		d.connect(new InetSocketAddress(host, port), 10000);
		d.setSoTimeout((int) (TEST_MILLIS * 5));
		return d;
	}

	private static String expect(BufferedReader in, String prefix) throws IOException {
		String line = in.readLine();
		if (line == null || !line.startsWith(prefix)) {
			throw new IOException("unexpected answer from the server: " + line);
		}
		return line;
	}

	/** Aborts a running test, from any thread. */
	public void stop_test() {
		stopped = true;
		for (Socket s : new Socket[] { control, data }) {
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}
	}
}
