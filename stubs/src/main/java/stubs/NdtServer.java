/*
 * Stand-in for an NDT server (ndt.iupui.donar.measurement-lab.org and the servers of ndt.php):
 * the server side of the test protocol of the Tcpbw100 stand-in, on TCP port 3001. It measures
 * the client-to-server rate itself and sends as fast as it can for the server-to-client test.
 * Each test it served is counted (getTests) and logged.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import edu.uchicago.ndt.Tcpbw100;

public class NdtServer extends Thread {

	private final ServerSocket server;
	private final AtomicInteger tests = new AtomicInteger();

	public NdtServer(InetAddress address, int port) throws IOException {
		server = new ServerSocket(port, 50, address);
		setName("ndt-stand-in");
		setDaemon(true);
	}

	/** How many tests ran to their end. */
	public int getTests() {
		return tests.get();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket client = server.accept();
				new Thread(() -> serve(client), "ndt-stand-in-client").start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket client) {
		try (Socket c = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
			PrintWriter out = new PrintWriter(c.getOutputStream(), true);
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("PING ")) {
					out.println("PONG " + line.substring(5));
				} else if (line.equals("C2S")) {
					try (ServerSocket ds = new ServerSocket(0, 1, c.getLocalAddress())) {
						out.println("PORT " + ds.getLocalPort());
						try (Socket d = ds.accept()) {
							InputStream is = d.getInputStream();
							byte[] buffer = new byte[8192];
							long bytes = 0;
							long start = System.nanoTime();
							for (int n; (n = is.read(buffer)) != -1;) {
								bytes += n;
							}
							out.println("RATE " + bytes * 8 / ((System.nanoTime() - start) / 1e6));
						}
					}
				} else if (line.equals("S2C")) {
					try (ServerSocket ds = new ServerSocket(0, 1, c.getLocalAddress())) {
						out.println("PORT " + ds.getLocalPort());
						try (Socket d = ds.accept()) {
							OutputStream os = d.getOutputStream();
							byte[] buffer = new byte[8192];
							long end = System.currentTimeMillis() + Tcpbw100.TEST_MILLIS;
							while (System.currentTimeMillis() < end) {
								os.write(buffer);
							}
						}
					}
				} else if (line.equals("LOGOUT")) {
					System.out.println("ndt stand-in: test with " + c.getInetAddress() + " done");
					tests.incrementAndGet();
					return;
				}
			}
		} catch (IOException e) {
			System.err.println("ndt stand-in: " + e);
		}
	}
}
