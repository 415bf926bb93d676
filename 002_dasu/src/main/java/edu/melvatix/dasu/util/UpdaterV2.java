/*
 * Chooses, checks and installs a versioned jar of Drools rules and UI resources in the host
 * directory, running as a background thread. run() first tests the local candidate jars for a
 * valid signature, a matching VERSION entry and rules that compile, then asks the config service
 * for the advertised latest version and downloads it if it is newer. If nothing usable remains, it
 * extracts a bundled default jar from the classpath. The chosen version is stored in toUse, its
 * probe module properties are pushed into the configuration, and ready is set, after which
 * getUiData and getRulesData read their entries out of that jar. main runs a loopback line server
 * that compiles the rules of each jar path it receives and replies true or false.
 */
package edu.melvatix.dasu.util;

import org.json.simple.JSONObject;
import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.host.Host;
import edu.melvatix.dasu.security.JarVerifier;
import edu.melvatix.dasu.util.logging.Logging;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderConfiguration;
import org.drools.builder.KnowledgeBuilderErrors;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;

public class UpdaterV2 extends Thread {
	/**
	 * Port on which main listens for rule-build requests.
	 */
	public static final int SERVER_PORT = 29999;
	private final String jarPrefix = "DasuUiRulesModules_";
	private final String jarSuffix = ".jar";
	private final String jarVersionFile = "VERSION";
	private final String jarRulesPrefix = "rules/";
	private final String jarRulesSuffix = ".drl";
	private final String jarRulesBaseName = "base";
	private final String jarUiPrefix = "ui/";
	/**
	 * Version of the fallback jar, which is looked up on the classpath as
	 * DasuUiRulesModules_5.0.jar.
	 */
	private final Float jarDefaultVersion = 5.0f;
	/**
	 * Written only by the updater thread in run() and read by other threads, hence volatile; null
	 * means no usable jar has been chosen yet.
	 */
	private volatile Float toUse = null;
	/**
	 * Set once, after toUse and the configuration are updated, so readers that see true can rely
	 * on both.
	 */
	private volatile boolean ready = false;
	/**
	 * These two hold whatever the last successful parse found and are never reset, so a later
	 * response that lacks a key leaves the earlier value in place.
	 */
	private String latestJarUrl = null;
	private Float latestJarVersion = null;
	private final String updateServerJarLocation = "dasu.inference.jar";
	private final String updateServerJarVersion = "dasu.inference.version";
	RulesVerifier rulesVerifier = null;

	public UpdaterV2() {
		this.setName("Dasu::Updater");
		rulesVerifier = new RulesVerifier();
	}

	/**
	 * Calls the config service on every call. It returns true when the server advertises a version
	 * and either nothing is in use yet or the advertised version is strictly higher; for example,
	 * 6.0 in use and 6.5 advertised gives true.
	 */
	public boolean canUpdate() {
		boolean checkSucceeded = checkLatestVersion();
		if (checkSucceeded
				&& (toUse == null || latestJarVersion > toUse)) {
			return true;
		}
		return false;
	}

	public boolean isReady() {
		return this.ready;
	}

	public boolean haveValidFile() {
		if (toUse != null) {
			return true;
		}
		return false;
	}

	public Float getVersion() {
		return toUse;
	}

