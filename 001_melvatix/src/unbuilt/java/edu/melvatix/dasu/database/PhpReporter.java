/*
 * Turns measurement records into semicolon-separated text rows and posts them to an HTTP web
 * service as form bodies of the shape "type=...&data=rows". Most insert methods map local ids to
 * server ids through the Statistics tables, append a row to a per-kind byte buffer, then post
 * either at once or when the buffer passes POST_THRESHOLD; flush hands every non-empty buffer to
 * its own sending thread. Every post goes through sendData, which reads the reply text and empties
 * the buffer, and getResponse, which opens the connection, may gzip, and rotates among servers
 * chosen by cumulative probability. The server list is fetched on a background thread at
 * construction. After a failure, a jittered timestamp blocks sending for the configured reconnect
 * interval and makes the next connect ask for config again.
 */
package edu.melvatix.dasu.database;

import com.azureus.plugins.aznetmon.main.RSTPacketStats;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.measurement.TraceEntry;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A DatabaseReporter that talks to a web service instead of a database. The SQL-style operations
 * (create table, insert with select, positions, intervals, data-transfer results) throw
 * RuntimeException, so callers must route those elsewhere.
 */
public class PhpReporter implements DatabaseReporter {
	@SuppressWarnings("unused")
	private static final Logger LOGGER = Logger.getLogger(PhpReporter.class.getName());

	/* Maps from local id to real id. */
	public static Hashtable<Integer, Integer> peerIds = Statistics.peerIds;
	/**
	 * These tables are the same objects held by Statistics, so ids added there are seen here
	 * without copying. Reassigning a field would break that link; in this class the String-keyed
	 * tables are read only by the diagnostic print in insertScrapeEntryData.
	 */
	public static Hashtable<String, Integer> peerMap = Statistics.peerMap;
	public static Hashtable<Integer, Integer> routerIds = Statistics.routerIds;
	public static Hashtable<String, Integer> routerMap = Statistics.routerMap;
	public static Hashtable<Integer, Integer> peerClientIds = Statistics.peerClientIds;
	public static Hashtable<String, Integer> peerClientMap = Statistics.peerClientMap;
	public static Hashtable<Integer, Integer> dnsIds = Statistics.dnsIds;
	public static Hashtable<String, Integer> dnsMap = Statistics.dnsMap;
	public static Hashtable<Integer, Integer> urlIds = Statistics.urlIds;
	public static Hashtable<String, Integer> urlMap = Statistics.urlMap;

	/* Web service URLs keyed by cumulative selection probability. */
	private volatile TreeMap<Double, String> urls = new TreeMap<>();

	private static final boolean TESTING = false;
	private static final boolean TESTING2 = false;
	private static final boolean TESTING_GZIP = false;

	/**
	 * Every row and header is encoded with this charset before writing, so non-ASCII characters do
	 * not reach the server as themselves.
	 */
	private static final String DEFAULT_ENCODING = "US-ASCII";
	private static final String BYTE_ENCODING = "ISO-8859-1";
	/**
	 * Set once by the static block; it stays null if a charset lookup there throws, and every
	 * encode call in this class reads it.
	 */
	static Charset DEFAULT_CHARSET = null;

	/**
	 * Buffered insert methods post when a buffer holds more than this many bytes. At 1, any row
	 * (each ends in a newline and has several fields) triggers an immediate post; a larger value
	 * makes rows batch up until the threshold or a flush.
	 */
	public static int POST_THRESHOLD = 1;

	/**
	 * Placed in the URL map at key 1.0 by the constructor, so it is chosen for every draw until
	 * getUrls replaces the map.
	 */
	private static final String DEFAULT_SERVER = "http://dasu-reports.example/dasu/ws/reportStats.php";
	/**
	 * Each property value in this list has the form "baseUrl;cumulativeProbability"; getUrls
	 * appends the report path to the base.
	 */
	private static final String SERVER_LIST_LOC = "http://dasu-servers.example/dasu/ws/dasu-list.dat";
	private static final boolean SKIP_SERVER_SWITCH = false;
	private static final String TEST_GZIP_SERVER = "http://dasu-reports.example/dasu/ws/reportStats.php";

	private NumberFormat nf = NumberFormat.getInstance();

	/**
	 * Held by getInstance; the field is static, so the running program shares one reporter through
	 * that method.
	 */
	private static PhpReporter currentInstance = null;

	/* Data structures to hold data for transmission. */
	private ByteArrayOutputStream dsdBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream dssBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream eventBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream lpsdBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream lpssBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream pingDasuBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream httpDasuBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream dnsDasuBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream speedTestBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream upnpTestBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream rstStatBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream rpcsBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream ndtDasuBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream ispInfoBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream staticUPnPBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream interferenceBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream eventDasuBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream interferenceEventBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream taskBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream userCommentsBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream reBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream rpsdBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream rpssBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream teBaos = new ByteArrayOutputStream();
	/**
	 * Holds both kinds of trace rows: a trace-start row, prefixed with TE_HEADER when the buffer
	 * was empty, followed by hop rows from insertTraceEntryData. Because the body carries its own
	 * prefix, its registered header is empty.
	 */
	private ByteArrayOutputStream tedBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream seBaos = new ByteArrayOutputStream();
	/**
	 * Works like tedBaos for scrapes: insertScrapeEntry writes a start row that carries SE_HEADER
	 * when the buffer is empty, and insertScrapeEntryData appends peer rows after it.
	 */
	private ByteArrayOutputStream sedBaos = new ByteArrayOutputStream();
	private ByteArrayOutputStream timeoutDnsBaos = new ByteArrayOutputStream();
	
	/**
	 * Pairs each form prefix with its buffer so flush can walk them all; the order is fixed in the
	 * constructor.
	 */
	private ArrayList<Pair<String, ByteArrayOutputStream>> buffers;

	/**
	 * Volatile because the finder thread picks the first server while request threads may replace
	 * it after a connection error.
	 */
	private volatile String currentUrl = null;

	/**
	 * Static, so stopReporting on one instance stops sending for every instance; any new instance
	 * sets it back to true in its constructor.
	 */
	private static boolean canSendData;
	/**
	 * -1 means no recent failure. Otherwise it is a jittered reference time, possibly in the
	 * future, that canConnect measures the reconnect interval from.
	 */
	private Long lastFailTime = -1L;
	/**
	 * Cleared by updateLastFailTime so that the first connect after a failure posts a config
	 * request again.
	 */
	private boolean hasConfig = false;
	/**
	 * Set true once a response header value equals "gzip". It then decides both whether later
	 * large requests are compressed and whether replies are decompressed. Switching server clears
	 * it.
	 */
	private boolean useGzip = false;

	private static final boolean REPORT_ERROR = false;

	/**
	 * Each prefix is followed directly by raw rows. Only scrape URLs and makeId values are
	 * URL-encoded, which is why some insert methods strip ';' and '&' from free text themselves.
	 */
	private static final String DSD_HEADER = "type=dsd&data=";
	private static final String DSS_HEADER = "type=dss&data=";
	private static final String EVENT_HEADER = "type=event&data=";
	private static final String LPSD_HEADER = "type=lpsd&data=";
	private static final String LPSS_HEADER = "type=lpss&data=";
	private static final String PING_HEADER_DASU = "type=pingdasu&data=";
	private static final String HTTP_HEADER_DASU = "type=httpdasu&data=";
	private static final String TIMEOUT_HEADER_DNS = "type=dnstimeout&data=";
	private static final String DNS_HEADER_DASU = "type=dnsdasu&data=";
	private static final String SPEED_TEST_HEADER = "type=speedtest&data=";
	private static final String UPNP_TEST_HEADER = "type=upnptest&data=";
	private static final String RST_STAT_HEADER = "type=rststat&data=";
	private static final String RPCS_STAT_HEADER = "type=rpcstat&data=";
	private static final String NDT_HEADER_DASU = "type=ndtdasu&data=";
	private static final String INTERFERENCE_HEADER = "type=interference&data=";
	private static final String EVENT_DASU_HEADER = "type=eventdasu&data=";
	private static final String FEEDBACK_HEADER = "type=feedback&data=";
	private static final String INTERFERENCE_EVENT_HEADER = "type=interferenceevent&data=";
	private static final String TASK_HEADER = "type=task&data=";
	private static final String USER_COMMENTS_HEADER = "type=usercomments&data=";
	private static final String ISP_INFO_HEADER = "type=ispinfo&data=";
	private static final String STATIC_UPNP_HEADER = "type=supnp&data=";
	private static final String RE_HEADER = "type=re&data=";
	private static final String RPSD_HEADER = "type=rpsd&data=";
	private static final String RPSS_HEADER = "type=rpss&data=";
	private static final String TE_HEADER = "type=te&data=";
	/**
	 * Empty because the first row in tedBaos already starts with TE_HEADER.
	 */
	private static final String TED_HEADER = "";
	private static final String SE_HEADER = "type=se&data=";
	/**
	 * Empty for the same reason: the first row in sedBaos starts with SE_HEADER.
	 */
	private static final String SED_HEADER = "";

