package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.exception.CattleInitException;
import edu.melvatix.cs.aqualab.cattle.exception.CattleStateException;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import edu.melvatix.cs.aqualab.cattle.logging.Logging;
import edu.melvatix.cs.aqualab.cattle.socket.SelfSignedSSLSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 *
 * The <code>ReportManager</code> is the primary component of Cattle.
 * It accepts Reports for delivery and manages their lifecycle.
 * 
 * <code>ReportManager</code> is a singleton.  It therein maintains class
 * and instance variables of several types: server settings, keystores,
 * a client UUID, and settings governing the delivery of Reports.
 * Configuration settings are provided to <code>init()</code> and are
 * <b>referenced</b> during report delivery.  
 * 
 * <h3>Example setup</h3>
 * To <b>set up</b> a <code>ReportManager</code> instance, you must:
 * <ul>
 * <li>call <code>ReportManager.init(host, port, useSSL, project, workingDir, debug)</code> to
 * provide server and storage settings.
 * </ul>
 * After setup, call <code>ReportManager.getInstance()</code> to obtain a
 * <code>ReportManager</code> instance.
 * <br><b>Note:</b> A <code>ReportManager</code> instance starts a thread
 * for automatic report delivery.  You must stop it correctly with a call to
 * <code>ReportManager.shutdown()</code>.
 * 
 *
 */



public class ReportManager {

    /**
     * Set only by init() and cleared by reset(). getClientUUID, setClientUUID and getInstance
     * throw while it is false.
     */
    private static boolean sInit = false;
    
    /**
     * When false, send() drops reports, and sendSync()/sendInternal() return a successful result
     * without contacting the server.
     */
    private static volatile Boolean sReportingEnabled = true;
    private static final Object sReportingEnabledLock = new Object();
    
    private static ReportManager sInstance = null; 
    /**
     * Guards creation of the singleton and its worker thread in getInstance().
     */
    private static Object sInstanceLock = new Object();
    
    /**
     * All keystores added here are trusted together. addKeyStore() rebuilds sSocketFactory from
     * the whole list each time.
     */
    private static List<KeyStore> sTrustedKeystores = new ArrayList<KeyStore>();
    /**
     * Replaced by addKeyStore() during class initialisation, once the bundled keystore has been
     * loaded.
     */
    private static SocketFactory sSocketFactory = SSLSocketFactory.getDefault();
    
    
    private static ReportingThread sReportingThread = null;
    private static Object sReportingThreadLock = new Object();
    
    /**
     * Fields are the request path, the body length and the body. For example, "/p/d", 2 and "{}"
     * give "POST /p/d HTTP/1.0", then "Content-Length: 2", a blank line, and "{}". The trailing
     * CRLF is not counted in the length.
     */
    private static final String POST_FORMAT = "POST %s HTTP/1.0\r\nContent-Length: %d\r\n\r\n%s\r\n";
    
    private static UUID sClientUUID = null;
    private static Object sClientUUIDLock = new Object();
    
    /**
     * Maps each key to its generator. Every call() result is added to each outgoing report under
     * that key. reset() replaces the map, so entries added through getAutokeys() are lost then.
     */
    private static ConcurrentMap<String, Callable<Object> > sAutokeys = makeDefaultAutokeys();
    
    private static String sWorkingDir = null;
    
    /**
     * Prepended to "CattleReportingThread" when the worker is named.
     */
    private static String sThreadNamePrefix = "";
    
    /**
     * When true, addAutokeys also puts "+debug": true into every report.
     */
    public static boolean sDebugMode = false;
    
    /**
     * These defaults only fill in a report's unset host (null), port (-1) or project (null). The
     * SSL choice applies to every report and has no per-report override.
     */
    private static String sDefaultHost = null;
    private static int sDefaultPort = 0;
    private static boolean sDefaultUseSSL = false;
    private static String sDefaultProject = null;
    
