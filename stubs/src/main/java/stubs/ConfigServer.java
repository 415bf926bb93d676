/*
 * Stand-in for the configuration server (config.research.example, HTTPS). Not the real server:
 * it answers each path with the JSON file of the same path under its data folder plus ".json"
 * (/data/dasu/dynamic/UpdateConfig.php -> <data>/data/dasu/dynamic/UpdateConfig.php.json), read
 * anew on each request so that a run can change it; a path without a file gets {}. Under /files/
 * it serves the files of its files folder (UI/rules jars, experiment rules); for X.signature that
 * the folder lacks, it signs X (SHA1withDSA, the form DigitalSignatureManager verifies) with the
 * stand-in signing key.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ConfigServer {

	private final HttpsServer server;
	private final File data;
	private final File files;
	private final File signingKeyStore;

	public ConfigServer(InetAddress address, int port, File keyStore, File data, File files, File signingKeyStore)
			throws Exception {
		this.data = data;
		this.files = files;
		this.signingKeyStore = signingKeyStore;
		server = HttpsServer.create(new InetSocketAddress(address, port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ReportServer.tlsContext(keyStore)));
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	private byte[] sign(byte[] content) throws IOException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(signingKeyStore)) {
				ks.load(in, "standin".toCharArray());
			}
			Signature signature = Signature.getInstance("SHA1withDSA");
			signature.initSign((PrivateKey) ks.getKey("dasu-signing", "standin".toCharArray()));
			signature.update(content);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file;
		String type = "application/json";
		if (path.startsWith("/files/")) {
			file = new File(files, path.substring("/files/".length()));
			type = "application/octet-stream";
		} else {
			file = new File(data, path + ".json");
		}
		byte[] body;
		int status = 200;
		File signed = new File(file.getPath().replaceAll("\\.signature$", ""));
		if (path.contains("..") || !file.isFile() && !(file.getName().endsWith(".signature") && signed.isFile())) {
			body = "{}".getBytes();
			status = path.startsWith("/files/") ? 404 : 200;
		} else if (!file.isFile()) {
			body = sign(Files.readAllBytes(signed.toPath()));
		} else {
			body = Files.readAllBytes(file.toPath());
		}
		System.out.println("config stand-in: " + exchange.getRequestURI() + " -> " + status);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
