/*
 * Starts the client as Main does (configuration from a fresh home with experiments off, the
 * manager thread, then the UI server) and checks over HTTP on localhost that the page served is
 * the copy inside the jar of the updater's current version and that the AJAX functions read and
 * write the client's values. Class setup waits up to 60 s in all, first for the engine and the
 * measurement coordinator to report active, then for the page to answer. The ajax helper builds
 * the query, checks the JSON content type and parses the body, and teardown unloads the client.
 */
package edu.melvatix.dasu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.jar.JarFile;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.melvatix.dasu.DasuData;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.TestStandIns;
import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;

/**
 * The dashboard server as the client starts it: after the updater, serving the active jar's UI and
 * answering the page's AJAX functions with the values the client holds.
 */
public class DasuUIServerTest {

    /**
     * The port comes from DasuUIServer itself, so the tests reach whatever port the server is set
     * to listen on.
     */
    private static final String BASE = "http://localhost:" + DasuUIServer.getServerPort() + "/";

    @BeforeClass
    public static void start() throws Exception {
        File dir = TestStandIns.freshHome();
        // Turning experiments off keeps the manager from running experiments during the tests.
        try (FileWriter w = new FileWriter(new File(dir, "dasu.properties.AS0"))) {
            w.write("{\"dasu.runExperiments\":false}");
        }
        assertTrue(DasuConfiguration.getInstance().initializeProperties("default"));
        // as Main: the client's background parts, then the UI server
        Main.active = true;
        new Thread(DasuManager.getInstance(), "DasuManager").start();
        DasuUIServer.getInstance().initialize();
        // One deadline covers both waits, so time spent on the first shortens the second.
        long end = System.currentTimeMillis() + 60000;
        while (!(DasuManager.engine != null && DasuManager.engine.isActive() && AMCoordinatorV2.isActive())
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        // The server can lag behind the engine; a refused connection throws IOException and the
        // loop retries every 200 ms until the deadline.
        while (System.currentTimeMillis() < end) {
            try {
                get("index_standalone.html");
                return;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void quit() {
        Main.dasuUnload();
        Main.active = false;
    }

    private static HttpURLConnection get(String path) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Asking for the status code sends the request now, so a server that is not listening
        // fails here with an IOException.
        con.getResponseCode();
        return con;
    }

    private static JSONObject ajax(String func, String... params) throws IOException {
        StringBuilder query = new StringBuilder("ajax/?func=" + func);
        // Params come as name, value pairs; only values are URL-encoded, and an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection con = get(query.toString());
        // Lower-casing and dropping spaces lets "application/json; charset=UTF-8" match.
        assertEquals("application/json;charset=utf-8", con.getContentType().toLowerCase().replace(" ", ""));
        try (InputStream in = con.getInputStream()) {
            return (JSONObject) JSONValue.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void pageComesFromTheActiveJar() throws Exception {
        HttpURLConnection con = get("index_standalone.html");
        assertEquals(200, con.getResponseCode());
        try (JarFile jar = new JarFile(DasuManager.updater.getJarPath(DasuManager.updater.getVersion()));
                InputStream page = con.getInputStream()) {
            assertEquals(new String(jar.getInputStream(jar.getEntry("ui/index_standalone.html")).readAllBytes()),
                    new String(page.readAllBytes()));
        }
        // Rule files in the jar are not served, so a path outside the UI gives 404.
        assertEquals(404, get("rules/base.drl").getResponseCode());
    }

    @Test
    public void ajaxFunctions() throws Exception {
        assertEquals(Locale.getDefault().toString(), ajax("dasu_loaded").get("ui_locale"));

        DasuData.getInstance().update("dasu.test.count", 3);
        // json-simple parses whole JSON numbers as Long, so the stored 3 comes back as 3L.
        assertEquals(3L, ajax("dasu_updateUi").get("dasu.test.count"));

        // The value must itself be JSON, hence the quotes around the string.
        assertEquals(Boolean.TRUE, ajax("dasu_update", "key", "dasu.test.name", "value", "\"from the page\"").get("success"));
        assertEquals("from the page", ajax("dasu_updateUi").get("dasu.test.name"));
        assertEquals("a value must be JSON", Boolean.FALSE,
                ajax("dasu_update", "key", "dasu.test.name", "value", "{not json").get("success"));

        // the rules take the action and queue its probe
        assertEquals(Boolean.TRUE, ajax("dasu_fireAction", "action", "PING", "arguments", "\"localhost\"").get("success"));
        // The action runs asynchronously, so dasu_updateUi is polled every 100 ms for up to 30 s
        // until the last action shows.
        long end = System.currentTimeMillis() + 30000;
        while (!"PING localhost".equals(ajax("dasu_updateUi").get("dasu.action.last"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("PING localhost", ajax("dasu_updateUi").get("dasu.action.last"));
        assertEquals("arguments are a JSON string", Boolean.FALSE,
                ajax("dasu_fireAction", "action", "PING", "arguments", "[1]").get("success"));

        assertEquals(Boolean.TRUE, ajax("dasu_error", "message", "x is undefined", "url", "index", "line", "3").get("success"));

        // Under a headless desktop the link may not open, so only the presence of a success flag
        // is checked; an unparsable URL must give false.
        assertTrue(ajax("dasu_openWebLink", "url", BASE + "index_standalone.html").containsKey("success"));
        assertFalse((Boolean) ajax("dasu_openWebLink", "url", "not a url").get("success"));
    }
}
