/*
 * Runs NDT bandwidth tests against a chosen server and pairs each result with the host's own
 * netstat throughput over the same interval. getServerFromList picks the server. An fqdn from a
 * JSON lookup service wins, otherwise a random entry from a list fetched from the configuration
 * service, otherwise a fixed host name. Failed results later remove their server from that list.
 * The enqueue overrides turn a null target into an empty string, which probeIp reads as "pick a
 * server". The lookup object and server list are static and shared by all instances.
 */
package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.cs.aqualab.cattle.jsonsimple.JSONObject;
import edu.melvatix.cs.aqualab.cattle.jsonsimple.parser.JSONParser;
import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.dynamic.drools.FactNdtProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.netstat.NetstatBWStats;
import edu.melvatix.dasu.netstat.NetstatBanwidthPerformer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

public class DasuNdtModule extends DasuProbeModule<FactNdtProbeResult> {
	private static DasuNdtModule self;
	/**
	 * Shared test runner used by every call to probeIp.
	 */
	protected static Tcpbw100 ndtTest = new Tcpbw100();

	private static LinkedList<String> servers = new LinkedList<String>();
	private static JSONObject donar;

	/**
	 * Fills the lookup object first and then the server list, so both are ready before the first
	 * probe.
	 */
	public DasuNdtModule() {
		super("DasuNdtModule", 3);
		donar = new JSONObject();
		loadServerInfoThroughDonar();
		synchronized (servers) {
			loadServerList();
		}
	}

	public boolean isIdle() {
		return idle;
	}

	private void loadServerInfoThroughDonar() {
		synchronized (donar) {
			JSONObject data = GETJSONData("http://mlab-ns.appspot.com", 80,
					"ndt?format=json");
			// keep an empty object when the lookup fails
			donar = data != null ? data : new JSONObject();
		}
	}

