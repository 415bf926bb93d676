/*
 * Starts every stand-in for the outside servers in one process, on the addresses and ports that
 * the client reaches through its hosts file: the report server (reports.example, 127.0.0.2:443,
 * TLS), the config server (config.research.example, 127.0.0.1:443, HTTPS), the web server
 * (127.0.0.1:80), the DNS server (127.0.0.1:53, UDP) and the NDT server (127.0.0.1:3001).
 * Arguments: the stubs folder, the run folder (received reports go to <run>/received).
 */
package stubs;

import java.io.File;
import java.net.InetAddress;

import edu.uchicago.ndt.Tcpbw100;

public class StandIns {

	public static void main(String[] args) throws Exception {
		File stubs = new File(args[0]);
		File run = new File(args[1]);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		File keys = new File(stubs, "keys");
		new ReportServer(InetAddress.getByName("127.0.0.2"), 443, new File(keys, "reports.p12"), new File(run, "received")).start();
		new ConfigServer(local, 443, new File(keys, "config.p12"), new File(run, "config"), new File(run, "files"),
				new File(keys, "signing.p12")).start();
		new WebServer(local, 80, new File(stubs, "www")).start();
		new DnsServer(local, 53, new File(stubs, "data/dns.txt")).start();
		new NdtServer(local, Tcpbw100.CONTROL_PORT).start();
		System.out.println("stand-ins running");
		Thread.currentThread().join();
	}
}