    static {
        
        /* 
         *  Load keystore data from jarfile       
         */
        
        String errmsg = "Couldn't load keystore (bad jar?): ";
        
        // Loads the bundled JKS keystore from the classpath root. If the resource is missing,
        // class initialisation throws CattleInitException and no ReportManager method can be used.
        InputStream inputStream = ReportManager.class.getResourceAsStream("/wrangler.jks");
        if (inputStream == null) {
            throw new CattleInitException(errmsg + "Couldn't get resource!");
        }
        
        KeyStore ks = null;
        // A non-null default, so the getMessage() call below always has an object.
        Exception exc = new Exception();
        try {
            ks = KeyStore.getInstance("JKS");
            ks.load(inputStream, "KEYSTORE_PASSWORD".toCharArray());            
        } catch (KeyStoreException kse) {
            exc = kse;
        } catch (NoSuchAlgorithmException nsae) {
            exc = nsae;
            ks = null;
        } catch (CertificateException ce) {
            exc = ce;
            ks = null;
        } catch (IOException ioe) {
            exc = ioe;
            ks = null;
        }
        
        // ks is null if getting or loading the keystore failed. The exception caught above then
        // supplies the message.
        if (ks == null) {
            throw new CattleInitException(errmsg + exc.getMessage());
        } else {
            addKeyStore(ks);
        }
        
    }
    
    
    /**
     * Initializes ReportManager settings.  Must be called before any reports
     * may be sent (via any send method).  Settings may be cleared again
     * via a call to <code>reset()</code>.
     * 
     * @param host  Host which will receive the reports.
     * @param port  Port on host which should receive reports.  Expressed as an integer.
     * @param useSSL Use SSL for transport?
     * @param project  Project the reports belong to.
     * @param workingDir   Working directory used as the root for on-disk storage.
     * @param debug Debug mode - adds a <code>+debug</code> key to reports
     */
    
    public synchronized static void init(String host, int port,
                                            boolean useSSL, String project,
                                            String workingDir, boolean debug) {
        
        // Set before the null checks, so debug mode changes even when init() then throws.
        sDebugMode = debug;        
        
        // A null argument throws before any setting other than sDebugMode changes.
        if (host == null) throw new CattleStateException("host cannot be null");
        if (project == null) throw new CattleStateException("project cannot be null");
        if (workingDir == null) throw new CattleStateException("working dir cannot be null");
        
        sDefaultHost = host;
        sDefaultPort = port;
        sDefaultUseSSL = useSSL;
        sDefaultProject = project;
        sWorkingDir = workingDir;
        
        // The storage root is set before sInit is raised, because UUID and report persistence go
        // through Filesystem.
        Filesystem.setRoot(sWorkingDir);
        
        sInit = true;
        
        Logging.debug("init():");
        Logging.debug("\thost:\t\t%s", host);
        Logging.debug("\tport:\t\t%s", port);
        Logging.debug("\tSSL:\t\t%s", useSSL ? "yep" : "nope");
        Logging.debug("\tproject:\t%s", project);
        Logging.debug("\tworkingDir:\t%s", workingDir);
        
    }
    
    /**
     * Drops the singleton and stops the worker. Blocks until the worker's loop exits, which can
     * take a full loop delay plus any send in progress. The init() settings are kept, so a later
     * getInstance() starts a fresh instance and thread.
     */
    public synchronized static void shutdown() {
                
        Logging.debug("shutdown() called.");
        
        synchronized (sInstanceLock) {
        if (sInstance != null) {
            sInstance = null;
        }
        
        if (sReportingThread != null) {
            sReportingThread.shutdown();
            try {
                // If the caller is interrupted, the wait is abandoned and the thread reference is
                // cleared anyway.
                sReportingThread.join();
            } catch (InterruptedException ie) {
                Logging.error("InterruptedException during sReportingThread.join()");
            }
            sReportingThread = null;
        }
        }
        
        Logging.debug("shutdown() complete.");
        
    }
    
    /**
     * Stops delivery and restores the init() settings and autokeys to their defaults, so init()
     * must be called again. The client UUID, keystores, debug mode and the reporting-enabled flag
     * are not reset.
     */
    protected synchronized static void reset() {
        shutdown();
        
        sDefaultHost = null;
        sDefaultPort = 0;
        sDefaultUseSSL = false;
        sDefaultProject = null;
        sWorkingDir = null;
        sAutokeys = makeDefaultAutokeys();
        sInit = false;
    }
    
