/*
 * Tracks the downloads of the plugin's DownloadManager and keeps rule-engine facts built from
 * their statistics for each download. Each download gets an integer id from a SHA digest of its
 * name and creation time. That id keys three fact maps (dynamic stats, summary stats and RST
 * counts), which are asserted into the RuleEngine and retracted when the download is removed. Each
 * call to updateFacts appends a fresh snapshot to the download's facts and re-asserts them,
 * folding in the RST count that updateRstFacts stored for the same id. Qualifying state changes
 * are time-stamped by name and raised as events through AMCoordinatorV2.
 */
package edu.melvatix.dasu.download;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactDidEvent;
import edu.melvatix.dasu.drools.FactMeasurementDsd;
import edu.melvatix.dasu.drools.FactMeasurementDss;
import edu.melvatix.dasu.drools.FactMeasurementPeerRst;
import edu.melvatix.dasu.drools.FactMeasurementRst;
import edu.melvatix.dasu.drools.RuleEngine;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.SourceType;
import edu.melvatix.dasu.stats.DownloadStatsDynamic;
import edu.melvatix.dasu.stats.DownloadStatsSummary;
import edu.melvatix.dasu.stats.RSTStat;
import edu.melvatix.dasu.util.PluginInterface;
import edu.melvatix.dasu.util.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadListener;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.download.DownloadManagerListener;

/**
 * Registered with the DownloadManager for add and remove events, and with each tracked Download
 * for position and state changes.
 */
