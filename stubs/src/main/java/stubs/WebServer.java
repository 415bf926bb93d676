/*
 * Stand-in for the plain HTTP servers the client contacts on port 80: checkip.amazonaws.com
 * (answers the caller's address, as the public address), www.google.com (the client only
 * connects), download files for HTTP probes (/bytes/<n>.bin answers n bytes) and the pages of the
 * video and browser probes, served from its www folder by host name (<www>/<host>/<path>).
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;

public class WebServer {

	private final com.sun.net.httpserver.HttpServer server;
	private final File www;

	public WebServer(InetAddress address, int port, File www) throws IOException {
		this.www = www;
		server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(address, port), 50);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
		String path = exchange.getRequestURI().getPath();
		try (OutputStream out = exchange.getResponseBody()) {
			if (host.equals("checkip.amazonaws.com")) {
				byte[] body = (exchange.getRemoteAddress().getAddress().getHostAddress() + "\n").getBytes();
				exchange.sendResponseHeaders(200, body.length);
				out.write(body);
			} else if (path.matches("/bytes/\\d+(\\.bin)?")) {
				long n = Long.parseLong(path.substring("/bytes/".length()).replace(".bin", ""));
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, n);
				byte[] block = new byte[8192];
				for (long sent = 0; sent < n; sent += block.length) {
					out.write(block, 0, (int) Math.min(block.length, n - sent));
				}
			} else {
				File file = new File(new File(www, host), path.endsWith("/") ? path + "index.html" : path);
				if (path.contains("..") || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					String name = file.getName();
					exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html"
							: name.endsWith(".js") ? "application/javascript" : "application/octet-stream");
					exchange.sendResponseHeaders(200, file.length());
					Files.copy(file.toPath(), out);
				}
			}
		}
	}
}