    /**
     * Appends a trusted keystore and rebuilds the SSL factory from the whole list. Factory errors
     * are rethrown unchecked.
     */
    private static void addKeyStore(KeyStore ks) {
        Logging.debug("addKeyStore() called.");
        synchronized (sTrustedKeystores) {
            sTrustedKeystores.add(ks);
            try {
                sSocketFactory = new SelfSignedSSLSocketFactory(sTrustedKeystores);
            } catch (KeyManagementException kme) {
                throw new RuntimeException(kme.getMessage(), kme.getCause());
            } catch (NoSuchAlgorithmException nsae) {
                throw new RuntimeException(nsae.getMessage(), nsae.getCause());
            }
        }
    }
    
    public static boolean isReportingEnabled() {
        synchronized (sReportingEnabledLock) {
            return sReportingEnabled;
        }
    }

    public static void setReportingEnabled(boolean enabled) {
        
        Logging.debug("setReportingEnabled(%s)", enabled);
        
        synchronized (sReportingEnabledLock) {
            sReportingEnabled = enabled;
        }
    }

    
    /**
     * A UUID for the client.  A client UUID may be set up via a call to
     * <code>setClientUUID</code>, read from disk, or generated here internally.
     * 
     * @return the client's UUID.
     */
    public static UUID getClientUUID() {
        
        if (!sInit) throw new CattleStateException("getClientUUID called before init()!");
        
        // Resolved lazily: from memory, then from disk, then as a new random UUID. A new UUID is
        // written to disk so later runs reuse it.
        synchronized (sClientUUIDLock) {
            if (sClientUUID == null) {
                // First, check to see if it's on disk.
                sClientUUID = Filesystem.readClientUUID();
                if (sClientUUID == null) {
                    // Not on disk?  Create a new one.
                    sClientUUID = UUID.randomUUID();
                    // Save it, once we create it.
                    setClientUUID(sClientUUID);
                }
            }
            return sClientUUID;
        }
    }
    
    public static void setClientUUID(final UUID newUUID) {
        
        // A null argument throws NullPointerException here, before the init check.
        Logging.debug("setClientUUID(%s)", newUUID.toString());
        
        if (!sInit) throw new CattleStateException("setClientUUID called before init()!");
        
        synchronized (sClientUUIDLock) {
            sClientUUID = new UUID(newUUID.getMostSignificantBits(), newUUID.getLeastSignificantBits());
            Filesystem.writeClientUUID(sClientUUID);
        }
        
    }
    
    /**
     * Generates the default autokeys hash.
     * @return Hash containing default autokeys
     */
    private static ConcurrentMap<String, Callable<Object> > makeDefaultAutokeys() {
        
        // "+client" gives the client UUID string. "+clienttstamp" gives whole seconds, for example
        // 12345678 ms becomes 12345. "+client" throws before init(), and addAutokeys then stores
        // the exception text.
        ConcurrentMap<String, Callable<Object> > autokeys = new ConcurrentHashMap<String, Callable<Object> >();

        autokeys.put("+client", new Callable<Object>() {
            @Override
               public Object call() throws Exception {
                   return ReportManager.getClientUUID().toString();                
                }
        });
        
        autokeys.put("+clienttstamp", new Callable<Object>() {
            @Override
               public Object call() throws Exception {
                   return System.currentTimeMillis() / 1000;
               }
        });
        
        return autokeys;
        
    }
    
    /**
     * The shared map of autokeys.
     * @return ConcurrentHashMap of autokeys.
     */
    public static Map<String, Callable<Object> > getAutokeys() {
        // Returns the live map, not a copy. Entries put here go into every later report until
        // reset().
        return sAutokeys;
    }
    
    public static void setThreadNamePrefix(String prefix) {
        Logging.warn("setThreadNamePrefix(%s)", prefix);
        synchronized (sThreadNamePrefix) {
            sThreadNamePrefix = prefix;
        }
        // The new name applies to a running worker now, and to any worker started later.
        ReportManager.updateThreadName();
    }
    