public class DownloadMonitor implements DownloadListener,
		DownloadManagerListener {

	private static final Logger LOGGER = Logger.getLogger(DownloadMonitor.class
			.getName());
	private PluginInterface pi;
	private DownloadManager dm;
	private RuleEngine engine;
	/**
	 * Maps a download name to the id last computed by getId; getId fills it, and hasId and
	 * getId(String) read it.
	 */
	private Map<String, Integer> dlmToDidMap = new Hashtable<String, Integer>();
	/**
	 * Downloads this monitor listens to; it makes a repeated downloadAdded or downloadRemoved for
	 * the same download a no-op.
	 */
	private HashSet<Download> dldListeners = new HashSet<Download>();
	/**
	 * Maps a download name to the System.currentTimeMillis() of its last add or qualifying state
	 * change.
	 */
	private Hashtable<String, Long> dldRecentState = new Hashtable<String, Long>();
	/**
	 * Fact maps are keyed by getId's int widened to long, and each holds one fact per download
	 * that later snapshots are appended to.
	 */
	private Map<Long, FactMeasurementDsd> didFactMap = new Hashtable<Long, FactMeasurementDsd>();
	private Map<Long, FactMeasurementDss> didDssFactMap = new Hashtable<Long, FactMeasurementDss>();
	private Map<Long, FactMeasurementRst> rstFactMap = new Hashtable<Long, FactMeasurementRst>();

	/**
	 * Registers with the manager, then replays downloadAdded for every existing download; the
	 * dldListeners check stops a download from being set up twice.
	 */
	public DownloadMonitor(RuleEngine engine) {
		this.engine = engine;
		pi = Main.getPluginInterface();
		dm = pi.getDownloadManager();
		dm.addListener(this);

		for (Download d : dm.getDownloads()) {
			downloadAdded(d);
		}
	}

	/**
	 * Detaches from every current download and retracts its facts, then unregisters from the
	 * manager.
	 */
	public void remove() {
		for (Download d : dm.getDownloads()) {
			downloadRemoved(d);
		}
		dm.removeListener(this);
	}

	/**
	 * For every download, appends a new DownloadStatsDynamic (carrying the RST count) and a new
	 * DownloadStatsSummary to its facts, creating them on first sight, and re-adds both to the
	 * engine. After that, every stored RST fact gets updateEntryList.
	 */
	public void updateFacts() {

		for (Download d : dm.getDownloads()) {
			long did = getId(d);
			int rst = 0;
			if (rstFactMap != null) {
				synchronized (rstFactMap) {
					// A download with no RST fact yet gets 0 resets in its snapshot.
					rst = rstFactMap.containsKey(did) ? rstFactMap.get(did)
							.getNumRst() : 0;
				}
			}
			synchronized (didFactMap) {
				if (!didFactMap.containsKey(did)) {
					didFactMap.put(did, new FactMeasurementDsd(
							new DownloadStatsDynamic(d, rst)));
				} else {
					didFactMap.get(did).addEntry(
							new DownloadStatsDynamic(d, rst));
				}
				engine.addFact(didFactMap.get(did));
			}
			synchronized (didDssFactMap) {
				if (!didDssFactMap.containsKey(did)) {
					didDssFactMap.put(did, new FactMeasurementDss(
							new DownloadStatsSummary(d)));
				} else {
					didDssFactMap.get(did)
							.addEntry(new DownloadStatsSummary(d));
				}
				engine.addFact(didDssFactMap.get(did));
			}
		}
		synchronized (rstFactMap) {
			for (FactMeasurementRst fmr : rstFactMap.values()) {
				fmr.updateEntryList();
			}

		}
	}

	/**
	 * Appends the stat to the download's RST fact, or creates that fact, then asserts it together
	 * with a new per-peer fact; with no engine, only the map is updated.
	 */
	public void updateRstFacts(long did, RSTStat rstStat) {
		synchronized (rstFactMap) {
			if (!rstFactMap.containsKey(did)) {
				rstFactMap.put(did, new FactMeasurementRst(rstStat));
			} else {
				rstFactMap.get(did).addEntry(rstStat);
			}
			if (engine != null) {
				engine.addFact(rstFactMap.get(did));

				engine.addFact(new FactMeasurementPeerRst(rstStat));
			}
		}
	}

	public void positionChanged(Download d, int oldP, int newP) {
		// do nothing
	}

	/**
	 * Only some new-state codes count, and code 5 is ignored when it follows 4; a qualifying
	 * change records a timestamp and asserts a stateChange event for the download's id.
	 */
	public void stateChanged(Download d, int oldS, int newS) {
		if ((newS == 7 || newS == 6
				|| newS == 4 || (newS == 5 && oldS != 4))) {
			LOGGER.info("state changed for download: " + d.getName());
			dldRecentState.put(d.getName(), System.currentTimeMillis());
			long did = getId(d);
			AMCoordinatorV2.assertToEngine(SourceType.RE, new FactDidEvent(
					"stateChange", did));
		}
	}

	public void downloadAdded(Download download) {
		synchronized (dldListeners) {
			if (dldListeners.contains(download)) {
				return;
			}
			dldListeners.add(download);
		}
		LOGGER.info("Download added!! " + download.getName());
		download.addListener(this);
		long did = getId(download);

		// A newly added download starts with fresh facts and an RST count of zero, replacing any
		// facts stored under the same id.
		FactMeasurementDsd fmdd = new FactMeasurementDsd(
				new DownloadStatsDynamic(download, 0));
		synchronized (didFactMap) {
			didFactMap.put(did, fmdd);
		}
		engine.addFact(fmdd);

		FactMeasurementDss fmds = new FactMeasurementDss(
				new DownloadStatsSummary(download));
		synchronized (didDssFactMap) {
			didDssFactMap.put(did, fmds);
		}
		engine.addFact(fmds);
		synchronized (dldRecentState) {
			dldRecentState.put(download.getName(), System.currentTimeMillis());
		}
	}

	public void downloadRemoved(Download download) {
		synchronized (dldListeners) {
			if (!dldListeners.contains(download)) {
				return;
			}
			dldListeners.remove(download);
		}
		LOGGER.info("Download removed!! " + download.getName());
		download.removeListener(this);
		// getId also writes the name into dlmToDidMap, so the removal below must come after it or
		// the name would stay mapped.
		long did = getId(download);
		synchronized (dlmToDidMap) {
			dlmToDidMap.remove(download.getName());
		}
		// Each fact is retracted only if present, so a download that never received RST stats is
		// removed without error.
		synchronized (didFactMap) {
			if (didFactMap.containsKey(did)) {
				engine.retractFact(didFactMap.remove(did));
			}
		}
		synchronized (didDssFactMap) {
			if (didDssFactMap.containsKey(did)) {
				engine.retractFact(didDssFactMap.remove(did));
			}
		}

		synchronized (rstFactMap) {
			if (rstFactMap.containsKey(did)) {
				engine.retractFact(rstFactMap.remove(did));
			}
		}
	}

	/**
	 * Feeds the name bytes and the converted creation time into SHA, turns the digest into a
	 * String with the platform charset and takes its hashCode, so the same name and creation time
	 * give the same id. If SHA is unavailable, the id is the name's hash plus the creation time,
	 * cast to int. Each call records the result in dlmToDidMap.
	 */
	public int getId(Download d) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(d.getName().getBytes());
			md.update(Util.convertLong(d.getCreationTime()));
			byte[] hash = md.digest();
			String s = new String(hash);
			dlmToDidMap.put(d.getName(), s.hashCode());
			return s.hashCode();
		} catch (NoSuchAlgorithmException e) {
			dlmToDidMap.put(d.getName(),
					(int) (d.getName().hashCode() + d.getCreationTime()));
			return (int) (d.getName().hashCode() + d.getCreationTime());
		}
	}

	public boolean hasId(Download d) {
		synchronized (dlmToDidMap) {
			return dlmToDidMap.containsKey(d.getName());
		}
	}

	public boolean hasId(String str) {
		synchronized (dlmToDidMap) {
			return dlmToDidMap.containsKey(str);
		}
	}

	/**
	 * Returns 0 for a name that getId has not recorded.
	 */
	public int getId(String str) {
		synchronized (dlmToDidMap) {
			if (!dlmToDidMap.containsKey(str)) {
				return 0;
			}
			return dlmToDidMap.get(str);
		}
	}

	public Long getLastStateChange(Download d) {
		return getLastStateChange(d.getName());
	}

	/**
	 * Returns null when no timestamp is stored for the name.
	 */
	public Long getLastStateChange(String str) {
		synchronized (dldRecentState) {
			if (!dldRecentState.containsKey(str)) {
				return null;
			}
			return dldRecentState.get(str);
		}
	}

	/**
	 * For each dynamic-stats fact, logs at FINE two lines of rates, averages, RST count, and peer
	 * and seed counts.
	 */
	public void printDebug() {
		synchronized (didFactMap) {
			for (Long did : didFactMap.keySet()) {
				LOGGER.fine("Did: " + did + " uploadRate: "
						+ didFactMap.get(did).getUploadRate() + " avgUpload: "
						+ didFactMap.get(did).getAverageUpload()
						+ " stdevUpload: "
						+ didFactMap.get(did).getStdevUpload()
						+ " downloadRate: "
						+ didFactMap.get(did).getDownloadRate()
						+ " avgDownload: "
						+ didFactMap.get(did).getAverageDownload()
						+ " stdevDownload: "
						+ didFactMap.get(did).getStdevDownload() + " did: "
						+ didFactMap.get(did).getDownloadId() + " completed: "
						+ didFactMap.get(did).getCompleted() + " numRst: "
						+ didFactMap.get(did).getNumRst());
				LOGGER.fine("Did: "
						+ did
						+ " numPeers: "
						+ didFactMap.get(did).getNumPeers()
						+ " avgNumPeers: "
						+ didFactMap.get(did).getAverageNumPeers()
						+ " connectedSeeds: "
						+ didFactMap.get(did).getConnectedSeeds()
						+ " avgConnectedSeeds: "
						+ didFactMap.get(did).getAverageConnectedSeeds()
						+ " connectedLeechers: "
						+ didFactMap.get(did).getConnectedLeechers()
						+ " avgConnectedLeechers: "
						+ didFactMap.get(did).getAverageConnectedLeechers()
						+ " numPendingPeers: "
						+ didFactMap.get(did).getNumPendingPeers());
			}
		}
	}
}
