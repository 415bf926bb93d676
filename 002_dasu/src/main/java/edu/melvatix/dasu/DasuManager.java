package edu.melvatix.dasu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import edu.melvatix.dasu.drools.FactMeasurementSystem;
import edu.melvatix.dasu.drools.FactMeasurementUPnP;
import edu.melvatix.dasu.drools.RuleEngine;
import edu.melvatix.dasu.host.Host;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.ame.AMEManager;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.netstat.NetstatBandwidthPerformer;
import edu.melvatix.dasu.profilers.ResourceProfiler;
import edu.melvatix.dasu.stats.NetstatSystemStats;
import edu.melvatix.dasu.stats.UPnPSystemStats;
import edu.melvatix.dasu.timer.DasuCronScheduler;
import edu.melvatix.dasu.util.DasuClassLoader;
import edu.melvatix.dasu.util.NetUtils;
import edu.melvatix.dasu.util.UpdaterV2;
import edu.melvatix.dasu.util.logging.Logging;

/**
 * Starts and stops the client's background parts in the order they need: persistent data, the
 * updater of the UI/rules jar, the resource profiler, the system facts, then (once the updater is
 * ready) the rule engine, the measurement coordinator, the cron scheduler and, when the user
 * allows them, experiments. Its loop refreshes the system facts for the rules.
 */
public class DasuManager implements Runnable {

	private static final String PERSISTENT_DATA_FILE = "dasu.persistent";

	private static DasuManager instance = new DasuManager();

	public static RuleEngine engine;
	public static FactMeasurementSystem systemFact;
	public static FactMeasurementUPnP localNetworkFact;
	public static UpdaterV2 updater;

	private static PersistentData persistentData;
	private static ResourceProfiler resourceProfiler;
	private static DasuClassLoader classLoader;
	private static String classLoaderJar;

	private final ConfigService configService = new ConfigService();
	private volatile boolean running = false;

	/**
	 * The client's link to the configuration server: JSON answers and file downloads.
	 */
	public static class ConfigService {

		/**
		 * GETs the configuration server's path (with its query) and returns the JSON object it
		 * answers, or null on any failure.
		 */
		public JSONObject GETData(String pathAndQuery) {
			String url = DasuConfiguration.DASU_CONFIG_SERVER_HOST + DasuConfiguration.DASU_CONFIG_SERVER_RESOURCE
					+ pathAndQuery;
			try {
				HttpURLConnection con = open(url);
				if (con.getResponseCode() != 200) {
					Logging.debug("CONFIG", "GET %s: HTTP %d", url, con.getResponseCode());
					return null;
				}
				try (InputStreamReader in = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
					Object json = new JSONParser().parse(in);
					return json instanceof JSONObject ? (JSONObject) json : null;
				}
			} catch (Exception e) {
				Logging.debug("CONFIG", "GET %s failed: %s", url, e);
				return null;
			}
		}

		/** Downloads the URL into the file; true when the whole file arrived. */
		public boolean GETFile(String url, String file) {
			try {
				HttpURLConnection con = open(url);
				if (con.getResponseCode() != 200) {
					return false;
				}
				try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					in.transferTo(out);
				}
				return true;
			} catch (Exception e) {
				Logging.error("Download of %s failed: %s", url, e);
				new File(file).delete();
				return false;
			}
		}

		private static HttpURLConnection open(String url) throws Exception {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			return con;
		}
	}

	private DasuManager() {
	}

	public static DasuManager getInstance() {
		return instance;
	}

	public ConfigService getConfigService() {
		return configService;
	}

	/**
	 * Loads classes of the active UI/rules jar; all other classes, those of the probe modules
	 * included, are the class path's (the jar holds none of them).
	 */
	public static synchronized ClassLoader getDasuClassLoader() {
		String jar = updater != null && updater.isReady() ? updater.getJarPath(updater.getVersion()) : "";
		if (classLoader == null) {
			classLoader = new DasuClassLoader(ClassLoader.getSystemClassLoader(), jar);
		} else if (!jar.equals(classLoaderJar)) {
			classLoader.updateJarFile(jar);
		}
		classLoaderJar = jar;
		return classLoader;
	}

	public static PersistentData getPersistentDataManager() {
		return persistentData;
	}

	public static ResourceProfiler getResourceProfiler() {
		return resourceProfiler;
	}

	private static String persistentDataFile() {
		return Host.getInstance().getDir() + File.separator + PERSISTENT_DATA_FILE;
	}

	public void run() {
		running = true;
		DasuConfiguration config = DasuConfiguration.getInstance();
		try {
			Object saved = PersistentData.loadObject(persistentDataFile());
			persistentData = saved instanceof PersistentData ? (PersistentData) saved : new PersistentData();

			updater = new UpdaterV2();
			updater.start();

			resourceProfiler = new ResourceProfiler(config.getResourceProfilerRecordInterval(),
					config.getResourceProfilerLimitUtilizationInterval(), config.getMaxAllowedCpuUtilization(),
					new String[] { "dasu" });
			Host.getInstance().createThread("DasuResourceProfiler", resourceProfiler);

			sampleNetstat();
			systemFact = new FactMeasurementSystem(new NetstatSystemStats());
			localNetworkFact = new FactMeasurementUPnP(new UPnPSystemStats());

			while (!updater.isReady() && running && Main.isActive()) {
				Thread.sleep(500);
			}
			if (!running || !Main.isActive()) {
				return;
			}

			// the scheduler sets the saved cron jobs inactive before the rules register theirs
			Host.getInstance().createThread("DasuCronScheduler", DasuCronScheduler.getInstance());
			engine = new RuleEngine(SourceType.RE);
			engine.initialize();
			engine.start();
			Host.getInstance().createThread("AMCoordinator", AMCoordinatorV2.getInstance());
			if (config.isRunExperiments()) {
				AMEManager.getInstance().initialize();
			}
			Logging.info("DasuManager running");

			while (running && Main.isActive()) {
				Thread.sleep(1000L * config.getManagerSleepInterval());
				if (!running) {
					break;
				}
				sampleNetstat();
				systemFact.addEntry(new NetstatSystemStats());
				localNetworkFact.addEntry(new UPnPSystemStats());
				engine.addFact(systemFact, SourceType.RE);
				engine.addFact(localNetworkFact, SourceType.RE);
				PersistentData.saveObject(persistentData, persistentDataFile());
			}
		} catch (Exception e) {
			Logging.error("DasuManager stopped: %s", e);
			e.printStackTrace();
		}
	}

	/**
	 * Adds one reading of this machine's interface byte counters to NetstatBWStats; none while
	 * the interface is unknown (offline, NetUtils.getInterfaceName throws).
	 */
	private static void sampleNetstat() {
		try {
			String ifName = NetUtils.getInterfaceName();
			if (ifName != null) {
				new NetstatBandwidthPerformer(ifName, "dasu netstat").update();
			}
		} catch (RuntimeException e) {
			Logging.debug("NETSTAT", "no interface to sample: %s", e);
		}
	}

	public void stop() {
		running = false;
		if (DasuConfiguration.getInstance().isRunExperiments()) {
			AMEManager.getInstance().stop();
		}
		if (engine != null) {
			AMCoordinatorV2.stop();
			DasuCronScheduler.getInstance().stop();
			engine.stopEngine();
		}
		if (resourceProfiler != null) {
			resourceProfiler.stop();
		}
		if (persistentData != null) {
			PersistentData.saveObject(persistentData, persistentDataFile());
		}
	}
}