	/**
	 * Does nothing while the list is non-empty, so it refills only after every server has been
	 * removed. Each value in the fetched JSON object becomes a server entry, and values that are
	 * not strings are logged and skipped.
	 */
	public void loadServerList() {
		if (servers.size() > 0) {
			return;
		}

		JSONObject json = null;
		try {
			json = DasuManager
					.getInstance()
					.getConfigService()
					.GETData(
							"/data/dasu/dynamic/ndt.php"
									+ DasuConfiguration
											.getInstance()
											.getResourceScriptRequest());
		} catch (Exception e) {
		}

		if (json != null) {
			synchronized (servers) {
				Iterator<Object> iter = json.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					try {
						servers.add((String) json.get(key));
					} catch (Exception e) {
						LOGGER.info("NDT: " + e.getMessage());
					}
				}
				LOGGER.info("NDT: " + servers);
			}
		}
	}

	public synchronized static DasuNdtModule getInstance() {
		if (self == null) {
			self = new DasuNdtModule();
			self.setDaemon(true);
		}
		return self;
	}

	@Override
	public void probeAll(ProbeTask pt) {
		super.probeAll(pt);
		if (pt == null) {
			return;
		}

		// Every sub task is queued under the list's lock, and notifyAll then wakes the worker
		// waiting on that list.
		synchronized (toDoTaskList) {
			for (ProbeTask.ProbeSubTask pst : pt.getSubTasks()) {
				if (pst.getToProbe() == null) {
					pst.setToProbe("");
				}
				toDoTaskList.add(pst);
			}
			toDoTaskList.notifyAll();
		}
	}

	@Override
	public void probeWithPriority(ProbeTask.ProbeSubTask pst) {
		if (pst.getToProbe() == null) {
			pst.setToProbe("");
		}
		super.probeWithPriority(pst);
	}

	@Override
	public void probe(ProbeTask.ProbeSubTask pst) {
		if (pst != null) {
			if (pst.getToProbe() == null) {
				pst.setToProbe("");
			}
			super.probe(pst);
		}
	}

	/**
	 * Retries the lookup whenever its result lacks "fqdn", so one failed lookup does not fix the
	 * choice for good. Example: with no fqdn and servers [a, b, c], one of the three is drawn at
	 * random. With an empty list even after a reload, the fixed host name is returned.
	 */
	protected String getServerFromList() {
		synchronized (donar) {
			if (!donar.containsKey("fqdn")) {
				loadServerInfoThroughDonar();
			}
		}
		if (donar.containsKey("fqdn")) {
			return donar.get("fqdn").toString();
		}

		synchronized (servers) {
			Random rand = new Random();

			if (servers.size() == 0) {
				loadServerList();
			}

			if (servers.size() == 0) {
				return "ndt.iupui.donar.measurement-lab.org";
			}

			return servers.get(rand.nextInt(servers.size()));
		}
	}

	@Override
	protected FactNdtProbeResult probeIp(ProbeTask.ProbeSubTask pst) {
		if (!isActive()) {
			return null;
		}

		String origAddress = pst.getToProbe();
		// An empty target means no server was requested. The original value is kept in origAddress
		// so the result can report what was asked for.
		if (pst.getToProbe().equals("")) {
			pst.setToProbe(getServerFromList());
		}

		FactNdtProbeResult ret = new FactNdtProbeResult(pst.getParent().probeType);
		ret.setTarget(pst.getTarget());
		ret.setPst(pst);
		ret.setRequestedServer(origAddress);

		// A netstat sampler runs for the whole test, and the timestamps of its latest sample
		// before and after bound the window used for the rates below.
		NetstatBanwidthPerformer nbp = new NetstatBanwidthPerformer(
				Main.getInterfaceName(), "ndt netstat");
		nbp.loop(1000);
		Long timeBefore = NetstatBWStats.getInstance().getMostRecent().timeRecorded;

		LOGGER.info("NDT: NETSTAT BEFORE: " + NetstatBWStats.getInstance());

		try {
			@SuppressWarnings("rawtypes")
			HashMap<String, Object> map = ndtTest.dottcp(pst.getToProbe());

			// copy the test results into the matching public fields
			for (String key : map.keySet()) {
				// Each key returned by the test must name a public field of the result, or an
				// exception sends the whole result to the failed branch.
				ret.getClass().getField(key).set(ret, map.get(key));
			}
			ret.interfaceName = Main.getInterfaceName();

			// Both the success path and the IOException path wait five seconds before the sampler
			// is stopped.
			Thread.sleep(5000);
		} catch (IOException e) {
			LOGGER.info("NDT: ERROR: " + e.getMessage());
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				LOGGER.info("NDT: ERROR: " + e1.getMessage());
			}
			ret.setFailed(true);
		} catch (Exception e) {
			LOGGER.info("NDT: ERROR: " + e.getMessage());
			ret.setFailed(true);
		}

		nbp.cancelTimer();
		Long timeAfter = NetstatBWStats.getInstance().getMostRecent().timeRecorded;

		// The 95th percentile of host upload and download samples in the window, divided by 1000,
		// is stored alongside NDT's own rates for comparison.
		ret.setC2sRateNetstat(NetstatBWStats.getInstance()
				.getPercentileUploadBetween(timeBefore, timeAfter, 95) / 1000);

		ret.setS2cRateNetstat(NetstatBWStats.getInstance()
				.getPercentileDownloadBetween(timeBefore, timeAfter, 95) / 1000);

		StringBuilder sb = new StringBuilder();
		sb.append("NDT: RESULT: timeBefore: " + timeBefore + " " + "timeAfter: "
				+ timeAfter + "\n");
		sb.append("NDT: ndt received:" + ret.getS2cRate() + "\n");
		sb.append("NDT: Netstat 95th received:" + ret.getS2cRateNetstat() + "\n");
		sb.append("NDT: Netstat max received: "
				+ (NetstatBWStats
						.getInstance()
						.getFastestDownloadBetween(timeBefore, timeAfter) / 1000)
				+ "\n");

		sb.append("NDT: ndt sent:" + ret.getC2sRate() + "\n");
		sb.append("NDT: Netstat 95th sent:" + ret.getC2sRateNetstat() + "\n");
		sb.append("NDT: Netstat max sent: "
				+ (NetstatBWStats.getInstance()
						.getFastestUploadBetween(timeBefore, timeAfter) / 1000)
				+ "\n");

		sb.append("NDT: message: " + ret.errorMsg + "\n");
		sb.append("NDT: NETSTAT AFTER: " + NetstatBWStats.getInstance() + "\n");

		LOGGER.info(sb.toString());

		// A test that returned an error message counts as failed even if no exception was thrown.
		if (ret.getErrorMsg() != null) {
			ret.setFailed(true);
		}

		if (donar.containsKey("fqdn")) {
			ret.setServerSelectedThroughDonar(true);
		}

		reportProbeResult(ret);
		return ret;
	}

	@Override
	public void afterUpdateResultQueue(FactNdtProbeResult result) {
		synchronized (servers) {
			if (result.failed) {
				if (servers.contains(result.server)) {
					servers.remove(result.server);
				}
			}
		}
	}

	/**
	 * Exposes the live shared list itself, so callers see and can change the same object this
	 * class locks on.
	 */
	public static LinkedList<String> getServers() {
		return servers;
	}

	/**
	 * Builds the URL as host:port/resource and joins the body lines. It turns single quotes into
	 * double quotes so the JSON parser accepts single-quoted text. On any failure it logs and
	 * returns null, which the caller replaces with an empty object.
	 */
	private JSONObject GETJSONData(String host, Integer port, String resource) {
		JSONObject ret = null;
		HttpURLConnection conn = null;
		InputStream stream = null;
		try {
			LOGGER.info("NDT: Contacting " + host + ":" + port + "/" + resource);

			URL url = new URL(host + ":" + port + "/" + resource);
			conn = (HttpURLConnection) url.openConnection();
			stream = conn.getInputStream();

			InputStreamReader streamReader = new InputStreamReader(stream);
			BufferedReader reader = new BufferedReader(streamReader);

			String line = null;
			String res = new String();
			while ((line = reader.readLine()) != null) {
				res = res.concat(line);
			}
			res = res.replace("'", "\"");
			LOGGER.info("NDT: Received (" + res + ")");
			JSONParser parser = new JSONParser();
			ret = (JSONObject) parser.parse(res);
			return ret;
		} catch (Exception e) {
			LOGGER.info("NDT: ERROR: " + e.getMessage());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		// returns null if it fails
		return ret;
	}

	/**
	 * Yields 1 while busy and 0 when idle, since one NDT test runs at a time.
	 */
	public Integer getNumberActiveProbes() {
		if (!isIdle()) {
			return 1;
		}
		return 0;
	}
}
