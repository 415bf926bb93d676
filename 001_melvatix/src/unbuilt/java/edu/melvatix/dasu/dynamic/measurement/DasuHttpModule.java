/*
 * Measures HTTP download throughput and fetches text pages for the probe framework. probeIp checks
 * that a sub task's address ends in a file name, then passes it to fileUrl. fileUrl opens the URL,
 * applies optional headers and reads the body in 1024-byte chunks, counting bytes. It then reports
 * a result with the elapsed seconds and a rate in kilobits per second. getData separately returns
 * a page body as one string, optionally sending a first request only to collect a cookie and
 * replaying it on a second. main builds a sample task and prints a result and a system fact as
 * JSON.
 */
package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.cs.aqualab.cattle.jsonsimple.JSONObject;
import edu.melvatix.dasu.drools.FactMeasurementSystem;
import edu.melvatix.dasu.dynamic.drools.FactHttpProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.measurement.types.TaskType;
import edu.melvatix.dasu.stats.NetstatSystemStats;
import edu.melvatix.dasu.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class DasuHttpModule extends DasuProbeModule<FactHttpProbeResult> {
	private static DasuHttpModule self;
	/**
	 * Read buffer size in bytes. It sets how much is read per call, not the total, because the
	 * body is only counted and never stored.
	 */
	private final int chunkSize = 1024;

	public DasuHttpModule() {
		super("DasuHttpModule", 2);
	}

	/**
	 * Lazily creates the single shared module and marks it daemon before handing it out. The
	 * method is synchronized, so concurrent first callers get the same instance.
	 */
	public synchronized static DasuHttpModule getInstance() {
		if (self == null) {
			self = new DasuHttpModule();
			self.setDaemon(true);
			return self;
		} else {
			return self;
		}
	}

	/**
	 * Reports the idle flag kept by the base class.
	 */
	public boolean isIdle() {
		return idle;
	}

	/**
	 * Download a file from a given url fAddress
	 * 
	 * @param fAddress
	 * @param localFileName
	 * @param taskId
	 * @param target
	 * @param headers
	 * @return
	 */
	public FactHttpProbeResult fileUrl(String fAddress, String localFileName,
			Integer taskId, String target, Map<String, String> headers) {
		// return value
		FactHttpProbeResult ret = new FactHttpProbeResult(fAddress);
		System.out.println("DasuHttpModule: " + ret.toString());
		// This placeholder is what callers get back if the download fails, so it carries the
		// address and target but no timing or byte count.
		ret.setTarget(target);

		URLConnection uCon = null;

		Long startTime = 0l;
		Long endTime = 0l;

		InputStream is = null;

		try {
			int ByteWritten = 0;
			URL Url;
			byte[] buf;
			int ByteRead;
			Url = new URL(fAddress);
			uCon = Url.openConnection();

			// connect is called explicitly only when headers are given. Otherwise getInputStream
			// opens the connection on its own, after startTime is taken.
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					uCon.setRequestProperty(e.getKey(), e.getValue());
				}
				uCon.connect();
			}

			/*
			 * Define InputStreams to read from the URLConnection.
			 */
			startTime = Util.currentTimeMillis();
			is = uCon.getInputStream();

			// Each chunk is overwritten by the next read, and only the running byte total survives
			// the loop.
			buf = new byte[chunkSize];

			while ((ByteRead = is.read(buf)) != -1) {
				ByteWritten += ByteRead;
			}
			endTime = Util.currentTimeMillis();
			// Example: 2,097,152 bytes in 4,000 ms gives dldTime 4.0 seconds. dldRate is then
			// 2,097,152 × 8 / 4.0 / 1024 = 4096 kilobits per second. A zero elapsed time divides
			// by zero in float and yields Infinity rather than an exception.
			float dldTime = (float) (endTime - startTime) / 1000;
			float dldRate = (float) ByteWritten * 8 / dldTime / 1024;
			// The placeholder is replaced by a full result only on this success path.
			ret = new FactHttpProbeResult(fAddress, dldTime, dldRate,
					ByteWritten, taskId);
			ret.setTarget(target);

			// Only completed downloads reach reportProbeResult. Failures return the unreported
			// placeholder.
			reportProbeResult(ret);

			LOGGER.fine("Downloaded Successfully.");
			LOGGER.fine("File name:\"" + localFileName + "\"\nNo ofbytes: "
					+ ByteWritten);
			LOGGER.fine("File Size: " + ByteWritten / 1024.0f / 1024.0f
					+ " MB");
			LOGGER.fine("Dld Time: "
					+ (float) (endTime - startTime) / 1000
					+ " seconds");
			// The long difference is converted to float before dividing by 1000, so this logged
			// speed uses fractional seconds.
			Float dr = ((float) ByteWritten * 8 / ((float) (endTime - startTime) / 1000));
			LOGGER.fine("Dld Speed: " + dr / 1024 + " kbps");
		} catch (Exception e) {
			// Every exception on the download path, including a malformed URL or an HTTP error
			// status, ends here with the same log text.
			LOGGER.info("Http Timeout: " + fAddress);
		} finally {
			try {
				// The stream is null when opening failed, so there is nothing to close.
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				LOGGER.info("File not found!: " + localFileName);
			}
		}
		return ret;
	}

	@Override
	protected FactHttpProbeResult probeIp(ProbeTask.ProbeSubTask pst) {
		// An inactive module produces no result at all, not even a placeholder.
		if (!isActive()) {
			return null;
		}

		FactHttpProbeResult result;

		@SuppressWarnings("unchecked")
		Map<String, String> headers = null;

		// Headers come from the sub task's parameter map under the key "headers" and are cast
		// without checking their entry types.
		if (pst.getParams() != null && pst.getParams().containsKey("headers")) {
			headers = (Map<String, String>) pst.getParams().get("headers");
		}

		FactHttpProbeResult ret = new FactHttpProbeResult(pst.getIpAddress());
		ret.setTarget(pst.getTarget());

		// parses the url to identify the name of the file
		int slashIndex;
		int periodIndex;
		String fileName;
		// start where the string ends and go backwards
		slashIndex = pst.getIpAddress().lastIndexOf('/');
		periodIndex = pst.getIpAddress().lastIndexOf('.');
		// extract the file name with extension
		fileName = pst.getIpAddress().substring(slashIndex + 1);
		if ((periodIndex >= 1) && (slashIndex >= 0)
				&& (slashIndex < pst.getIpAddress().length() - 1)) {
			// here we do the file retrieval
			ret = fileUrl(pst.getIpAddress(), fileName, pst.getTaskId(),
					pst.getTarget(), headers);
		} else {
			// On rejection, ret stays the placeholder built from the address and no download is
			// attempted.
			LOGGER.warning("ERROR: path or file name");
		}
		result = ret;
		// The sub task is attached to the returned result whether or not the download ran.
		result.setPst(pst);
		return result;
	}

	/**
	 * Returns the page body with line breaks removed, or null if anything fails. When setCookie is
	 * true, two connections are made: the first only reads its Set-Cookie header, and the second
	 * sends that value back as Cookie before reading the body.
	 */
	public String getData(String urls, boolean setCookie) {
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		URL url;
		try {

			url = new URL(urls);

			// The test looks only at the scheme of the URL.
			if ("https".equalsIgnoreCase(url.getProtocol())) {
				// certificates are verified with the default trust settings
				conn = (HttpsURLConnection) url.openConnection();

			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// Reading a header field on the first connection is what sends its request, so this
			// step costs a full round trip before the real one.
			if (setCookie) {

				// STEP 1:
				String cookie = conn.getHeaderField("Set-Cookie");
				conn.disconnect();

				// STEP 2:
				if ("https".equalsIgnoreCase(url.getProtocol())) {
					conn = (HttpsURLConnection) url.openConnection();
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}

				// The cookie is copied back verbatim, attributes included, and is null if the
				// first response set none.
				conn.setRequestProperty("Cookie", cookie);
			}
			conn.connect();
			InputStream stream = conn.getInputStream();

			InputStreamReader streamReader = new InputStreamReader(stream);
			reader = new BufferedReader(streamReader);

			String line = null;
			String res = new String();
			// readLine strips line terminators and concat adds none, so multi-line bodies come
			// back joined into one line.
			while ((line = reader.readLine()) != null) {
				res = res.concat(line);
			}

			return res;
		} catch (Exception e) {
			/** Nothing here. We don't care after all. */
		} finally {
			// Runs on success too, after the return value is computed, so the reader and
			// connection are released either way.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Reached only when an exception was swallowed above.
		return null;
	}

	/**
	 * Builds a one-hash HTTP task with tracker-scrape parameters and prints a sample result and a
	 * system fact as JSON. It performs no network probe.
	 */
	public static void main(String[] args) {
		int taskId = -1;
		int priority = 0;
		long startTime = -1;
		long endTime = -1;
		List<String> hashList = new ArrayList<String>(
				Arrays.asList("12456b9fb6d3e36fcfb0b07c32d82ba2a0db27fa"));

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("trackerUrl",
				"http://torrent.unix-ag.uni-kl.de/announce");
		params.put("type", "TRACKER_SCRAPE");

		FactHttpProbeResult ret = new FactHttpProbeResult("10.0.0.1");
		ProbeTask task = new ProbeTask(taskId, priority, startTime, endTime,
				hashList, ProbeType.valueOf("HTTP"), TaskType.BULK,
				SourceType.RE, params);

		Iterator<ProbeTask.ProbeSubTask> iter = task.getSubTasks().iterator();

		ret.setTarget("target");
		// Assumes the task produced at least one sub task; otherwise next throws.
		ret.setPst(iter.next());

		JSONObject json = ret.toJSON();
		System.out.println(json);
		FactMeasurementSystem systemFact = new FactMeasurementSystem(
				new NetstatSystemStats());
		System.out.println(systemFact.toJSON());
	}

	/**
	 * Yields 1 while the module is busy and 0 when idle, since it runs one download at a time.
	 */
	public Integer getNumberActiveProbes() {
		if (!isIdle()) {
			return 1;
		}
		return 0;
	}
}
