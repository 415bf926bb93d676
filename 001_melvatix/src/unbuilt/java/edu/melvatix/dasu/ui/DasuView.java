/*
 * Shows the plugin's HTML UI in an embedded SWT browser and serves that UI from a Jetty server
 * bound to the loopback address. The server starts at port 30000 and moves up one port on each
 * failure. Requests whose path contains "/ajax/" are dispatched by their "func" parameter to
 * handlers that read or update DasuData, assert fire-action facts, log page script errors or open
 * web links, and each reply is a JSON object. Other paths are served either from a directory on
 * disk or from an in-memory file map supplied by the updater; in the second case a background
 * thread waits for the updater before starting the server and loading index_about.html. The static
 * self reference, the static popup browser list and the starting, failed and serverPort fields tie
 * the plugin view lifecycle (create, initialize, destroy) to the single server, which only
 * stopDasuView shuts down.
 */
package edu.melvatix.dasu.ui;

import com.sun.net.httpserver.HttpServer;

import edu.melvatix.cs.aqualab.cattle.jsonsimple.JSONObject;
import edu.melvatix.cs.aqualab.cattle.jsonsimple.parser.JSONParser;
import edu.melvatix.cs.aqualab.cattle.jsonsimple.parser.ParseException;
import edu.melvatix.dasu.DasuData;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.stats.Statistics;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.gudy.azureus2.ui.swt.Utils;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEvent;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEventListener;

/**
 * "Info" view of the DASU plugin.
 * 
 */
public class DasuView implements UISWTViewEventListener {

    public static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
    /**
     * Returned as both the full title and the data of the view.
     */
    public static final String VIEWID = "Dasu";

    /**
     * Prefix of the JavaScript function name registered in every browser; combined with "insider"
     * it gives "dasu_insider".
     */
    private static final String jsname = "dasu_";
    /**
     * First port tried by startHttpServer. With its limit of 100 failures, ports 30000 through
     * 30100 (101 ports) are attempted before giving up.
     */
    private static final int basePort = 30000;

    public DasuData dd;
    /**
     * Last constructed view, returned by getInstance; it stays null until the constructor has run
     * once.
     */
    private static DasuView self;

    private Display display;
    private Browser browserUi = null;
    /**
     * Popup browsers opened by page script; guarded by synchronizing on the list itself, added in
     * the open-window listeners and removed when the widget is disposed.
     */
    private static ArrayList<Browser> browsers = new ArrayList<>();
    /**
     * Together with failed and serverPort, lets initialize reuse a server that is starting,
     * running or has failed instead of starting a second one.
     */
    protected boolean starting = false;
    protected boolean failed = false;

    private boolean isCreated = false;
    private boolean isLoaded = false;
    /**
     * -1 means no server is known; startHttpServer may also return -1 when every port fails.
     */
    private int serverPort = -1;

    private AbstractHandler handler;
    HttpServer s = null;
    private Server jettyServer = null;
    /**
     * Maps a path without its leading slash, such as "index_about.html", to that file's bytes;
     * filled by the wait thread and read by ZipPageHandlerJetty.
     */
    private HashMap<String, ByteArrayOutputStream> uiFiles = null;

    /***
     * Check whether the UI is loaded
     * 
     * @return
     */
    public boolean isLoaded() {
        // Becomes true when the page calls dasu_loaded and false again in delete.
        return isLoaded;
    }

    /***
     * Constructor
     */
    public DasuView() {
        // Registers this view as the singleton and with DasuData, so the data side can reach the
        // view it belongs to.
        self = this;
        this.dd = DasuData.getInstance();
        dd.setUi(this);

        // When the AWT Desktop API is missing, an ErrorEvent fact is recorded in Statistics; web
        // links from the UI then open nothing.
        if (!Desktop.isDesktopSupported()) {
            LOGGER.info("PROFILER: ThreadCpuTime is not supported!!");

            ReportableFact rf = new ReportableFact("ErrorEvent");
            rf.addContentsObject("event", "awt Desktop API not supported!");
            Statistics.getInstance().addReportableFact(rf);
        }
    }

    /***
     * jetty server handler
     */
    public abstract class DasuPageHandler extends AbstractHandler {