    private static void updateThreadName() {
        synchronized (sReportingThreadLock) {
            if (sReportingThread != null) {
                sReportingThread.setName(sThreadNamePrefix + "CattleReportingThread");
            }
        }
    }

    /**
     * Sets the pause between queue passes, in ms. The worker also pauses a twentieth of it after
     * each report, so 400 ms gives 20 ms between reports.
     */
    public static void setThreadLoopDelay(long period) {
        Logging.warn("setThreadLoopDelay(%d)", period);
        synchronized (ReportingThread.sLoopDelay) {
            ReportingThread.sLoopDelay = period;
        }
    }
    
    public synchronized static void setDiskUsageLimit(long bytes) {
        Logging.debug("setDiskUsageLimit(): now %,d B", bytes);
        Filesystem.setDiskUsageLimit(bytes);
    }
    
    /**
     * Returns the singleton instance of the ReportManager.
     */
    public static ReportManager getInstance() {
        
        // The first call after init() creates the singleton and starts the delivery thread.
        if (!sInit) throw new CattleStateException();
        
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                sInstance = new ReportManager();
                synchronized (sReportingThreadLock) {
                    sReportingThread = new ReportingThread(sInstance);
                    // The thread is named before start().
                    updateThreadName();
                    sReportingThread.start();
                }
            }
            return sInstance;
        }
    }
    
    private ReportManager() {
    }
    
    /**
     * Iterates through the application's autokeys and adds generated data to 
     * a Report.  autokeys are of type ConcurrentHashMap<String, Callable<Object>>;
     * <code>call()</code> is invoked on the latter, and the key and the return
     * value are inserted as field-value pairs.<br><br>
     * Any exceptions thrown inside <code>call()</code> are captured and
     * directly added as values to the report.
     * 
     * @param report
     */
    private void addAutokeys(Report report) {
        // "+debug" is written first, so an autokey with that name overrides it.
        JSONObject reportData = report.getJSONObject();
        if(sDebugMode) {
        	reportData.put("+debug", true);
        }
        for (String key : sAutokeys.keySet()) {
            Object callableResult = null;
            try {
                callableResult = sAutokeys.get(key).call();
            } catch (Exception e) {
                callableResult = e;
            }
            // Numbers keep their JSON numeric type. Anything else, including a caught exception,
            // is stored as its toString() text.
            if (callableResult instanceof Number) {
                reportData.put(key, callableResult);
            } else {
                reportData.put(key, callableResult.toString());
            }            
        }
    }
    
    /**
     * Queue a report for asynchronous delivery to the cattle server.  This
     * method returns immediately.
     * 
     * @param report
     */
    public void send(Report report) {
        
        // Asynchronous path: stamps the autokeys and writes the report to disk for ReportingThread
        // to deliver.
        Logging.debug("send(): %s", report);
        
        if (!sReportingEnabled) {
            return;
        }
        
        // A report object queued before gets a fresh UUID and creation time, so each send yields a
        // distinct report.
        if (report.mPreviouslyAsyncSent) {
            UUID oldUUID = report.mUUID;
            report.mUUID = UUID.randomUUID();
            report.createdAt = System.currentTimeMillis();
            String msg = String.format("send(): Report %s is now %s", oldUUID.toString().substring(0, 6),
                    report.mUUID.toString().subSequence(0, 6));
            Logging.debug(msg);
        } else {
            report.mPreviouslyAsyncSent = true;
        }
        
        addAutokeys(report);
        Filesystem.writeReport(report);
    }
    
    /**
     * Send a report immediately, blocking the current thread until the 
     * report is finished sending or failing.
     * 
     * @param report Report to send.
     */
    public ReportResult sendSync(Report report) {
        
        // When disabled, the result reports success, with HTTPStatus still -1 and no response.
        if (!sReportingEnabled) {
            ReportResult fakeResult = new ReportResult();
            fakeResult.success = true;
            return fakeResult;
        }   
            
        addAutokeys(report);

        return sendInternal(report);
        
    }

    /**
     * Shared by sendSync and the worker. It adds no autokeys, so queued reports keep the values
     * stamped by send(). Invalid settings throw before connecting and without counting an attempt.
     */
    protected ReportResult sendInternal(Report report) {
        
        if (!sReportingEnabled) {
            ReportResult fakeResult = new ReportResult();
            fakeResult.success = true;
            return fakeResult;
        }   
                        
        // Per-report values take priority; the init() defaults only fill gaps.
        if (report.mHost == null) report.mHost = sDefaultHost;
        if (report.mPort == -1) report.mPort = sDefaultPort;
        if (report.mProject == null) report.mProject = sDefaultProject;
        
        Logging.debug("sendSync(): %s", report);
        
        if (!Validate.validateHost(report.mHost)) {
                throw new CattleStateException("Invalid host: " + report.mHost);
        }
        
        if (!Validate.validatePort(report.mPort)) {
            throw new CattleStateException("Invalid port: " + String.valueOf(report.mPort));
        }
        
        if (!Validate.validateProject(report.mProject)) {
            throw new CattleStateException("Invalid project: " + report.mProject);
        }
        
        if (! Validate.validateDataset(report.mDataset)) {
            throw new CattleStateException("Invalid dataset: " + report.mDataset);
        }
        
        ReportResult result = new ReportResult();

        Socket socket = null;
        Writer writer = null;
        BufferedReader reader = null;
        
        try {
            
            // The SSL choice comes from init(), never from the report.
            if (sDefaultUseSSL) {
                socket = sSocketFactory.createSocket(report.mHost, report.mPort);
            } else {
                socket = new Socket(report.mHost, report.mPort);
            }
            
            writer = new PrintWriter(socket.getOutputStream(), false);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        
            // For example "/proj1/ds2". Validation above limits both parts to letters and digits.
            String resource = String.format("/%s/%s", report.mProject, report.mDataset);
            String body = report.getBody();
            String post = String.format(POST_FORMAT, resource, body.getBytes().length, body);

            Logging.debug("sendSync(): Final wire form:\n%s", post);
            
            writer.write(post);
            writer.flush();
            
            String reply;
            reply = reader.readLine();
            
            // No status line usually means the SSL setting does not match the server.
            if (reply == null) {
                if (sDefaultUseSSL) {
                    throw new IOException("no response read - maybe you need to turn off SSL?");
                } else {
                    throw new IOException("no response read - maybe you need to turn on SSL?");
                }
            }
            
            Logging.debug("sendSync(): Received reply: %s", reply);
            
            // Takes the second whitespace-separated token, so "HTTP/1.0 200 OK" gives 200. Any
            // other status leaves success false and response null.
            result.HTTPStatus = Integer.parseInt(reply.split("\\s")[1]);

            // Headers end at the first empty line. Only the single line after it is parsed as
            // JSON.
            if (result.HTTPStatus == 200) {
                // skip headers
                while ((reply = reader.readLine()) != null && !reply.equals("")) {}
                
                // last line contains our relevant data
                reply = reader.readLine();
               
                try {
                    // A body that is not a JSON object fails via ClassCastException. An "error"
                    // key means failure even with a 200.
                    result.response = reply == null ? null : (JSONObject) JSONValue.parse(reply);
                    result.success = result.response != null && !result.response.containsKey("error");
                } catch (ClassCastException cce) {
                    result.exception = cce;
                    result.success = false;
                }
            }
            
        } catch (UnknownHostException uhe) {
            // HTTPStatus stays -1 unless a status line was already parsed.
            result.exception = uhe;
        } catch (IOException ioe) {
            result.exception = ioe;
        } catch (NumberFormatException nfe) {
            result.exception = nfe;
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            result.exception = aioobe;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ioe) {
                // Failures while closing are ignored
            }
            
            // Recorded on every attempt, successful or not. This drives the worker's backoff.
            report.last_attempt = System.currentTimeMillis();
            report.attempts++;

        }
        
        Logging.debug("sendSync(): Returning result: %s", result);
        
        return result;
    }
}