	/**
	 * Fetches the JSON version descriptor and copies out the jar URL and its version. The version
	 * must be a floating-point JSON number; any other type makes the cast throw, the exception is
	 * only printed, and the field keeps its previous value.
	 */
	private boolean checkLatestVersion() {
		final boolean result;
		JSONObject json = DasuManager
				.getInstance()
				.getConfigService()
				.GETData(
						"/data/dasu/dyn_version/"
								+ DasuConfiguration.getInstance()
										.getDasuConfigDynamicResource()
								+ DasuConfiguration.getInstance()
										.getResourceScriptRequest());
		if (json == null) {
			Logging.warn("UPDATER: server update returned null");
			return false;
		}
		try {
			Iterator<String> keys = json.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.equals(updateServerJarLocation)) {
					latestJarUrl = (String) json.get(key);
				}
				if (key.equals(updateServerJarVersion)) {
					latestJarVersion = new Float(
							((Double) json.get(key)).doubleValue());
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// True only when both the URL and the version are known, possibly from an earlier call.
		result = ((latestJarUrl != null) 
				&& (latestJarVersion != null));

		Logging.debug("UPDATER","checkLatestVersion returning " + result + " with found version " + latestJarVersion);
		return result;
	}

	/**
	 * Scans the host directory for names with the jar prefix and parses the text between the
	 * prefix and the last four characters as a float. For example, DasuUiRulesModules_6.5.jar
	 * yields 6.5. The suffix is cropped by length without checking that the name ends in .jar.
	 * Names that parse to the same float collapse into one map entry, and the result is sorted
	 * newest first.
	 */
	private ArrayList<Float> getLocalVersions() {
		HashMap<Float, File> jars = new HashMap<Float, File>();
		File dir = new File(Host.getInstance().getDir());
		for (File f : dir.listFiles()) {
			String name = f.getName();
			if (name.startsWith(this.jarPrefix)) {
				// this is presumably a jar file; get the version
				Float version = null;
				int toCrop = 0;
				toCrop = this.jarSuffix.length();
				try {
					version = Float.parseFloat(name.subSequence(
							this.jarPrefix.length(),
							(name.length() - toCrop)).toString());
				} catch (NumberFormatException e) {

				}
				if (version != null)
					jars.put(version, f);
			}
		}
		ArrayList<Float> versions = new ArrayList<Float>(jars.keySet());
		Collections.sort(versions);
		Collections.reverse(versions);
		Logging.debug("UPDATER","getLocalVersions found these versions: " +  versions);
		return versions;
	}

	/**
	 * Float.toString decides the file name, so version 5 becomes DasuUiRulesModules_5.0.jar; this
	 * is the name every check, download and delete uses.
	 */
	private String getJarName(Float version) {
		return jarPrefix + version.toString() + jarSuffix;
	}

	public String getJarPath(Float version) {
		return Host.getInstance().getDir() + File.separator + getJarName(version);
	}

	/**
	 * Any exception from JarVerifier, including a missing file, counts as an invalid signature.
	 */
	private boolean isVerified(Float version) {
		boolean result=true;
		try {
			Logging.debug("UPDATER","verify " + getJarPath(version));
			JarVerifier.verify(getJarPath(version), DasuConfiguration
					.getInstance().getKeyStore());
		} catch (Exception e) {
			Logging.warn("UPDATER: " + e.getMessage() );
			result=false;
		}
		Logging.debug("UPDATER",
				"checking if signature is valid for version " + version + " -- "
						+ result + "!");
		return result;
	}

	/**
	 * Confirms that the first line of the jar's VERSION entry parses to the same float as the
	 * version in the file name. For example, both "6" and "6.0" match 6.0. A missing entry, an
	 * empty first line or unreadable text all give false.
	 */
	private boolean versionMatches(Float version) {
		boolean result = false;
		try {
			ZipFile zf = new ZipFile(this.getJarPath(version));
			Enumeration e = zf.entries();
			ZipEntry ze = null;

			while (e.hasMoreElements()) {
				ZipEntry obj = (ZipEntry) e.nextElement();
				if (obj.getName().equals(this.jarVersionFile)) {
					ze = obj;
					break;
				}
			}

			if (ze == null) {
				Logging.debug("UPDATER","no VERSION in " + getJarPath(version));
				zf.close();
			} else {
				// read what version this thing is
				BufferedReader br = new BufferedReader(
						new InputStreamReader(zf.getInputStream(ze)));
				// the version should be a float on the first line
				String line = br.readLine();
				br.close();
				zf.close();
				// check the version matches
				Float thisVersion = Float.parseFloat(line == null ? "" : line.trim());
				result = thisVersion.equals(version);
			}
		} catch (IOException e) {
			// catch in case we can't access the jar file
		} catch (NumberFormatException e) {
			// catch in case we can't get floats out of it
		}
		Logging.debug("UPDATER","checking if version matches for version " + version + " -- " + result + "!");
		return result;
	}

	/**
	 * Delegates the compile check to the rules verifier connection opened in run(), so it only
	 * works between initRulesVerifier and disconnect; any exception is treated as a failed build.
	 */
	private boolean rulesBuild(Float version) {
		String fileName = this.getJarPath(version);
		boolean result = false;
		try {
			result = rulesVerifier.sendVerificationRequest(fileName);
		} catch (Exception e) {
			Logging.error("UPDATER: rulesVerifier request timed out");
		}
		return result;
	}

	/**
	 * Does nothing if the file is absent or not writable, and ignores whether the delete
	 * succeeded.
	 */
	private void delete(Float version) {
		File zf = new File(this.getJarPath(version));
		if (zf.exists() && zf.canWrite()) {
			zf.delete();
		}
	}

	/**
	 * Copies a classpath resource byte for byte into the host directory under the same name,
	 * overwriting any existing file; returns false only when the resource is not found.
	 */
	private boolean extractFromJar(String fileToExtract) throws IOException {
		ClassLoader classLoader = ClassLoader.getSystemClassLoader();

		URL url = classLoader.getResource(fileToExtract);

		if (url == null) {
			Logging.error("can't find file " + fileToExtract);
			return false;
		}

		DataInputStream in = new DataInputStream(url.openStream());
		byte[] bytes = in.readAllBytes();
		in.close();

		String filename = Host.getInstance().getDir() + File.separator + fileToExtract;
		File file = new File(filename);

		DataOutputStream outs = new DataOutputStream(new FileOutputStream(file,
				false));
		outs.write(bytes);
		outs.close();

		return true;
	}

	/**
	 * Walks the local versions newest first and keeps the first one that passes all three checks;
	 * every failing jar and every older jar after the winner is deleted. The checks short-circuit
	 * in order, so rules are only built for signed jars with a matching VERSION. For example, with
	 * 7.0 unsigned and 6.0 and 5.0 both valid, 7.0 and 5.0 are deleted and 6.0 is returned.
	 */
	private Float getBestWorkingLocalVersion() {
		Float bestWorkingLocalVersion = null;
		for (Float version : getLocalVersions()) {
			if (!isVerified(version) || !versionMatches(version)
					|| !rulesBuild(version) || bestWorkingLocalVersion != null) {
				Logging.debug("UPDATER",
						"testing version " + version + " with path "
								+ getJarPath(version)
								+ " -- failed or old. Deleting!");
				this.delete(version);
			} else {
				// this version is VERIFIED and BUILDABLE!
				bestWorkingLocalVersion = version;
				Logging.debug("UPDATER",
						"testing version " + version + " with path "
								+ getJarPath(version) + " -- OK!");
			}
		}
		return bestWorkingLocalVersion;
	}

	/**
	 * Returns every entry under ui/ of the chosen jar, keyed by its name without that prefix
	 * (ui/index.html becomes index.html). The map is empty when no version is chosen or when the
	 * jar cannot be read.
	 */
	public HashMap<String, ByteArrayOutputStream> getUiData() {

		HashMap<String, ByteArrayOutputStream> data = new HashMap<String, ByteArrayOutputStream>();

		if (toUse != null) {
			try {
				ZipFile zf = new ZipFile(getJarPath(toUse));
				Enumeration e = zf.entries();
				while (e.hasMoreElements()) {
					ZipEntry ze = (ZipEntry) e.nextElement();
					if (ze.getName().startsWith(this.jarUiPrefix)) {
						InputStream is = zf.getInputStream(ze);
						// read the entire stream
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] arr = new byte[4096];
						int nRead;
						while ((nRead = is.read(arr, 0, arr.length)) != -1) {
							baos.write(arr, 0, nRead);
						}
						is.close();
						data.put(
								ze.getName().substring(this.jarUiPrefix.length()),
								baos);
					}

				}
				zf.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	// the first element of the vector should be the base, all others may come
	// in any order
	public Vector<ByteArrayOutputStream> getRulesData() {

		Vector<ByteArrayOutputStream> fileData = new Vector<ByteArrayOutputStream>();

		if (toUse != null) {
			try {
				Logging.debug("UPDATER","loading file " + getJarPath(toUse));
				JarFile jf = new JarFile(getJarPath(toUse));
				Enumeration e = jf.entries();
				while (e.hasMoreElements()) {
					ZipEntry obj = (ZipEntry) e.nextElement();
					if (obj.getName().equals(jarRulesPrefix + jarRulesBaseName + jarRulesSuffix)) {
						Logging.debug("UPDATER","reading file: " + jarRulesPrefix + jarRulesBaseName + jarRulesSuffix);
						InputStream is = jf.getInputStream(obj);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] data = new byte[16384];
						int nRead;
						while ((nRead = is.read(data, 0, data.length)) != -1) {
							baos.write(data, 0, nRead);
						}
						is.close();
						fileData.add(baos);
						break;
					}
				}
				e = jf.entries();
				while (e.hasMoreElements()) {
					ZipEntry obj = (ZipEntry) e.nextElement();
					if (obj.getName().startsWith(jarRulesPrefix)
							&& obj.getName().endsWith(jarRulesSuffix)
							&& !obj.getName().equals(jarRulesPrefix + jarRulesBaseName + jarRulesSuffix)) {
						Logging.debug("UPDATER","reading file: " + obj.getName());
						InputStream is = jf.getInputStream(obj);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] data = new byte[16384];
						int nRead;
						while ((nRead = is.read(data, 0, data.length)) != -1) {
							baos.write(data, 0, nRead);
						}
						is.close();
						fileData.add(baos);
					}
				}
			jf.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return fileData;
	}

	@Override
	public void run() {
		Logging.debug("UPDATER","Updater started");

		// init the rules verifier server connection
        if (rulesVerifier != null){
            // The verifier must be connected before getBestWorkingLocalVersion, because each rule
            // build check goes through it.
            rulesVerifier.initRulesVerifier();
        }
		Float bestWorkingLocalVersion = getBestWorkingLocalVersion();
		Logging.debug("UPDATER","at start, bestWorkingVersion = " + bestWorkingLocalVersion);

		// The comparison unboxes the Floats; the download is attempted only when the advertised
		// version is strictly newer than the best local one, or when there is none.
		boolean checkSucceeded = checkLatestVersion();
		if (checkSucceeded
				&& (bestWorkingLocalVersion == null || latestJarVersion > bestWorkingLocalVersion)) {
			Logging.debug("UPDATER","trying to update");
			// Saves the download under the name derived from the advertised version, so the rescan
			// below finds it among the local candidates.
			final boolean jarSuccess = DasuManager
					.getInstance()
					.getConfigService()
					.GETFile(latestJarUrl, this.getJarPath(latestJarVersion));
			if (!jarSuccess) {
				Logging.debug("UPDATER","update download failed");
				this.delete(latestJarVersion);
			} else {
				// Re-runs every check on all local jars, so a downloaded jar that fails is deleted
				// here, and the previous best may be deleted as older.
				bestWorkingLocalVersion = getBestWorkingLocalVersion();
				Logging.debug("UPDATER","update download succeeded. new bestWorkingVersion = " + bestWorkingLocalVersion);
			}
		}

		// after the update, we still don't have anything to use; so get the
		// default jar
		if (bestWorkingLocalVersion == null) {
			Logging.debug("UPDATER","after update, bestWorkingVersion is null. trying to extract from jar.");
			try {
				// The bundled default is checked only for its signature and its VERSION entry; its
				// rules are not built.
				boolean zipSuccess = extractFromJar(getJarName(this.jarDefaultVersion));
				if (!zipSuccess) {
					Logging.error("UPDATER: extract from jar failed.");
					Logging.error("UPDATER: using jarName " + getJarName(this.jarDefaultVersion));
					delete(this.jarDefaultVersion);
				} else {
					Logging.debug("UPDATER","extract from jar succeeded.");
				}
				if (!isVerified(this.jarDefaultVersion)
						|| !versionMatches(this.jarDefaultVersion)
						|| bestWorkingLocalVersion != null) {
					Logging.debug("UPDATER","testing version " + this.jarDefaultVersion + " with path "
									+ getJarPath(this.jarDefaultVersion)
									+ " -- failed or old. Deleting!");
					delete(this.jarDefaultVersion);
				} else {
					// this version is VERIFIED!
					bestWorkingLocalVersion = this.jarDefaultVersion;
					Logging.debug("UPDATER","testing version " + this.jarDefaultVersion + " with path "
									+ getJarPath(this.jarDefaultVersion)
									+ " -- OK!");
				}
			} catch (IOException e) {
				Logging.error("UPDATER: extract from jar failed");
				e.printStackTrace();
				this.delete(this.jarDefaultVersion);
			}

		}

		if (bestWorkingLocalVersion == null) {
			Logging.error("UPDATER: all attempts to load a UI/rules version failed");
		} else {
			// Only a version that passed the checks is stored, and toUse stays null when every
			// path failed.
			toUse = bestWorkingLocalVersion;
			Logging.info("using UI version %f", toUse);
		}
		if (toUse != null) {
			
			try {
				Logging.debug("UPDATER",this.getJarPath(toUse));
				// Any failure reading probe.modules.properties, including a missing entry, is only
				// printed and still lets the updater become ready.
				JarFile jf = new JarFile(this.getJarPath(toUse));
				try {
					ZipEntry ze = jf.getEntry("probe.modules.properties");
					java.util.Properties prop = new java.util.Properties();
					InputStream propStream = jf.getInputStream(ze);
					prop.load(propStream);
					propStream.close();
					DasuConfiguration.getInstance().setProbeModulesProperties(prop);
				} finally {
					jf.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Records the chosen version in the configuration before ready is raised.
			DasuConfiguration.getInstance().setInferenceVersion(toUse);
			DasuConfiguration.getInstance().updatePropertiesJson();
			ready = true;
			Logging.debug("UPDATER","UI update finished; ready");
		}
		
		// disconnect from the rules verifier server
		if (rulesVerifier != null){
            rulesVerifier.disconnect();
        }
	}

	public boolean rulesBuild(String fileName) {

		boolean result = false;

		try {
			ZipFile zf = new ZipFile(fileName);

			Properties props = new Properties();

			props.setProperty("drools.dialect.java.compiler", "JANINO");

			KnowledgeBuilderConfiguration config = KnowledgeBuilderFactory
					.newKnowledgeBuilderConfiguration(props,
							this.getClass().getClassLoader());
			KnowledgeBuilder kbuilder = KnowledgeBuilderFactory
					.newKnowledgeBuilder(config);
			boolean found = false; // flag for we found base drl rules or not

			Enumeration e = zf.entries();
			while (e.hasMoreElements()) {
				ZipEntry obj = (ZipEntry) e.nextElement();
				if (obj.getName().equals(jarRulesPrefix + jarRulesBaseName + jarRulesSuffix)) {
					found = true; // we found base.drl of the rules
					try {
						InputStream is = zf.getInputStream(obj);
						kbuilder.add(ResourceFactory.newInputStreamResource(is),
								ResourceType.DRL);

						is.close();
						KnowledgeBuilderErrors errs = kbuilder.getErrors();
						if (errs.size() > 0) {
							throw new IllegalArgumentException(
									"Could not parse knowledge.");
						}
						result = true; // build succeeded
					} catch (Exception e2) {
						// build failed
						Logging.warn("UPDATER: exception while building base in " + fileName);
					}
					// Stops at base.drl whether or not it compiled; success is carried in result.
					break;
				}
			}

			if(!found)
				Logging.error("UPDATER: did not find base rule file " + jarRulesPrefix + jarRulesBaseName + jarRulesSuffix + " in " + fileName);
			
			// previous part of the code has built base rules successfully
			if (found && result) {
				boolean okay = true;
				e = zf.entries();
				while (e.hasMoreElements()) {
					ZipEntry obj = (ZipEntry) e.nextElement();
					if (obj.getName().startsWith(jarRulesPrefix)
							&& obj.getName().endsWith(jarRulesSuffix)
							&& !obj.getName().equals(jarRulesPrefix + jarRulesBaseName + jarRulesSuffix)) {
						try {
							InputStream is = zf.getInputStream(obj);
							kbuilder.add(
									ResourceFactory.newInputStreamResource(is),
									ResourceType.DRL);

							is.close();
							KnowledgeBuilderErrors errs = kbuilder.getErrors();
							if (errs.size() > 0) {
								throw new IllegalArgumentException(
										"Could not parse knowledge.");
							}
						} catch (Exception e2) {
							// build failed
							okay = false;
							Logging.error("UPDATER: exception while building " + obj.getName() + " in " + fileName);
							break;
						}
					}
				}
				if (!okay) {
					result = false;
				}
			}
			zf.close();
		} catch (IOException e) {
			Logging.warn("UPDATER: Error: " + e.getMessage() + " fileName: " + fileName);
			result = false;
		} catch (NumberFormatException e) {
			Logging.warn("UPDATER: Error: " + e.getMessage() + " fileName: " + fileName);
			result = false;
		}

		Logging.debug("UPDATER","checking if rules build for version " + fileName
				+ " -- " + result + "!");
		return result;
	}

	/**
	 * Listens on the loopback address only, with a backlog of 50, and serves a single client. Each
	 * line it receives is treated as a jar path, and the reply is true or false from rulesBuild.
	 * The line "Bye." or end of stream closes both sockets and ends main.
	 */
	public static void main(String[] args) throws Exception {

		ServerSocket serverSocket = null;
		UpdaterV2 up = new UpdaterV2();

		try {
			serverSocket = new ServerSocket(UpdaterV2.SERVER_PORT, 50,
					InetAddress.getByName(null));

			Socket clientSocket = null;

			clientSocket = serverSocket.accept();

			PrintWriter out = new PrintWriter(clientSocket.getOutputStream(),
					true);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					clientSocket.getInputStream()));
			String inputLine;

			while ((inputLine = in.readLine()) != null) {

				System.out.println("Server: " + inputLine);
				if (inputLine.equals("Bye."))
					break;

				Boolean result = up.rulesBuild(inputLine);
				out.println(result);
			}

			out.close();
			in.close();
			clientSocket.close();
			serverSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