        /**
         * Any target containing "/ajax/" anywhere in its path goes to the ajax dispatcher;
         * everything else goes to the subclass's file handler.
         */
        @Override
        public void handle(String target, Request baseRequest,
                HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            // for non-ajax requests (i.e. file requests),
            // targed looks like: /index_about.html
            if (!target.contains("/ajax/")) {
                handleFileRequest(target, baseRequest, request, response);
                return;
            }

            // for ajax requests: target=/ajax/
            handleAjaxRequest(target, baseRequest, request, response);
        }

        /***
         * handles requests for UI files
         *
         * @param target
         * @param baseRequest
         * @param request
         * @param response
         */
        public abstract void handleFileRequest(String target, Request baseRequest,
                HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

        /***
         * handles functions requested by the UI using Javascript API
         * identifies the function, then calls the appropriate handler to do the work
         *
         * @param target
         * @param baseRequest
         * @param request
         * @param response
         */
        public void handleAjaxRequest(String target, Request baseRequest,
                HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

            // Every ajax request must carry a func parameter, because getParameter returns null
            // otherwise and equals is called on the result. An unknown func value matches no
            // branch, so no response is written and the request is not marked handled.
            if (request.getParameter("func").equals("dasu_loaded"))
                handleDasuLoadedFunction(target, baseRequest, request, response);

            else if (request.getParameter("func").equals("dasu_update"))
                handleUpdateFunction(target, baseRequest, request, response);

            else if (request.getParameter("func").equals("dasu_fireAction"))
                handleFireActionFunction(target, baseRequest, request, response);

            else if (request.getParameter("func").equals("dasu_error"))
                handleErrorFunction(target, baseRequest, request, response);

            else if (request.getParameter("func").equals("dasu_updateUi"))
                handleDasuUpdateUiFunction(target, baseRequest, request, response);

            else if (request.getParameter("func").equals("dasu_openWebLink"))
                handleOpenWebLink(target, baseRequest, request, response);
        }

        /***
         * handles UI request
         *
         * @param target
         * @param baseRequest
         * @param request
         * @param response
         */
        public void handleDasuLoadedFunction(String target, Request baseRequest,
                HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            // Answers the page's startup call: it marks the UI as loaded and replies with the
            // locale and, only in debug builds, an enable_debug flag.
            LOGGER.info("UI: " + request.getParameterMap());
            LOGGER.info("UI: ui loaded!");

            JSONObject json = new JSONObject();
            isLoaded = true;

            // add the ui_locale field
            Locale def = Locale.getDefault();
            String defStr = "";
            // A default locale such as en_US gives "en_US"; a null locale gives an empty string,
            // so ui_locale is always present.
            if (def != null)
                defStr = def.toString();
            json.put("ui_locale", defStr);

            // enable debug messages in the UI
            if (Main.DEBUG) {
                LOGGER.info("enabling debug mode!");
                json.put("enable_debug", true);
            }

            sendResponse(response, baseRequest, json);
        }

        /**
         * Sends every stored DasuData value in one reply so the page can refresh all of its fields
         * at once.
         */
        public void handleDasuUpdateUiFunction(String target, Request baseRequest,
                HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            LOGGER.info("UI: " + request.getParameterMap());

            JSONObject json = new JSONObject();
            Map<String, String> values = DasuData.getInstance().getAllValues();

            // Each stored value is JSON text and is parsed so the reply nests real JSON, for
            // example the text {"a":1} becomes a nested object rather than a quoted string. A
            // value that fails to parse is left out of the reply and only its stack trace is
            // printed.
            for (String key : values.keySet()) {
                try {
                    json.put(key, new JSONParser().parse(values.get(key)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            sendResponse(response, baseRequest, json);
        }

        /***
         * handles update request
         *
         * @param target
         * @param baseRequest
         * @param request
         * @param response
         */
        public void handleUpdateFunction(String target, Request baseRequest,
                HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            LOGGER.info("UI: " + request.getParameterMap());

            boolean success = true; // unless an error occurs
            try {
                String key = request.getParameter("key");
                // The value parameter is parsed as JSON, so a number can be sent as 5 but a string
                // must arrive quoted, such as "x". A parse error, a missing parameter or a failure
                // in updateFromUi all end up as success false.
                Object newVal = new JSONParser().parse(request.getParameter("value"));

                DasuData.getInstance().updateFromUi(key, newVal);
            } catch (Exception e) {
                success = false;
                LOGGER.info("UI: Error: " + e.getMessage());
            }

            // the function must return a JSON object to report back at a minimum to report if there was an error
            // or not
            JSONObject json = new JSONObject();
            json.put("success", success);

            sendResponse(response, baseRequest, json);
        }

        /***
         * handles fire action request
         *
         * @param target
         * @param baseRequest
         * @param request
         * @param response
         */
        public void handleFireActionFunction(String target, Request baseRequest,
                HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            LOGGER.info("UI: " + request.getParameterMap());

            boolean success = true; // unless an error occurs
            try {
                String action = request.getParameter("action");
                String args = request.getParameter("arguments");
                // Missing or empty arguments stay null; otherwise the arguments text is parsed as
                // JSON.
                Object arguments = null;
                if (args != null && args.length() > 0)
                    arguments = new JSONParser().parse(args);

                LOGGER.info("UI: fire action type " + action + " action " + arguments);
                // The parsed arguments are cast to String, so only a JSON string literal or no
                // arguments gets through. An object or array throws a ClassCastException, which
                // the catch turns into success false.
                AMCoordinatorV2.assertToEngine(SourceType.RE, new FactFireAction(action, (String) arguments));

            } catch (Exception e) {
                LOGGER.warning("UI: Error: " + request.getParameterMap());
                success = false;
            }

            // the function must return a JSON object to report back at a minimum to report if there was an error
            // or not
            JSONObject json = new JSONObject();
            json.put("success", success);

            sendResponse(response, baseRequest, json);
        }

        /***
         * handles Javascript errors in the UI
         *
         * @param target
         * @param baseRequest
         * @param request
         * @param response
         */
        public void handleErrorFunction(String target, Request baseRequest,
                HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            LOGGER.info("UI: " + request.getParameterMap());

            boolean success = true; // unless an error occurs
            try {
                // The three values are only logged; missing parameters simply appear as null in
                // the log line.
                String msg = request.getParameter("message");
                String url = request.getParameter("url");
                String line = request.getParameter("line");

                LOGGER.warning("UI: Javascript error in [" + url + "] on line [" + line + "]: " + msg);
            } catch (Exception e) {
                LOGGER.warning("UI: Error: " + e.getMessage());
                success = false;
            }

            // the function must return a JSON object to report back at a minimum to report if there was an error
            // or not
            JSONObject json = new JSONObject();
            json.put("success", success);

            sendResponse(response, baseRequest, json);
        }

        /***
         * Handles 'open web link' request from UI. Opens web link using default desktop browser application
         *
         * @param target
         * @param baseRequest
         * @param request
         * @param response
         */
        public void handleOpenWebLink(String target, Request baseRequest,
                HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            LOGGER.info("UI: " + request.getParameterMap());

            boolean success = true; // unless an error occurs
            try {
                // get url to open
                String url = request.getParameter("url");

                // When the Desktop API is unsupported, the block is skipped and the reply still
                // reports success true.
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    URI uri = new URI(url);
                    String scheme = uri.getScheme();
                    if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
                        throw new IllegalArgumentException("unsupported link scheme: " + scheme);
                    desktop.browse(uri);
                }
            } catch (Exception e) {
                LOGGER.warning("UI: Error: " + e.getMessage());
                success = false;
            }

            // the function must return a JSON object to report back at a minimum to report if there was an error
            // or not
            JSONObject json = new JSONObject();
            json.put("success", success);

            sendResponse(response, baseRequest, json);
        }

        /***
         * sends a JSON package to the browser
         *
         * @param response
         * @param baseRequest
         * @param json
         */
        private void sendResponse(HttpServletResponse response, Request baseRequest, JSONObject json) throws IOException, ServletException {
            // Writes the shared reply format used by every ajax handler, with no caching and
            // status 200.
            response.setContentType("application/json;charset=utf-8");

            response.setHeader("Cache-Control", "no-cache");
            response.setStatus(HttpServletResponse.SC_OK);

            LOGGER.info("UI: response: " + json.toJSONString());
            // The length is counted in UTF-8 bytes rather than characters, so non-ASCII text
            // matches the body; "é" is one character but two bytes.
            response.setContentLength(json.toJSONString().getBytes(StandardCharsets.UTF_8).length);
            response.getWriter().write(json.toJSONString());
            response.flushBuffer();
            // Marking the request handled tells Jetty that no other handler needs to process it.
            baseRequest.setHandled(true);
        }
    }

    /***
     * class for serving web page from inside the ZIP file
     */
    public class ZipPageHandlerJetty extends DasuPageHandler {

        @Override
        public void handleFileRequest(String target, Request baseRequest,
                HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            // Strips the leading slash, so "/index_about.html" becomes the map key
            // "index_about.html".
            String str = target.substring(1);

            // An unknown path gets a 404 with an empty body. uiFiles must already be set, and the
            // wait thread assigns it before this handler is created.
            if (!DasuView.this.uiFiles.containsKey(str)) {
                response.setStatus(404);
                baseRequest.setHandled(true);
                return;
            }

            response.setStatus(200);
            baseRequest.setHandled(true);
            // The stored bytes are written as they are, with no content type set.
            response.getOutputStream().write(DasuView.this.uiFiles.get(str).toByteArray());
        }
    }

    /***
     * Default handler for loading pages from the 'ui' directory in the source.
     * Should only be used for development, where the .ZIP file is not being used
     */
    public class DefaultResourceHalnderJetty extends DasuPageHandler {

        /**
         * Jetty's ResourceHandler does the actual file serving from the directory given to the
         * constructor, with directory listings turned on.
         */
        ResourceHandler handler = new ResourceHandler();

        public DefaultResourceHalnderJetty(String file) {

            LOGGER.severe("UI: " + file);
            handler.setDirectoriesListed(true);
            handler.setResourceBase(file);
        }

        @Override
        public void handleFileRequest(String target, Request baseRequest,
                HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            handler.handle(target, baseRequest, request, response);
        }
    }

    /***
     * starts the web server on port 'port' using handler 'handler',
     * trying the following ports if it fails
     *
     * @return the port used, or -1 if none could be used
     */
    public int startHttpServer(int port, AbstractHandler handler) {
        // Binds to the loopback address only, so the UI server cannot be reached from other hosts.
        // On a failure it stops the partly built server, ignores any error from that stop, and
        // retries on the next port. jettyServer is set only after a successful start.
        Server server = null;
        int failures = 0;

        while (true) {
            try {
                server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                server.setHandler(handler);
                server.start();
                jettyServer = server;

                return port;
            } catch (Exception e) {
                try {
                    server.stop();
                } catch (Exception ie) {
                }
                port++;
                failures++;

                if (failures > 100)
                    return -1;
            }
        }
    }

    /***
     * Get instance of DasuView singleton
     *
     * @return
     */
    public static DasuView getInstance() {
        // Returns the most recently constructed view, or null before any has been built.
        return self;
    }

    /***
     * Get the full title
     *
     * @return
     */
    public String getFullTitle() {
        return VIEWID;
    }

    /***
     * Get data
     *
     * @return
     */
    public String getData() {
        return VIEWID;
    }

    /***
     * Called on a system event
     *
     * @param event
     * @return
     */
    public boolean eventOccurred(UISWTViewEvent event) {
        // A second EVENT_CREATE is refused with false while a view exists, so only one copy of the
        // view is shown; delete clears the flag. Other event types are ignored and return true.
        switch (event.getType()) {
        case UISWTViewEvent.EVENT_CREATE:
            if (isCreated) {
                return false;
            }
            isCreated = true;
            break;
        case UISWTViewEvent.EVENT_INITIALIZE:
            initialize((Composite) event.getData());
            break;
        case UISWTViewEvent.EVENT_DESTROY:
            delete();
            break;
        }
        return true;
    }

    /***
     * Call when the UI is stopped
     */
    public void delete() {
        // Only drops the references to the widgets. The Jetty server keeps running and serverPort
        // is kept, so the next initialize reloads the page from the existing server instead of
        // starting a new one.
        browserUi = null;
        display = null;
        isLoaded = false;
        isCreated = false;
    }

    // listeners:
    static void initialize(final Display display, final Browser browser) {
        // Popups are handled only when the page explicitly requires a new window. Each popup gets
        // its own 400x300 shell and browser, and this same method is applied to it recursively, so
        // popups opened from popups work the same way.
        browser.addOpenWindowListener(new OpenWindowListener() {
            @Override
            public void open(WindowEvent event) {
                if (!event.required) {
                    return;
                }
                Shell shell = new Shell(display);
                shell.setText("New Window2");
                shell.setSize(400, 300);
                shell.setLayout(new FillLayout());
                Browser browser2 = new Browser(shell, SWT.NONE);
                browser2.setJavascriptEnabled(true);
                initialize(display, browser2);
                // Registers dasu_insider in the popup so its page sees the same JavaScript
                // function as the main view.
                DasuView.getInstance().new InsideDasuFunction(browser2, jsname + "insider");
                event.browser = browser2;

                synchronized (DasuView.browsers) {
                    DasuView.browsers.add(browser2);
                }
                browser2.addDisposeListener(new DisposeListener() {
                    @Override
                    public void widgetDisposed(DisposeEvent e) {
                        synchronized (DasuView.browsers) {
                            DasuView.browsers.remove(e.widget);
                        }
                    }
                });
            }
        });
        // Shows or hides the popup shell when the page asks. On show, the requested location and
        // size are applied, and computeSize turns the requested client size into a shell size that
        // includes the frame.
        browser.addVisibilityWindowListener(new VisibilityWindowListener() {
            @Override
            public void hide(WindowEvent event) {
                Browser browser = (Browser) event.widget;
                Shell shell = browser.getShell();
                shell.setVisible(false);
            }

            @Override
            public void show(WindowEvent event) {
                Browser browser = (Browser) event.widget;
                Shell shell = browser.getShell();
                if (event.location != null)
                    shell.setLocation(event.location);
                if (event.size != null) {
                    Point size = event.size;
                    shell.setSize(shell.computeSize(size.x, size.y));
                }
                if (event.addressBar || event.menuBar ||
                        event.statusBar
                        || event.toolBar) {
                }
                shell.open();
            }
        });
        // Closing the page's window closes the shell that hosts it.
        browser.addCloseWindowListener(new CloseWindowListener() {
            @Override
            public void close(WindowEvent event) {
                Browser browser = (Browser) event.widget;
                Shell shell = browser.getShell();
                shell.close();
            }
        });
        // Keeps the popup shell title in line with the page title.
        browser.addTitleListener(new TitleListener() {
            @Override
            public void changed(TitleEvent event) {
                Browser browser = (Browser) event.widget;
                Shell shell = browser.getShell();
                shell.setText(event.title);
            }
        });
    }

    /**
     * Variant for the main view browser, which lives inside the plugin's composite. It only
     * creates popups and closes shells, while the popups it creates get the full listener set from
     * the static initialize.
     */
    public void addOpenWindowListener(final Browser browser, final Display display) {
        browser.addOpenWindowListener(new OpenWindowListener() {
            @Override
            public void open(WindowEvent event) {
                if (!event.required) {
                    return;
                }
                Shell shell = new Shell(display);
                shell.setText("New Window");
                shell.setSize(400, 300);
                shell.setLayout(new FillLayout());
                Browser browser = new Browser(shell, SWT.NONE);
                browser.setJavascriptEnabled(true);
                initialize(display, browser);
                DasuView.getInstance().new InsideDasuFunction(browser, jsname + "insider");
                event.browser = browser;

                synchronized (DasuView.browsers) {
                    DasuView.browsers.add(browser);
                }
                browser.addDisposeListener(new DisposeListener() {
                    @Override
                    public void widgetDisposed(DisposeEvent e) {
                        synchronized (DasuView.browsers) {
                            DasuView.browsers.remove(e.widget);
                        }
                    }
                });
            }
        });

        browser.addCloseWindowListener(new CloseWindowListener() {
            @Override
            public void close(WindowEvent event) {
                Browser browser = (Browser) event.widget;
                Shell shell = browser.getShell();
                shell.close();
            }
        });
    }

    /***
     * called when creating the UI
     *
     * @param composite
     */
    public void initialize(Composite composite) {
        // Creates the browser, then either reuses an existing server or starts one, either at once
        // from disk or later from the updater's files.
        display = composite.getDisplay();
        browserUi = Utils.createSafeBrowser(composite, SWT.NONE);

        // The labeled block lets the reuse path skip all server startup with a single break.
        borg: {
            browserUi.setJavascriptEnabled(true);

            if (DasuManager.USE_SIMULATION_V2)
                addOpenWindowListener(browserUi, display);

            getInstance().new InsideDasuFunction(browserUi, jsname + "insider");

            // When a server is already starting, running or has failed, no new server is started
            // and the browser is pointed at the current serverPort.
            if (starting || failed || serverPort != -1) {
                display.syncExec(new Runnable() {
                    @Override
                    public void run() {
                        browserUi.setUrl("http://localhost:" + serverPort + "/index_about.html");
                    }
                });
                break borg;
            }

            // Set before any server work, so a second initialize call during startup takes the
            // reuse path.
            starting = true;

            // Development path: files are served straight from the ui directory and the server
            // starts synchronously on the calling thread.
            if (Main.SKIP_UPDATE_UI_RULES) {
                LOGGER.severe("OK if debugging, not for release! Not serving UI from ZIP, or doing anything to keep the UI updated!");
                handler = new DefaultResourceHalnderJetty(Main.getDir() + File.separator + "ui");
                serverPort = startHttpServer(basePort, handler);

                starting = false;
                browserUi.setUrl("http://localhost:" + serverPort + "/index_about.html");

            } else {
                // The UI files come from the updater, so the server is started
                // in a separate thread once the updater is ready
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // wait until updater is done
                        // place under try/catch block to handle InterruptedExceptions

                        LOGGER.info("UI: Waiting for updater to finish before starting the UI");
                        try {
                            // Polls every 500 ms until the updater exists and reports ready. On
                            // shutdown the thread interrupts itself, so the next sleep throws
                            // InterruptedException and the thread ends through the catch.
                            while (DasuManager.updater == null || !DasuManager.updater.isReady()) {
                                Thread.sleep(500);

                                if (Main.isShuttingDown())
                                    this.interrupt();
                            }
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                            LOGGER.severe("UI: DasuView interrupted while waiting for DasuManager.updater to become ready...");
                            // Setting failed means later initialize calls take the reuse path and
                            // do not retry the server.
                            failed = true;
                            starting = false;

                            return;
                        }

                        LOGGER.info("UI: Updater finished, UI can be started");

                        // Get html pages served from inside ZIP
                        uiFiles = DasuManager.updater.getUiData();
                        handler = new ZipPageHandlerJetty();
                        serverPort = startHttpServer(basePort, handler);

                        starting = false;
                        // Reads the display field once into a local variable, because delete may
                        // clear the field while this thread runs. Running syncExec on a disposed
                        // display would fail, so that case simply returns.
                        final Display d = display;
                        if (d == null || d.isDisposed())
                            return;
                        d.syncExec(new Runnable() {
                            @Override
                            public void run() {
                                // The browser field is read at this point, so whichever view
                                // browser is current gets the page, or none if the view was
                                // deleted or disposed while the thread waited.
                                if (browserUi != null && !browserUi.isDisposed())
                                    browserUi.setUrl("http://localhost:" + serverPort + "/index_about.html");
                            }
                        });
                    }
                };

                // The named thread makes the wait loop easy to identify in thread dumps.
                t.setName("Dasu::ViewWaitThread");
                t.start();
            }
        }
    }

    /***
     * class for the Java BrowserFunction
     */
    class InsideDasuFunction extends BrowserFunction {

        /**
         * Exposes a JavaScript function under the given name in the browser; every call returns
         * true whatever the arguments.
         */
        InsideDasuFunction(Browser browser, String name) {
            super(browser, name);
        }

        @Override
        public Object function(Object[] arguments) {
            return true;
        }
    }

    /**
     * Stops the Jetty server and resets serverPort to -1, so a later initialize can start a new
     * server unless failed or starting is still set.
     */
    public void stopDasuView() {
        if (s != null)
            s.stop(0);
        if (jettyServer != null) {
            try {
                jettyServer.stop();
            } catch (Exception e) {
                LOGGER.warning("UI: Error: " + e.getMessage());
            }
            jettyServer = null;
            serverPort = -1;
        }
    }
}
