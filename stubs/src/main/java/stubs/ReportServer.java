/*
 * Stand-in for the report server (reports.example, TLS). Not the real server: it accepts the
 * "POST /<project>/<dataset> HTTP/1.0" requests that ReportManager sends, answers with one line of
 * JSON, and appends every report it accepted to <store>/reports.jsonl, one JSON object a line
 * ({"project":..,"dataset":..,"report":{..}}). A body that is not a JSON object gets an "error".
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ReportServer extends Thread {

    private final ServerSocket server;
    private final File store;

    public ReportServer(InetAddress address, int port, File keyStore, File store) throws Exception {
        this.server = tlsContext(keyStore).getServerSocketFactory().createServerSocket(port, 50, address);
        this.store = store;
        store.mkdirs();
        setName("report-stand-in");
        setDaemon(true);
    }

    /** A TLS context serving the key in a PKCS12 store of the stand-ins (password "standin"). */
    static SSLContext tlsContext(File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public File getReportsFile() {
        return new File(store, "reports.jsonl");
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                handle(socket);
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("report stand-in: " + e);
                }
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String[] request = String.valueOf(in.readLine()).split(" ");
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            // headers are not needed: the body is the one line after them
        }
        String body = in.readLine();
        String[] path = request.length > 1 ? request[1].split("/") : new String[0];
        Object report = body == null ? null : JSONValue.parse(body);
        JSONObject reply = new JSONObject();
        if (!"POST".equals(request[0]) || path.length != 3 || !(report instanceof JSONObject)) {
            reply.put("error", "cannot parse the report");
        } else {
            JSONObject entry = new JSONObject();
            entry.put("project", path[1]);
            entry.put("dataset", path[2]);
            entry.put("report", report);
            synchronized (this) {
                try (FileWriter out = new FileWriter(getReportsFile(), StandardCharsets.UTF_8, true)) {
                    out.write(entry.toJSONString() + "\n");
                }
            }
            reply.put("success", Boolean.TRUE);
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/json\r\n\r\n" + reply.toJSONString() + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