	static {
		// ISO-8859-1 is only checked for availability here. If that lookup throws, the assignment
		// after it is skipped and DEFAULT_CHARSET stays null.
		try {
			Charset.forName(BYTE_ENCODING); // Test it.
			DEFAULT_CHARSET = Charset.forName(DEFAULT_ENCODING);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the class so two threads cannot both see null and build two reporters. Each
	 * construction starts a server-finder thread and re-enables the static canSendData flag.
	 */
	public static synchronized DatabaseReporter getInstance() {
		if (currentInstance == null) {
			currentInstance = new PhpReporter();
		} else if (!(currentInstance instanceof PhpReporter) &&
				!Main.isShuttingDown()) {
			currentInstance = new PhpReporter();
		}
		return currentInstance;
	}

	public synchronized boolean getCanSendData() {
		return canSendData;
	}

	public synchronized String getDefaultServer() {
		return DEFAULT_SERVER;
	}

	public synchronized String getCurrentUrl() {
		return currentUrl;
	}

	public synchronized Charset getDefaultCharSet() {
		return DEFAULT_CHARSET;
	}

	public synchronized boolean isUseGzip() {
		return useGzip;
	}

	/**
	 * Create a new reporter and start looking up the web service URLs.
	 */
	public PhpReporter() {
		// Sending is switched back on here even if stopReporting ran before, because the flag is
		// static.
		canSendData = true;
		nf.setMaximumFractionDigits(4);
		// Initialize URL.
		urls.put(1.0, DEFAULT_SERVER);
		currentUrl = DEFAULT_SERVER;
		// Buffers not added to this list are never drained by flush, so a new buffer field needs a
		// matching add here.
		buffers = new ArrayList<>();
		buffers.add(new Pair<>(DSD_HEADER, dsdBaos));
		buffers.add(new Pair<>(DSS_HEADER, dssBaos));
		buffers.add(new Pair<>(EVENT_HEADER, eventBaos));
		buffers.add(new Pair<>(LPSD_HEADER, lpsdBaos));
		buffers.add(new Pair<>(LPSS_HEADER, lpssBaos));
		buffers.add(new Pair<>(PING_HEADER_DASU, pingDasuBaos));
		buffers.add(new Pair<>(TIMEOUT_HEADER_DNS, timeoutDnsBaos));
		buffers.add(new Pair<>(HTTP_HEADER_DASU, httpDasuBaos));
		buffers.add(new Pair<>(DNS_HEADER_DASU, dnsDasuBaos));
		buffers.add(new Pair<>(SPEED_TEST_HEADER, speedTestBaos));
		buffers.add(new Pair<>(UPNP_TEST_HEADER, upnpTestBaos));
		buffers.add(new Pair<>(RST_STAT_HEADER, rstStatBaos));
		buffers.add(new Pair<>(RPCS_STAT_HEADER, rpcsBaos));
		buffers.add(new Pair<>(NDT_HEADER_DASU, ndtDasuBaos));
		buffers.add(new Pair<>(INTERFERENCE_HEADER, interferenceBaos));
		buffers.add(new Pair<>(EVENT_DASU_HEADER, eventDasuBaos));
		buffers.add(new Pair<>(INTERFERENCE_EVENT_HEADER, interferenceEventBaos));
		buffers.add(new Pair<>(TASK_HEADER, taskBaos));
		buffers.add(new Pair<>(ISP_INFO_HEADER, ispInfoBaos));
		buffers.add(new Pair<>(STATIC_UPNP_HEADER, staticUPnPBaos));
		buffers.add(new Pair<>(USER_COMMENTS_HEADER, userCommentsBaos));
		buffers.add(new Pair<>(RE_HEADER, reBaos));
		buffers.add(new Pair<>(RPSD_HEADER, rpsdBaos));
		buffers.add(new Pair<>(RPSS_HEADER, rpssBaos));
		buffers.add(new Pair<>(TE_HEADER, teBaos));
		buffers.add(new Pair<>(TED_HEADER, tedBaos));
		buffers.add(new Pair<>(SE_HEADER, seBaos));
		buffers.add(new Pair<>(SED_HEADER, sedBaos));

		// The server list download can take up to 30 seconds, so it runs on its own thread and the
		// constructor does not wait for it; requests meanwhile go to DEFAULT_SERVER.
		Main.createThread("WebServiceFinder", new Runnable() {
			public void run() {
				getUrls();
			}
		});
	}

	/**
	 * Return true if can attempt to send data to database. False otherwise.
	 */
	public boolean canConnect() {
		// The interval setting is in seconds, so it is scaled to milliseconds. Sending stays
		// blocked while no more than that many ms have passed since lastFailTime, and a
		// lastFailTime in the future keeps the difference negative, which also blocks.
		if (lastFailTime >= 0 && (System.currentTimeMillis() -
				lastFailTime
				<= 1000 * DasuConfiguration.getInstance().getDbReconnectInterval())) {
			return false;
		}
		return true;
	}

	/**
	 * Posts "type=config" only on the first call after construction or after updateLastFailTime. A
	 * plain-text reply makes sendData call updateConfig. It returns true whatever the outcome, and
	 * hasConfig is set before sending, so a reply that was simply gated is not retried.
	 */
	public boolean connect() {
		if (!hasConfig) {
			hasConfig = true;
			sendData("type=config", null);
		}
		return true;
	}

	/**
	 * Downloads a properties file from a random service URL chosen by DasuManager, with a
	 * 60-second timeout, and applies the keys it recognises to the shared configuration. Unknown
	 * keys are ignored. Each entry has its own catch, so one unparsable value skips only that key.
	 */
	public synchronized void updateConfig() {
		if (Main.isShuttingDown()) {
			return;
		}

        DasuConfiguration oc = DasuConfiguration.getInstance();
        Properties props = Main.downloadFromURL(DasuManager.getInstance().getNewRandomDasuUrl() +
                "/dasu/ws/dasuConfig.properties", 60000);

        for (Map.Entry<Object, Object> ent : props.entrySet()) {
            try {
                String key = (String) ent.getKey();
                String value = (String) ent.getValue();

                if (key.equals("dasu.stats.dbUpdate")) {
                    oc.setDbUpdateFreqSec(Integer.valueOf(value));
                } else if (key.equals("dasu.update.updateCheck")) {
                    oc.setUpdateCheckFreqSec(Integer.valueOf(value));
                } else if (key.equals("dasu.doTraceroute")) {
                    // Boolean settings are enabled only by the exact text "true"; "TRUE", "1" or
                    // "yes" all disable them.
                    oc.setDoTraceroute(value.equals("true"));
                } else if (key.equals("dasu.doAnaLookup")) {
                    oc.setDoAnaLookup(value.equals("true"));
                } else if (key.equals("dasu.stats.peerUpdate")) {
                    oc.setPeerUpdateIntervalSec(Integer.valueOf(value));
                } else if (key.equals("dasu.reportingTimeout")) {
                    oc.setReportingTimeout(Integer.valueOf(value));
                } else if (key.equals("dasu.maxPings")) {
                    oc.setMaxPings(Integer.valueOf(value));
                } else if (key.equals("dasu.streamDebug")) {
                    oc.setStreamDebug(value.equals("true"));
                } else if (key.equals("dasu.visualize")) {
                    oc.setVisualize(value.equals("true"));
                } else if (key.equals("dasu.ignoreStateChangeRST")) {
                    oc.setIgnoreStateChangeRST(value.equals("true"));
                } else if (key.equals("dasu.sampleInterval")) {
                    oc.setSampleInterval(Integer.valueOf(value));
                    // The sample interval is stored in seconds and copied to RSTPacketStats in
                    // milliseconds, for example 30 becomes 30000. This must follow the setter so
                    // it reads the new value.
                    RSTPacketStats.INTERVAL = oc.getSampleInterval() * 1000;
                } else if (key.equals("dasu.override")) {
                    oc.setOverride(value.equals("true"));
                } else if (key.equals("dasu.pctDiffTrigger")) {
                    oc.setPctDiffTrigger(Integer.valueOf(value));
                } else if (key.equals("dasu.suppressWarnings")) {
                    oc.setSuppressWarnings(value.equals("true"));
                } else if (key.equals("dasu.globalOverride")) {
                    oc.setGlobalOverride(value.equals("true"));
                } else if (key.equals("dasu.enableAzureusSpeedTest")) {
                    oc.setEnableAzureusSpeedTest(value.equals("true"));
                } else if (key.equals("dasu.inference.version")) {
                    // Parsed as a float, so a value like "2.1" is accepted here, unlike the
                    // integer settings.
                    oc.setInferenceVersion(Float.valueOf(value));
                } else if (key.equals("dasu.schedulerInterval")) {
                    oc.setSchedulerInterval(Integer.valueOf(value));
                } else if (key.equals("dasu.messageManagerInterval")) {
                    oc.setMessageManagerInterval(Integer.valueOf(value));
                } else if (key.equals("dasu.AMECheckupInterval")) {
                    oc.setAMECheckupInterval(Integer.valueOf(value));
                } else if (key.equals("dasu.stateChangeRSTInterval")) {
                    oc.setStateChangeRSTInterval(Integer.valueOf(value));
                } else if (key.equals("dasu.AMCSleepInterval")) {
                    oc.setAMCSleepInterval(Integer.valueOf(value));
                } else if (key.equals("dasu.db.managerSleepInterval")) {
                    oc.setDBManagerSleepInterval(Integer.valueOf(value));
                } else if (key.equals("dasu.db.staticFlushInterval")) {
                    oc.setDbStaticFlushInterval(Integer.valueOf(value));
                } else if (key.equals("dasu.managerSleepInterval")) {
                    oc.setManagerSleepInterval(Integer.valueOf(value));
                } else if (key.equals("dasu.maxLogEntries")) {
                    oc.setMaxLogEntries(Integer.valueOf(value));
                } else if (key.equals("dasu.maxHistoricSignals")) {
                    oc.setMaxHistoricSignals(Integer.valueOf(value));
                } else if (key.equals("dasu.maxNumEntriesPerHistoricSignal")) {
                    oc.setMaxNumEntriesPerHistoricSignal(Integer.valueOf(value));
                } else if (key.equals("dasu.runExperiments")) {
                    oc.setRunExperiments(value.equals("true"));
                } else if (key.equals("dasu.RSTimeWindowSize")) {
                    oc.setRSTimeWindowSize(Integer.valueOf(value));
                } else if (key.equals("dasu.timeSpan")) {
                    oc.setTimeSpan(Integer.valueOf(value));
                } else if (key.equals("dasu.stats.dnsTimeout")) {
                    oc.setDnsTimeout(Integer.valueOf(value));
                }
            } catch (Exception e) {
                System.err.println("Error processing property...");
                e.printStackTrace();
            } catch (Error e) {
                System.err.println("Error processing property...");
                e.printStackTrace();
            }
        }

	}

	/**
	 * Nothing stays open between calls: each request in getResponse opens and closes its own
	 * connection.
	 */
	public void disconnect() {

	}

	@Override
	public void doCreateTable(String s) throws SQLException, IOException,
			ClassNotFoundException {
		throw new RuntimeException("Not supported!");
	}

	@Override
	public int doInsert(String insert, String select) throws IOException,
			ClassNotFoundException, SQLException {
		throw new RuntimeException("Not supported!");
	}

	/**
	 * Not supported by this reporter.
	 */
	public int getNextPosition() {
		throw new RuntimeException("Not supported!");
	}

	/**
	 * Not supported by this reporter.
	 */
	public int getRecordingInterval(String columnName) {
		throw new RuntimeException("Not supported!");
	}

	/**
	 * Not supported by this reporter.
	 */
	public synchronized boolean insertDataTransferResult(long time, int experimentId, byte type, int size,
			int sourceId, int destId, int currentId, double raceResultPrimary, 
			double raceResultSecondary) {
		throw new RuntimeException("Not supported!");
	}

	/**
	 * Return the server's response, or null if nothing could be sent.
	 */
	private String sendData(String header) {
		// Used for requests whose reply is wanted as text, such as ISP lookups. The whole request
		// goes in header with an empty body. It returns null when sending is disabled, when
		// canConnect blocks, or on an IOException, and unlike the other overload it does not
		// record a failure time itself.
		try {
            if (!canSendData) {
                return null;
            }

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            return getResponse(header, data);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
        } /* Do nothing. Let it continue.  */

        return null;
	}

	/**
	 * Return 0 or the value sent back by the server if successful, -1 otherwise.
	 */
	private long sendData(String header, ByteArrayOutputStream data) {
		// A null data is replaced by an empty buffer, so callers can put the whole request in
		// header.
		try {
            if (!canSendData) {
                return -1;
            }

            if (data == null) {
                data = new ByteArrayOutputStream();
            }

            String response = getResponse(header, data);

            // An empty or missing reply counts as failure; null comes back when canConnect is
            // blocking or when every server attempt failed.
            if (response == null || response.length() == 0) {
                return -1;
            } else if (response.contains("Error")) {
                data.reset();
                return -1;
            } else if (response.contains("Fail")) {
                data.reset();
                updateLastFailTime();
                return -1;
            } else if (response.contains("Success")) {
                data.reset();
                return 0;
            } else if (response.length() > 0) {
                /* Get a return value from server. */
                if (header.equals("type=config")) {
                    updateConfig();
                    return 0;
                } else {
                    try {
                        if (data != null && data.size() > 0) {
                            data.reset();
                        }

                        // A numeric reply has the form "length:value". For "3:512", the pair is
                        // ["3","512"], the value has 3 characters, so 512 is returned; "4:512" or
                        // "512" gives -1. makeId gets its ids through this path.
                        String[] pair = response.split("\\:");
                        if (pair.length != 2) {
                            return -1;
                        }

                        int size = Integer.parseInt(pair[0]);
                        if (pair[1].length() != size) {
                            return -1;
                        } else {
                            return Integer.parseInt(pair[1]);
                        }
                    } catch (NumberFormatException e) {
                        return -1;
                    }
                }
            } else {
                // No nothing.
                return -1;
            }
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			updateLastFailTime();
		} finally {
			// The buffer is emptied on every path, failures included, so rows that were not
			// accepted are dropped instead of being kept for a retry.
			if (data != null) {
				data.reset(); // Reset anyways.
			}
		}

		return -1;
	}

	public synchronized void updateLastFailTime() {
		// Adds jitter of up to half the interval either way. With a 60-second interval and a
		// random draw of 0.9, the offset is 60000*(0.5-0.9) = -24000 ms, so sending is blocked
		// until 36 s after the failure; across all draws the block lasts between 30 and 90 s.
		lastFailTime = System.currentTimeMillis() + (long) (1000 * DasuConfiguration.getInstance()
				.getDbReconnectInterval() * (.5 - Main.getRandom()
						.nextDouble()));
		// Forces connect to request config again once sending resumes.
		hasConfig = false;
	}

	/**
	 * Passing -1 lifts the reconnect block at once.
	 */
	public synchronized void setLastFailTime(long val) {
		lastFailTime = val;
	}

	/**
	 * Returns null without contacting anyone while canConnect is blocking. Only URL parsing and
	 * openConnection failures make it switch server. For HTTP, openConnection does not reach the
	 * network; an IOException from the actual connect or exchange leaves the method and is handled
	 * by the caller.
	 */
	private String getResponse(String header, ByteArrayOutputStream data)
			throws IOException {
		if (canConnect()) {
			URL url = null;
			URLConnection urlConn = null;
			InputStream is = null;
			int count = 0;

			// Each failed attempt replaces currentUrl with a different random server before
			// looping back.
			tryAgain:
			while (true) {
				try {
					url = new URL(currentUrl);
				} catch (MalformedURLException e2) {
					currentUrl = getNewRandomUrl(currentUrl);
					count++;
					// Gives up after as many switches as there are servers: with 3 entries, the
					// third failure makes count 3 and ends the loop, recording a failure time.
					// With a single entry, the first failure ends it.
					if (count >= urls.size()) {
						updateLastFailTime();
						return null; // No hope. Sorry.
					}
					continue tryAgain;
				}

				try {
					urlConn = url.openConnection();
				} catch (IOException e2) {
					currentUrl = getNewRandomUrl(currentUrl);
					count++;
					if (count >= urls.size()) {
						updateLastFailTime();
						return null; // No hope. Sorry.
					}
					continue tryAgain;
				}

				// Cleared as soon as a connection object exists, before anything is sent. A
				// failure later in this exchange is recorded only if the caller calls
				// updateLastFailTime.
				lastFailTime = -1L; // Reset.

				try {
					// The header is converted to bytes here; data already holds encoded rows.
					byte[] headerB = DEFAULT_CHARSET.encode(header).array();
					byte[] dataB = data.toByteArray();
					int rawLength = headerB.length + dataB.length;
					urlConn.setDoInput(true);
					urlConn.setDoOutput(true);
					urlConn.setUseCaches(false);
					urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					urlConn.setRequestProperty("accept-encoding", "gzip");
					// Compression applies only to bodies of at least 150 bytes and only after a
					// reply from this server showed gzip. The same test decides below whether to
					// wrap the stream, so the Content-Encoding header and the body agree.
					if (rawLength >= 150 && useGzip) {
						urlConn.setRequestProperty("Content-Encoding", "gzip");
					}

					OutputStream os = urlConn.getOutputStream();
					if (useGzip && rawLength >= 150) {
						os = new GZIPOutputStream(os);
					}
					os.write(headerB);
					if (data.size() > 0) {
						os.write(dataB);
					}
					// finish writes the gzip trailer before the stream is flushed and closed.
					if (useGzip && os instanceof GZIPOutputStream) {
						((GZIPOutputStream) os).finish();
					}
					os.flush();
					os.close(); // Closes all the way through.

					/* Determine using Gzip for subsequent times*/
					Map<String, List<String>> headers = urlConn.getHeaderFields();
					// getHeaderFields makes the connection read the reply headers. Any header
					// value exactly equal to "gzip" turns compression on, and that flag then also
					// decides whether this reply is read through a GZIPInputStream.
					for (Map.Entry<String, List<String>> ent : headers.entrySet()) {
						for (String s : ent.getValue()) {
							if (s.equals("gzip")) {
								useGzip = true;
								break;
							}
						}
						if (useGzip) {
							break;
						}
					}

					is = urlConn.getInputStream();
					if (useGzip) {
						is = new GZIPInputStream(is);
					}
					// The reply is read one byte at a time, each byte cast straight to a char, so
					// it is handled as single-byte text.
					StringBuffer sb = new StringBuffer();
					byte[] b = new byte[1];
					boolean eof = false;
					int readCount = 0;
					while (!eof) {
						int c = is.read(b);
						if (c >= 0) {
							sb.append(((char) b[0]));
							readCount++;
							// Reading stops once 10001 characters are held; readCount reaches
							// 10001 on that byte and the loop breaks, returning what was read.
							if (readCount > 10000) {
								System.out.println("Something wrong!?");
								break;
							}
						} else {
							break;
						}
					}
					is.close();

					return sb.toString();
				} finally {
					// Closes the reply stream again when an exception skipped the close above.
					if (is != null)
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Clears useGzip first because gzip support is learned separately for each server.
	 */
	private String getNewRandomUrl(String oldUrl) {
		useGzip = false;
		String thisUrl = oldUrl;
		TreeMap<Double, String> map = urls;
		// With one server there is nothing to switch to, so the old URL is returned as is.
		if (map.size() <= 1) {
			return thisUrl;
		}

		// Draws until the pick differs from oldUrl. With keys {0.3: A, 1.0: B} and oldUrl A, a
		// draw of 0.25 picks A again and repeats, while 0.7 picks B. If the draw is above every
		// key, thisUrl keeps its previous value and the loop draws again.
		do {
			double val = Main.getRandom().nextDouble();
			Iterator<Double> dIt = map.keySet().iterator();

			while (dIt.hasNext()) {
				Double percent = dIt.next();
				if (val <= percent) {
					thisUrl = map.get(percent);
					break;
				}
			}
		} while (thisUrl.equals(oldUrl));

		return thisUrl;
	}

	/**
	 * Record dynamic download stats.
	 */
	public synchronized boolean insertDownloadStatDynamic(int selfId, int downloadId, 
			long timeRecorded, int numPeers, 
			float availability, int completed, int discarded, 
			int downloadRate, int uploadRate,
			int shareRatio, int numKnownNonSeeds, int numKnownSeeds, int state, int priority,
			long downloaded, long uploaded,
			int position, int totalNumKnownNonSeeds, 
			int totalNumKnownSeeds, long hashFails, 
			int connectedSeeds, int connectedLeechers, long swarmPeerSpeed) {

		// When configuration turns database sending off, this reports success without writing
		// anything.
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        // An unmapped local id means the server id is not known yet, so the row is dropped and
        // false returned.
        if (!peerIds.containsKey(selfId)) {
            return false;
        }

        selfId = peerIds.get(selfId);

        ByteArrayOutputStream baos = dsdBaos;
        // The field order differs from the parameter order: position comes before downloaded and
        // uploaded, and the UUID sits between hashFails and connectedSeeds. The server reads
        // fields by position, so the order must not change on one side alone.
        String out = selfId + ";" + downloadId + ";" + timeRecorded + ";" + numPeers + ";" + formatDouble(availability) + ";" +
        		completed + ";" + discarded + ";" + downloadRate + ";" + uploadRate + ";" +
        		shareRatio + ";" + numKnownNonSeeds + ";" + numKnownSeeds + ";" + state + ";" +
        		priority + ";" + position + ";" + downloaded + ";" + uploaded + ";" +
        		totalNumKnownNonSeeds + ";" + totalNumKnownSeeds + ";" + hashFails + ";" + DasuConfiguration.getInstance().getUUIDid() + ";" + connectedSeeds
        		+ ";" + connectedLeechers + ";" + swarmPeerSpeed + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// With POST_THRESHOLD at 1, this posts every row as soon as it is written. The result is
		// true only when sendData returns 0 or a parsed value.
		if (baos.size() > POST_THRESHOLD) {
			long response = sendData(DSD_HEADER, baos);
			if (response >= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Insert summary stats about download.
	 */
	public synchronized boolean insertDownloadStatSummary(int selfId, int downloadId, long currentTime,
			long downloadingTime, long seedingTime,
			int maxDownloadRateLimit, int maxUploadLimit,
			long totalUploaded, long totalDownloaded,
			long size, long pieceSize) {

		// Same buffer-then-post flow as the dynamic stats, with one row per call in dssBaos.
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

		if (!peerIds.containsKey(selfId)) {
            return false;
        }
		selfId = peerIds.get(selfId);

		ByteArrayOutputStream baos = dssBaos;
		String out = selfId + ";" + downloadId + ";" + currentTime + ";" +
				downloadingTime + ";" + seedingTime + ";" +
				maxDownloadRateLimit + ";" + maxUploadLimit + ";" +
				totalUploaded + ";" + totalDownloaded + ";" +
				size + ";" + pieceSize + ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD) {
			if (sendData(DSS_HEADER, baos) >= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Report events.
	 */
	public synchronized boolean insertEvent(int customerId, int edgeId, int peerId, int eventType,
			long time, int timeZoneId) {
		// The ids here are written as given, without mapping through peerIds, so callers must pass
		// server-side ids.
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

		ByteArrayOutputStream baos = eventBaos;
		String out = customerId + ";" + edgeId + ";" + peerId + ";" +
				eventType + ";" + time + ";" + timeZoneId +
				";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD) {
			long response = sendData(EVENT_HEADER, baos);
			if (response >= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Insert local peer dynamic stats.
	 */
	public synchronized boolean insertLocalPeerStatDynamic(
			int selfId, long currentTime, int uploadRate, int downloadRate,
			int maxDownloadRate, int maxUploadRate, boolean isAutoSpeed, int rst,
			int numConnections, int passiveOpens, int activeOpens,
			int failedConns, int numTorrents,
			int numSeedingTorrents, int numLeechingTorents, int numConnectedSeeds, int numConnectedLeechers,
			long bytesSentLpsd, long bytesReceivedLpsd, long bytesSentNetstat, long bytesReceivedNetstat, 
			long swarmPeerSpeed, long numberOfActiveConnections, long totalBytesSent, long totalBytesReceived, 
			long totalPacketsSent, long totalPacketsReceived, long uptime) {

		// Booleans in this row are written as 1 or 0, and the UUID is placed after failedConns,
		// before the torrent counts.
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        if (!peerIds.containsKey(selfId)) {
            return false;
        }

		selfId = peerIds.get(selfId);

		ByteArrayOutputStream baos = lpsdBaos;
		String out = selfId + ";" + currentTime + ";" + uploadRate + ";" + downloadRate
				+ ";" + (isAutoSpeed ? 1 : 0) + ";" + rst + ";" + numConnections
				+ ";" + passiveOpens + ";" + activeOpens + ";" + failedConns
				+ ";" + DasuConfiguration.getInstance().getUUIDid() + ";" + numTorrents
				+ ";" + numSeedingTorrents + ";" + numLeechingTorents
				+ ";" + numConnectedSeeds + ";" + numConnectedLeechers
				+ ";" + bytesSentLpsd + ";" + bytesReceivedLpsd + ";" + bytesSentNetstat + ";" + bytesReceivedNetstat
				+ ";" + swarmPeerSpeed + ";" + numberOfActiveConnections + ";" + totalBytesSent + ";" + totalBytesReceived
				+ ";" +  totalPacketsSent + ";" + totalPacketsReceived + ";" + uptime + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD) {
			long response = sendData(LPSD_HEADER, baos);
			if (response >= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * 
	 * @param selfId
	 * @param uptime
	 * @param maxUploadRate
	 * @param maxDownloadRate
	 * @param maxPeerConnectionsGlobal
	 * @param maxPeerConnectionsPerTorrent
	 * @param maxPeerConnectionsPerTorrentSeeding
	 * @param maxUploadRateSeeding
	 * @param maxSeedsPerTorrent
	 * @param lazyBitfield
	 * @param requireEncryption
	 * @param encryptionMinLevel
	 * @param allowNonEncryptedOUT
	 * @param allowNonEncryptedIn
	 * @param useCryptoPortExtension
	 * @param tcpPortIn
	 * @param udpPortIn
	 * @return True if no errors. False otherwise.
	 */
	public synchronized boolean insertLocalPeerStatStatic(int selfId, 
			long uptime,
			int maxUploadRate,
			int maxDownloadRate,
			int maxPeerConnectionsGlobal,
			int maxPeerConnectionsPerTorrent,
			int maxPeerConnectionsPerTorrentSeeding,
			int maxUploadRateSeeding,
			int maxSeedsPerTorrent,
			int lazyBitfield,
			int requireEncryption,
			String encryptionMinLevel,
			int allowNonEncryptedOUT,
			int allowNonEncryptedIn,
			int useCryptoPortExtension,
			int tcpPortIn,
			int udpPortIn) {

		// Returns false when sending is off, whereas most dynamic inserts return true in that
		// case, so callers reading the result must tell the two apart.
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return false;
        }

        if (!peerIds.containsKey(selfId)) {
            return false;
        }
        selfId = peerIds.get(selfId);
		ByteArrayOutputStream baos = lpssBaos;
		// The timestamp is taken at write time from Util.currentGMTTime, not passed in.
		String out = selfId + ";" + uptime + ";" + maxUploadRate + ";" + maxDownloadRate
				+ ";" + Util.currentGMTTime() + ";" + DasuConfiguration.getInstance().getUUIDid()
				+ ";" + maxPeerConnectionsGlobal + ";" + maxPeerConnectionsPerTorrent + ";" + maxPeerConnectionsPerTorrentSeeding + ";" +
				maxUploadRateSeeding + ";" + maxSeedsPerTorrent + ";" + lazyBitfield + ";" + requireEncryption + ";" + 
				encryptionMinLevel + ";" + allowNonEncryptedOUT + ";" + allowNonEncryptedIn + ";" + 
				useCryptoPortExtension + ";" + tcpPortIn + ";" + udpPortIn + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD) {
			if (sendData(LPSS_HEADER, baos) >= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Report ping results.
	 *
	 * @param sourceId
	 * @param destId
	 * @param rtt
	 * @param time
	 * @param destType
	 */
	public synchronized boolean insertPingResultDasu(int sourceId, 
            int destId, float rtt, long time, int destType, int taskId) {
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        // Both endpoints must be mapped; if either is missing nothing is written.
        if (!peerIds.containsKey(destId) || !peerIds.containsKey(sourceId)) {
            return false;
        }

        destId = peerIds.get(destId);
        sourceId = peerIds.get(sourceId);
		ByteArrayOutputStream baos = pingDasuBaos;
		// The float rtt is widened to double before formatDouble, so 0.1f becomes
		// 0.10000000149011612 and is cut to "0.1000000".
		String out = sourceId + ";" + destId + ";" + formatDouble(rtt) + ";"
				+ time + ";" + destType + ";"
						+ taskId + ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD) {
			long response = sendData(PING_HEADER_DASU, baos);
			if (response >= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * 
	 * @param selfId
	 * @param peerId
	 * @param currentTime
	 * @param bytesReceivedFromPeer
	 * @param bytesSentToPeer
	 * @param currentReceiveRate
	 * @param currentSendRate
	 * @param isSeed
	 * @param ping
	 * @param isInterested
	 * @param isInteresting
	 * @return
	 */
	public synchronized boolean insertRemotePeerStatDynamic(
			int selfId, int peerId, long currentTime, int bytesReceivedFromPeer,
			int bytesSentToPeer, int currentReceiveRate, int currentSendRate, boolean isSeed,
			double ping, boolean isInterested, boolean isInteresting) {

		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        if (!peerIds.containsKey(selfId) || !peerIds.containsKey(peerId)) {
            return false;
        }

        selfId = peerIds.get(selfId);
        peerId = peerIds.get(peerId);

		ByteArrayOutputStream baos = rpsdBaos;
		// Booleans here are written as "true"/"false", not 1/0 as in other rows, so the server
		// parses these columns differently.
		String out = selfId + ";" + peerId + ";" + currentTime + ";" + bytesReceivedFromPeer
				+ ";" + bytesSentToPeer + ";" + currentReceiveRate + ";" + currentSendRate
				+ ";" + isSeed + ";" + formatDouble(ping) + ";" + isInterested
				+ ";" + isInteresting + ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD) {
			long response = sendData(RPSD_HEADER, baos);
			if (response >= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Insert remote peer stats that do not change often..
	 *
	 * @param peerId
	 * @param peerClient
	 * @param uptime
	 * @param tcpPort
	 * @param udpPort
	 * @param sameCluster
	 * @param type
	 * @param pieceSize 
	 * @return True if no errors. False otherwise.
	 */
	public synchronized boolean insertRemotePeerStatStatic(
			int selfId, int peerId, int peerClient, long uptime,
			int tcpPort, int udpPort,
			boolean sameCluster, int type, String encryption, long pieceSize) {

		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return false;
        }

		// The peer client id needs a mapping as well as both peers.
		if (!peerIds.containsKey(selfId) || 
				!peerIds.containsKey(peerId) || 
				!peerClientIds.containsKey(peerClient)) {
			return false;
		}
		selfId = peerIds.get(selfId);
		peerId = peerIds.get(peerId);
		peerClient = peerClientIds.get(peerClient);

		ByteArrayOutputStream baos = rpssBaos;
		String out = selfId + ";" + peerId + ";" + peerClient + ";" + uptime
				+ ";" + tcpPort + ";" + udpPort + ";" + (sameCluster ? "1" : "0")
				+ ";" + Util.currentGMTTime() + ";" + DasuConfiguration.getInstance().getUUIDid() + ";" + type 
				+ ";" + encryption + ";" + pieceSize + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD) {
			if (sendData(RPSS_HEADER, baos) >= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Not synchronized, unlike the remote-peer inserts, although it writes the shared
	 * httpDasuBaos.
	 */
	public boolean insertHttpResultDasu(
			int sourceId, int urlId, double downloadDuration, double downloadSpeed,
			long time, int noBytes,
			int taskId) {

		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

		if (!peerIds.containsKey(sourceId) || !urlIds.containsKey(urlId)) {
            return false;
		}

		sourceId = peerIds.get(sourceId);
		urlId = urlIds.get(urlId);

		ByteArrayOutputStream baos = httpDasuBaos;
		// noBytes is written before time, the reverse of the parameter order.
		String out = sourceId + ";" + urlId + ";" + formatDouble(downloadDuration) + ";"
				+ formatDouble(downloadSpeed) + ";" + noBytes + ";" + time + ";"
						+ taskId + ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD) {
			long response = sendData(HTTP_HEADER_DASU, baos);
			if (response >= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Report which public and private DNS servers are in use.
	 */
	public boolean insertDnsMapping(int myId, int publicDns, int privateDns, String type, int order, long timeRecorded) {
		// Not gated by the send-to-database setting. The whole request is built in the header and
		// posted at once with no buffer, and the type text is sent without encoding.
		if (peerIds.containsKey(myId) && dnsIds.containsKey(publicDns) && dnsIds.containsKey(privateDns)) {
			myId = peerIds.get(myId);
			publicDns = dnsIds.get(publicDns);
			privateDns = dnsIds.get(privateDns);
			String data = "type=dnsMapping&data=" + myId + ";" + publicDns + ";" + privateDns + ";" + type + ";" + order + ";" + timeRecorded + ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
			long response = sendData(data, null);
			if (response >= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * query, type, options and response are written raw, so a ';' inside them adds fields to the
	 * row.
	 */
	public boolean insertDnsResult(
			int myId, int dnsId, 
			long requestTime, long responseTime, String query, String type,
			String options, String response, boolean failed, long taskId) {

		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        if (peerIds.containsKey(myId) && dnsIds.containsKey(dnsId)) {
            myId = peerIds.get(myId);
            dnsId = dnsIds.get(dnsId);

            ByteArrayOutputStream baos = dnsDasuBaos;
            String out = myId + ";" + dnsId + ";" + requestTime + ";"
            		+ responseTime + ";" + query + ";" + type
            		+ ";" + options + ";" + response + ";" 
            		+ (failed ? "1" : "0") + ";" + taskId
            		+ ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
            try {
                baos.write(DEFAULT_CHARSET.encode(out).array());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (baos.size() > POST_THRESHOLD) {
                long resp = sendData(DNS_HEADER_DASU, baos);
                if (resp >= 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }

    }

	/**
	 * Posts at once whatever POST_THRESHOLD is. The char type is appended as its character, not
	 * its code.
	 */
	public boolean insertSpeedTestResult(
			int sourceId, long testTime,
			int downloadSpeed, int uploadSpeed, 
			int encryption, char type, int downloadSpeedNetstat, int uploadSpeedNetstat) {
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        if (!peerIds.containsKey(sourceId)) {
            return false;
        }

        sourceId = peerIds.get(sourceId);

		ByteArrayOutputStream baos = speedTestBaos;
		String out = sourceId + ";" + testTime + ";" + downloadSpeed
				+ ";" + uploadSpeed + ";" + encryption + ";" + type
				+ ";" + DasuConfiguration.getInstance().getUUIDid() + ";" + downloadSpeedNetstat + ";"  + uploadSpeedNetstat + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Always report speedtest results.
		long response = sendData(SPEED_TEST_HEADER, baos);
		if (response >= 0) {
            return true;
        } else {
            return false;
        }
	}

	// Upload UPnP test results.
	public boolean insertUpnpTestResult(
			int sourceId, long testTime,
			int port, String protocol, int success) {
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        if (!peerIds.containsKey(sourceId)) {
            return false;
        }

        sourceId = peerIds.get(sourceId);

		ByteArrayOutputStream baos = upnpTestBaos;
		String out = sourceId + ";" + testTime + ";" + port
				+ ";" + protocol + ";" + success
				+ ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Always report upnp test results.
		long response = sendData(UPNP_TEST_HEADER, baos);
		if (response >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This is for trace start.
	 *
	 * @param sourceId
	 * @param destId
	 * @param time
	 * @param entries
	 * @param taskId
     */
	public synchronized long insertTraceEntry(int sourceId, int destId, long time, int entries, int taskId) {
		// Returns -1 when sending is off or an id is unmapped, and 0 once the row is buffered. No
		// server entry id is obtained, and the trace is not posted until the next trace start or a
		// flush.
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
			return -1;
		}

		if (!peerIds.containsKey(sourceId) || !peerIds.containsKey(destId)) {
            return -1;
        }

		sourceId = peerIds.get(sourceId);
		destId = peerIds.get(destId);
		ByteArrayOutputStream baos = tedBaos;
		// Posts the previous trace, its start row plus hop rows, before starting a new one.
		// sendData empties the buffer on every path, so the new start row normally gets the
		// TE_HEADER prefix.
		if (baos.size() > POST_THRESHOLD) {
			sendData("", baos);
		}
		// The hop count is sent one higher than passed in, so 5 becomes 6.
		entries++;
		String s;
		if (tedBaos.size() == 0) {
			s = TE_HEADER + sourceId + ";" + destId + ";" + time + ";"
					+ entries + ";" + taskId + ";" + DasuConfiguration.getInstance().getUUIDid()
					+ "\n";
		} else {
			// Reached only if the buffer held bytes but no more than POST_THRESHOLD, so this row
			// joins an existing body without a prefix.
			s = sourceId + ";" + destId + ";" + time + ";" + entries
					+ ";" + taskId + ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
		}
		try {
			baos.write(DEFAULT_CHARSET.encode(s).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Not synchronized, unlike insertTraceEntry, although it shares sedBaos with the synchronized
	 * insertScrapeEntryData. Returns -1 when off or unmapped, 0 once buffered.
	 */
	public long insertScrapeEntry(
			String type, int myId, String url, String hash, int entries, int numSeeds,
			int numLeechers, int taskId, long time) {
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
			return -1;
		}

		if (!peerIds.containsKey(myId)) {
            return -1;
        }
		myId = peerIds.get(myId);
		ByteArrayOutputStream baos = sedBaos;
		// Posts the previous scrape's rows first, so each body holds one scrape start and its peer
		// rows.
		if (baos.size() > POST_THRESHOLD) {
			sendData("", baos);
		}
		int typeId = -1;
		// The source is coded as DHT 3, TRACKER_ANNOUNCE 2, TRACKER_SCRAPE 1, and any other text
		// -1.
		if (type.equals("DHT")) {
			typeId = 3;
		} else if (type.equals("TRACKER_ANNOUNCE")) {
			typeId = 2;
		} else if (type.equals("TRACKER_SCRAPE")) {
			typeId = 1;
		}
		String s;
		if (sedBaos.size() == 0) {
			// The tracker URL is URL-encoded so its own '&' and ';' cannot break the form body or
			// the row; hash is sent raw.
			s = SE_HEADER + myId + ";" + typeId + ";" + URLEncoder.encode(url, DEFAULT_CHARSET) + ";" + hash + ";"
					+ entries + ";" + numSeeds + ";" + numLeechers + ";" + time + ";"
					+ taskId + ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
		} else {
			s = myId + ";" + typeId + ";" + URLEncoder.encode(url, DEFAULT_CHARSET) + ";" + hash + ";" +
					entries + ";" + numSeeds + ";" + numLeechers + ";" + time + ";"
					+ taskId + ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
		}
		try {
			baos.write(DEFAULT_CHARSET.encode(s).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Posts whatever sedBaos holds with an empty header, relying on its first row to carry
	 * SE_HEADER.
	 */
	public void flushScrapes() {
		sendData("", sedBaos);
	}

	/**
	 * Appends one hop row to tedBaos: mapped router id and formatted rtt for each hop, all on one
	 * line. For mapped routers [7, 9] and rtts [1.5, 2.25] the line is "7;1.5;9;2.25". Every
	 * router must be mapped before anything is written. entryId is not written, and myRouterIds
	 * needs at least as many entries as te.rtt.
	 */
	public synchronized boolean insertTraceEntryData(long entryId, int[] myRouterIds, TraceEntry te) {
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        int[] dbRouterIds = new int[myRouterIds.length];
        for(int i = 0; i < myRouterIds.length; i++ ) {
            if (!routerIds.containsKey(myRouterIds[i])) {
                return false;
            } else {
                dbRouterIds[i] = routerIds.get(myRouterIds[i]);
            }
        }

        ByteArrayOutputStream baos = tedBaos;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < te.rtt.length; i++) {
            sb.append(dbRouterIds[i]);
            sb.append(";");
            sb.append(formatDouble(te.rtt[i].floatValue()));
            if (i == te.rtt.length - 1) {
                sb.append("\n");
            } else {
                sb.append(";");
            }
        }
		try {
			baos.write(DEFAULT_CHARSET.encode(sb.toString()).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Appends "entryId;peerId;tcp;udp" under the current scrape start row in sedBaos; it never
	 * posts by itself.
	 */
	public synchronized boolean insertScrapeEntryData(
			long entryId, int peerId, int tcp, int udp) {
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        if (!peerIds.containsKey(peerId)) {
            // Prints both peer tables and the lookup for diagnosis, then drops the row.
            System.out.println(peerIds);
            System.out.println(peerMap);
            System.out.println("not in peerid!! why? |" + peerId
            		+ " " + peerIds.containsKey((int) peerId)
            		+ " " + peerIds.get(10L) + "|\n\n\n\n");
            return false;
        }

        peerId = peerIds.get(peerId);
        ByteArrayOutputStream baos = sedBaos;
        StringBuffer sb = new StringBuffer();
        sb.append(entryId + ";" + peerId + ";" + tcp + ";" + udp
        	+ "\n");
		try {
			baos.write(DEFAULT_CHARSET.encode(sb.toString()).array());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Not gated by the send-to-database setting. The DNS id is written first, then the peer id.
	 */
	public synchronized boolean insertDnsTimeout(
			int myDnsId, int myId, long startTime, long endTime, int giveUp) {
		if (peerIds.containsKey(myId) && dnsIds.containsKey(myDnsId)) {
            myDnsId = dnsIds.get(myDnsId);
            myId = peerIds.get(myId);
            ByteArrayOutputStream baos = timeoutDnsBaos;
            String out = myDnsId + ";" + myId
            		+ ";" + startTime + ";" + endTime + ";" + giveUp
            		+ ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
            try {
                baos.write(DEFAULT_CHARSET.encode(out).array());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (baos.size() > POST_THRESHOLD) {
                long response = sendData(TIMEOUT_HEADER_DNS, baos);
                if (response >= 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

	/**
	 * Ask the server for the id of a value. Each call is a round trip to the server.
	 *
	 * @param tableName
	 * @param colName
	 * @param value
     * @return
     */
	public int makeId(String tableName, String colName, String value) {
		// Only the value is URL-encoded; table and column names go raw. The parsed id from the
		// "length:value" reply is returned, or -1.
		String data = "type=makeId&data=" + tableName + ";" + colName
				+ ";" + URLEncoder.encode(value, DEFAULT_CHARSET) + "\n";
		return (int) sendData(data, null);
	}

	/**
	 * Not gated by the send-to-database setting. Extra form fields carry the OS string, plugin
	 * version, inference rule version, local time, time zone and the failed flag as 1/0.
	 */
	public boolean registerUsage(int myId, long GMTTime, String uuid,
			long currentTime, String timeZone, boolean failed) {
		if (!peerIds.containsKey(myId)) {
            return false;
        }

        myId = peerIds.get(myId);

		String data = "type=registerUsage";
		data += "&data=";
		data += myId;
		data += ";";
		data += GMTTime;
		data += ";";
		data += uuid;
		data += "&os=" + getOsString();
		data += "&clientVer=" + Main.getPluginInterface().getPluginVersion();
		data += "&ruleVer=" + DasuConfiguration.getInstance().getInferenceVersion();
		data += "&currTime=" + currentTime;
		data += "&timeZone=" + timeZone;
		data += "&failed=" + (failed ? 1 : 0);
		data += "\n";

		if (sendData(data, null) >= 0) {
            return true;
        } else {
            return false;
        }
	}

	/**
	 * Returns the raw reply text, or null when nothing could be sent.
	 */
	public String getIspInfo(String myIp) {
		String data = "type=getispinfo&data=" + myIp;
		return sendData(data);
	}

	/**
	 * Joins the three JVM properties with ';'; when os.name is missing, the result is "Unknown".
	 */
	public String getOsString() {
		String name = System.getProperty("os.name");
		String version = System.getProperty("os.version");
		String arch = System.getProperty("os.arch");

		if (name != null) {
			return (name + ";" + version + ";" + arch);
		} else {
			return "Unknown";
		}
	}

	public void reportError(Exception e) {}

	public void setExtendedConnection(boolean extend) {}

	/**
	 * Sets the static flag, so every instance stops sending until a new one is constructed.
	 */
	public void stopReporting() {
		canSendData = false;
	}


	public void stop() {
	}

	/**
	 * Starts one SendData thread per non-empty buffer, passing its header, and returns without
	 * waiting; inserts arriving meanwhile can write to the same buffers.
	 */
	public synchronized void flush() {
		Iterator<Pair<String, ByteArrayOutputStream>> bIt = buffers.iterator();
		while (bIt.hasNext()) {
			Pair<String, ByteArrayOutputStream> p = bIt.next();
			if (p.getValue().size() > 0) {
				Thread s = new SendData(p.getKey(), p.getValue());
				s.start();
			}
		}
	}

	@Override
	public Map<String, Integer> makeIdBatch(String tableName, String columnName, List<String> values) {
		// Returns null while sending is off.
		if (!canSendData) {
			return null;
		}
		
		long start = System.currentTimeMillis();
		try {
		HashMap<String, Integer> toReturn = new HashMap<>();
		// The body lists table and column on the first line, then one URL-encoded value per line.
		// The reply is expected to have one "length:id" line per value, in the same order.
		String data = "type=makeIds&data=" + tableName + ";" + columnName + "\n";
		Iterator<String> it = values.iterator();
		while (it.hasNext()) {
			String s = it.next();
			data += URLEncoder.encode(s, DEFAULT_CHARSET) + "\n";
		}

		LinkedList<Integer> keys = sendDataBatch(data);
		if (keys == null) {
			return null;
		}
		Iterator<String> sIt = values.iterator();
		Iterator<Integer> iIt = keys.iterator();
		// Values and ids are paired by position, and values whose id is -1 are skipped. A shorter
		// reply leaves the trailing values out of the map.
		while (sIt.hasNext() && iIt.hasNext()) {
			int id = iIt.next();
			if (id == -1) {
				sIt.next();
				continue;
			}
			toReturn.put(sIt.next(), id);
		}
		return toReturn;
		} finally {
			long l = System.currentTimeMillis() - start;
		}
	}

	/**
	 * Sends the whole request as the header with an empty body. Reply "2:17\nabc" yields [17, -1].
	 * Returns null if no reply came or on an IOException, which also records a failure time.
	 */
	private LinkedList<Integer> sendDataBatch(String data) {
		LinkedList<Integer> toReturn = new LinkedList<>();
		try {
			String s = getResponse(data, new ByteArrayOutputStream());
			if (s == null) {
				return null;
			}

			for (String response : s.split("\\n")) {
				try {
					String[] pair = response.split("\\:");
					if (pair.length != 2) {
						toReturn.add(-1);
					} else {
						int size = Integer.parseInt(pair[0]);
						if (pair[1].length() != size) {
							toReturn.add(-1);
						} else {
							toReturn.add(Integer.parseInt(pair[1]));
						}
					}
				} catch (NumberFormatException e) {
					toReturn.add(-1);
				}
			}
			return toReturn;
		} catch (IOException e) {
			updateLastFailTime();
		}
		return null;
	} 

	/**
	 * Runs once per instance on the finder thread. The map starts as a copy holding the default at
	 * 1.0, and each listed value "base;p" adds base plus the report path at key p; malformed
	 * entries are skipped with a stack trace.
	 */
	private void getUrls() {
		Properties servers = Main.downloadFromURL(SERVER_LIST_LOC, 30000);
		TreeMap<Double, String> found = new TreeMap<>(urls);
		Iterator<Object> sIt = servers.keySet().iterator();
		while (sIt.hasNext()) {
			try {
			String key = (String) sIt.next();
			String value = (String) servers.getProperty(key);
			String[] pair = value.split(";");
			found.put(Double.parseDouble(pair[1]), pair[0] + "/dasu/ws/reportStats.php");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		

		// The default server is dropped once another server is listed, unless a listed server took
		// key 1.0 itself. If no listed key is 1.0, draws above the largest key match nothing.
		if (found.size() > 1 && found.get(1.0).equals(DEFAULT_SERVER)) {
			found.remove(1.0);
		}
		// Publishes the new map in one write, so readers see either the old map or the complete
		// new one.
		urls = found;


		// Picks the starting server with the same cumulative draw as getNewRandomUrl. If the draw
		// is above every key, currentUrl and useGzip stay as they were.
		double val = Main.getRandom().nextDouble();
		Iterator<Double> dIt = found.keySet().iterator();
		while (dIt.hasNext()) {
			Double percent = dIt.next();
			if (val <= percent) {
				useGzip = false; // Reset.
				currentUrl = found.get(percent);
				break;
			}
		}

	}
	
	/**
	 * Cuts, without rounding, any double whose text is longer than 10 characters. Plain form keeps
	 * 9 characters: 0.123456789012 becomes "0.1234567". Scientific form keeps 7 characters plus
	 * the exponent: 1.2345678901234E-5 becomes "1.23456E-5". A minus sign counts toward the
	 * length.
	 */
	private String formatDouble(double d) {
		String s = Double.toString(d);
		if (s.length() > 10) {
			if (s.contains("E")) {
				return s.substring(0, 7) + s.substring(s.indexOf('E'));
			} else {
				return s.substring(0, 9);
			}
		} else {
			return s;
		}
	}

	/**
	 * The three addresses are looked up as peer ids. The report is dropped silently if any is
	 * unmapped, and otherwise posted at once with no buffer.
	 */
	public void reportIpChange(int oldIp, int newIp, int localIp, long currentGMTTime) {
		if (!peerIds.containsKey(oldIp) || !peerIds.containsKey(newIp) || !peerIds.containsKey(localIp)) {
			return;
		}
		oldIp = peerIds.get(oldIp);
		newIp = peerIds.get(newIp);
		localIp = peerIds.get(localIp);
		String data = "type=ipchange&data=" + oldIp + ";" + newIp + ";" + localIp +
				";" + currentGMTTime + ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
		sendData(data, null);
	}


	public boolean insertNdtResultDasu(
			int myId, String osName, String osArch, String osVer, 
			String interfaceName, String javaVer, String server,
			double rate, double rate2, double mylink, int mismatch, double avgrtt, int packetSize,
			int connectionStalledTimes, double connectionIdlePercentage, int packetQueuing, int packetQueuing2,
			double throughputPacketQueueingDetectedPercentage, double connectionReceiverLimitedPercentage,
			double connectionSenderLimitedPercentage, double connectionNetworkLimitedPercentage, int RFC2018,
			int RFC896, int RFC3168, int RFC1323TimeStamping, int RFC1323WindowScaling, int serverScalingFactor,
			int clientScalingFactor, int serverBehindFirewall, int clientBehindFirewall,
			double theoreticalNetworkLimit, double serverBuffer, double serverThroughputLimit,
			double clientBuffer, double clientThroughputLimit,
			long time, int failed, String errorMsg, double c2sRateNetstat, double s2cRateNetstat,
			double networkFlowControlThroughputLimit, int congestion, int congestionSignals,
			int fastRetran, int timeouts, double outOfOrderPercentage, int pktsRetrans, int dupAcksIn, 
			int sACKsRcvd, double packetLoss) {

		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        if (!peerIds.containsKey(myId)) {
            return false;
        }

        myId = peerIds.get(myId);
		ByteArrayOutputStream baos = ndtDasuBaos;
		// Doubles here use Double.toString directly, not formatDouble, so they keep full
		// precision. The row always posts at once.
		String out = myId + ";" + osName + ";" + osArch
				+ ";" + osVer + ";" + interfaceName
				+ ";" + javaVer + ";"  + server
				+ ";" + rate + ";"  + rate2
				+ ";" + mylink + ";"  + mismatch + ";"  + avgrtt
				+ ";" + packetSize + ";"  + connectionStalledTimes
				+ ";" + connectionIdlePercentage + ";"  + packetQueuing + ";"  + packetQueuing2 
				+ ";" + throughputPacketQueueingDetectedPercentage + ";"  + connectionReceiverLimitedPercentage
				+ ";" + connectionSenderLimitedPercentage + ";"  + connectionNetworkLimitedPercentage + ";"  + RFC2018 
				+ ";" + RFC896 + ";"  + RFC3168 + ";"  + RFC1323TimeStamping
				+ ";" + RFC1323WindowScaling + ";"  + serverScalingFactor + ";"  + clientScalingFactor
				+ ";" + serverBehindFirewall + ";"  + clientBehindFirewall + ";"  + theoreticalNetworkLimit
				+ ";" + serverBuffer + ";"  + serverThroughputLimit + ";" + clientBuffer
				+ ";" + clientThroughputLimit + ";" + time + ";" + failed
				+ ";" + DasuConfiguration.getInstance().getUUIDid()
				+ ";" + c2sRateNetstat + ";" + s2cRateNetstat
				+ ";" + networkFlowControlThroughputLimit + ";"
				+ congestion + ";" + congestionSignals
				+ ";" + fastRetran + ";" + timeouts + ";" + outOfOrderPercentage
				+ ";" + pktsRetrans + ";" + dupAcksIn + ";" + sACKsRcvd + ";" + packetLoss + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}

		long response = sendData(NDT_HEADER_DASU, baos);
		if (response >= 0) {
			return true;
		} else {
			return false;
		}
	}


	public boolean insertUserReports(int sourceId, String downloadIds, String comment) {
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        if (!peerIds.containsKey(sourceId)) {
            return false;
        }

        sourceId = peerIds.get(sourceId);
		// ';' becomes ',' so the row keeps its field count, and '&' becomes 'n' so the raw form
		// body is not split into another parameter; spaces become '_'. downloadIds is not changed.
		comment = comment.replace(";", ",");
		comment = comment.replace(" ", "_");
		comment = comment.replace("&", "n");
		ByteArrayOutputStream baos = userCommentsBaos;
		String out = sourceId + ";" + Util.currentGMTTime() + ";"
				+ downloadIds + ";" + comment + ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}

		long response = sendData(USER_COMMENTS_HEADER, baos);
		if (response >= 0) {
			return true;
		} else {
			return false;
		}
	}


	public boolean insertIspInfo(int sourceId, String prefix, String ispname, long timeRecorded) {
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
			return true;
		}

		if (!peerIds.containsKey(sourceId)) {
			return false;
		}

		sourceId = peerIds.get(sourceId);
		// Same replacements as user comments, for the same reasons; prefix is sent raw.
		ispname = ispname.replace("&", "n");
		ispname = ispname.replace(";", ",");
		ispname = ispname.replace(" ", "_");
		ByteArrayOutputStream baos = ispInfoBaos;
		String out = sourceId + ";"
				+ timeRecorded + ";" + prefix + ";"
				+ ispname + ";"  + DasuConfiguration.getInstance().getUUIDid() + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}

		long response = sendData(ISP_INFO_HEADER, baos);
		if (response >= 0) {
            return true;
        } else {
            return false;
        }
	}


	public boolean insertConfigEventDasu(int sourceId, String event, long timestamp) {
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        // Unlike other inserts, an unmapped id is sent as -1 rather than dropping the event.
        if (!peerIds.containsKey(sourceId)) {
            sourceId = -1;
        } else {
            sourceId = peerIds.get(sourceId);
        }
		ByteArrayOutputStream baos = eventDasuBaos;
		String out = sourceId + ";" +
				timestamp + ";" + event + ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}

		long response = sendData(EVENT_DASU_HEADER, baos);
		if (response >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Send user feedback together with a dump.
	 *
	 * @param type
	 * @param name
	 * @param email
	 * @param message
	 * @param dump
	 * @param systime
	 * @param dasuGmtTime
	 * @return
     */
	public boolean insertFeedback(String type, String name, String email,
			String message, String dump, long systime, long dasuGmtTime) {
		// The source id comes from Statistics.updateIdMap instead of a parameter. Not gated by the
		// send-to-database setting. dump must not be null; a null name, email or message is
		// written as the text "null", and a null type becomes "bug".
		int myId = Statistics.getInstance().updateIdMap();
		if (!peerIds.containsKey(myId)) {
			return false;
		}
		int sourceId = peerIds.get(myId);
		dump = dump.replace(";", "|");
		dump = dump.replace("&", "AND");
		if (message != null) {
			message = message.replace(";", ",");
			message = message.replace("&", "and");
		}
		if (name != null) {
			name = name.replace(";", ",");
			name = name.replace("&", "and");
		}
		if (email != null) {
			email = email.replace(";", ",");
			email = email.replace("&", "and");
		}
		if (type == null) {
			type = "bug";
		}
		// Uses a fresh buffer, so a large dump never mixes with buffered rows and is dropped after
		// the single post.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String out = sourceId + ";" + systime + ";" + dasuGmtTime
				+ ";" + type + ";" + name + ";" + email +
				";" + message + ";" + DasuConfiguration.getInstance().getUUIDid() + ";"
				+ dump + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}

		long response = sendData(FEEDBACK_HEADER, baos);

		if (response >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Posts at once, regardless of POST_THRESHOLD.
	 */
	public boolean insertInterference(int sourceId, String type, long timestamp) {
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        if (!peerIds.containsKey(sourceId)) {
			return false;
		}

		sourceId = peerIds.get(sourceId);
		ByteArrayOutputStream baos = interferenceBaos;
		String out = sourceId + ";" +
				timestamp + ";" + type + ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}

		long response = sendData(INTERFERENCE_HEADER, baos);
		if (response >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the threshold, unlike insertInterference; mean is written with plain float text, not
	 * formatDouble.
	 */
	public boolean insertInterferenceEvent(int sourceId, String type,
			long timestamp, long downloadId, long droppedTo, float mean) {
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        if (!peerIds.containsKey(sourceId)) {
            return false;
        }

        sourceId = peerIds.get(sourceId);

        ByteArrayOutputStream baos = interferenceEventBaos;
        String out = sourceId + ";" + timestamp + ";" + type + ";"
        		+ downloadId + ";" + droppedTo + ";" + mean + ";"
        				+ DasuConfiguration.getInstance().getUUIDid() + "\n";
        try {
            baos.write(DEFAULT_CHARSET.encode(out).array());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (baos.size() > POST_THRESHOLD) {
            long response = sendData(INTERFERENCE_EVENT_HEADER, baos);
            if (response >= 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

	/**
	 * Posts every task row at once.
	 */
	public boolean insertTask(int sourceId, long timeStamp, int taskId) { 
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        if (!peerIds.containsKey(sourceId)) {
            return false;
        }

        sourceId = peerIds.get(sourceId);
        ByteArrayOutputStream baos = taskBaos;
        String out = sourceId + ";" + timeStamp + ";" + taskId + ";" + DasuConfiguration.getInstance().getUUIDid()
        		+ "\n";
        try {
            baos.write(DEFAULT_CHARSET.encode(out).array());
        } catch (IOException e) {
            e.printStackTrace();
        } 

        long response = sendData(TASK_HEADER, baos);
		if (response >= 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean insertRSTStat(int sourceId, int destId, long downloadId, int numRst,
			long timeRecorded, int type, int port, String bitTorrentClient, String source,
			int isSeed, int amSeed, int numSeeds, int numPeers, String encryption) {
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
			return true;
		}

		if (!peerIds.containsKey(sourceId) || !peerIds.containsKey(destId)) {
			return false;
		}
		sourceId = peerIds.get(sourceId);
		destId = peerIds.get(destId);
		ByteArrayOutputStream baos = rstStatBaos;
		// The UUID comes before encryption, which ends the row.
		String out = sourceId + ";" +
				destId + ";" + downloadId + ";" +
				timeRecorded + ";" +
				type + ";" + port + ";" + bitTorrentClient + ";"
				+ source + ";" + isSeed + ";" + amSeed
				+	";" + numSeeds + ";" + numPeers + ";" + DasuConfiguration.getInstance().getUUIDid() + ";"
				+ encryption + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (baos.size() > POST_THRESHOLD) {
			long response = sendData(RST_STAT_HEADER, baos);
			if (response >= 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Same row layout as the RST stat without download id, source or count.
	 */
	public boolean insertRemotePeerConnectionStat(int sourceId, int destId,
			long timeRecorded, int type, int port, String bitTorrentClient,
			int isSeed, int amSeed, int numSeeds, int numPeers, String encryption) {
		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
            return true;
        }

        if (!peerIds.containsKey(sourceId) || !peerIds.containsKey(destId)) {
            return false;
        }

        sourceId = peerIds.get(sourceId);
        destId = peerIds.get(destId);
        ByteArrayOutputStream baos = rpcsBaos;
        String out = sourceId + ";" + destId + ";" +
        		timeRecorded + ";" + type + ";" + port + ";" + bitTorrentClient + ";"
        		+ isSeed + ";" + amSeed + ";" + numSeeds + ";" +
        		numPeers + ";" + DasuConfiguration.getInstance().getUUIDid() + ";" + encryption
        		+ "\n";
        try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}
        if (baos.size() > POST_THRESHOLD) {
	        long response = sendData(RPCS_STAT_HEADER, baos);
	        if (response >= 0) {
	            return true;
	        } else {
	        	return false;
	        }
        } else {
        	return true;
        }
    }

	public boolean insertStaticUPnPInfo(int myId, String UpstreamMaxBitRate, String DownstreamMaxBitRate, String NATEnabled,
			String Layer1UpstreamMaxBitRate, String Layer1DownstreamMaxBitRate, String PortMappingEnabled, String WANAccessType,
			String MaximumActiveConnections, String ExternalIPAddress) {

		if (!DasuConfiguration.getInstance().isSendToDatabase()) {
			return true;
		}

		if (!peerIds.containsKey(myId)) {
			return false;
		}

		myId = peerIds.get(myId);

		ByteArrayOutputStream baos = staticUPnPBaos;
		// All UPnP values are strings written raw, and the timestamp is taken at write time.
		String out = myId + ";" + Util.currentGMTTime() + ";"
				+ UpstreamMaxBitRate + ";" + DownstreamMaxBitRate
				+ ";" + NATEnabled + ";" + Layer1UpstreamMaxBitRate
				+ ";" + Layer1DownstreamMaxBitRate + ";" + PortMappingEnabled
				+ ";" + WANAccessType + ";" + MaximumActiveConnections
				+ ";" + ExternalIPAddress
				+ ";" + DasuConfiguration.getInstance().getUUIDid() + "\n";
		try {
			baos.write(DEFAULT_CHARSET.encode(out).array());
		} catch (IOException e) {
			e.printStackTrace();
		}

		long response = sendData(STATIC_UPNP_HEADER, baos);
		if (response >= 0) {
			return true;
		} else {
			return false;
		}
	}
}
