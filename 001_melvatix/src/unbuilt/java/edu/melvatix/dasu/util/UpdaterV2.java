/*
 * Chooses and prepares the rules-and-UI jar that the client loads, running as a thread. run()
 * starts the rules verifier and scans the working directory for versioned jars. It keeps the
 * newest one that passes the signature, VERSION-file and rules-build checks and deletes the rest,
 * then asks the config service for the latest remote version and downloads it when it is newer or
 * nothing local works, rescanning afterwards. If nothing works it extracts a default jar from the
 * class loader, publishes the chosen version as toUse, and sets ready; getUiData and getRulesData
 * read from toUse and return empty results until then. The static main answers rules-build checks
 * over a loopback socket.
 */
package edu.melvatix.dasu.util;

import edu.melvatix.cs.aqualab.cattle.jsonsimple.JSONObject;
import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.security.JarVerifier;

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
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderConfiguration;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;

/**
 * Checks for available updates and verifies the local client Jar. If an update is
 * available, then it is downloaded. If the downloaded update is signed and loads
 * successfully, then it is used. Otherwise, the latest signed update is used.
 *
 */
public class UpdaterV2 extends Thread {

	// Instance to Java native logger
	Logger LOGGER;

	// JAR variables;
	private final String jarPrefix = "DasuUiRulesModules_";
	private final String jarSuffix = ".jar";
	private final String jarVersionFile = "VERSION";
	private final String jarRulesPrefix = "rules/";
	private final String jarRulesSuffix = ".drl";
	private final String jarRulesBaseName = "base";
	private final String jarUiPrefix = "ui/";
	/**
	 * Fallback version extracted from the running class loader when no downloaded or local jar
	 * passes; it is checked for signature and VERSION only, never built.
	 */
	private final Float jarDefaultVersion = 5.0f;

	/**
	 * Version chosen by run(); stays null until run() finds a working jar, and every reader
	 * (getVersion, haveValidFile, getUiData, getRulesData) treats null as "nothing loaded".
	 */
	private Float toUse = null;
	/**
	 * Becomes true only at the end of run() when toUse is non-null, after the probe-module
	 * properties and inference version have been pushed to the configuration.
	 */
	private boolean ready = false;
	/**
	 * Filled by checkLatestVersion and never reset, so a value from an earlier successful check
	 * survives a later response that lacks the key.
	 */
	private String latestJarUrl = null;
	private Float latestJarVersion = null;

	// Server configuration
	// This links to the latest version as an object
	private final String updateServerJarLocation = "dasu.inference.jar";
	// This links to the latest version as a float
	private final String updateServerJarVersion = "dasu.inference.version";

	/**
	 * Created in the constructor but only started and stopped inside run(), so rulesBuild(Float)
	 * works only while run() is between those two calls.
	 */
	RulesVerifier rulesVerifier = null;

	public UpdaterV2(Logger logger) {
		setName("Dasu::Updater");
		this.LOGGER = logger;
		rulesVerifier = new RulesVerifier(logger);
	}

	/**
	 * Queries the server on every call and overwrites latestJarUrl/latestJarVersion; e.g. toUse
	 * 5.0 with remote 5.2 gives true, and toUse null gives true whenever the check succeeds.
	 */
	public boolean canUpdate() {
		// Always checks for updates
		boolean checkSucceeded = checkLatestVersion();
		// Compare versions
		if (checkSucceeded && (toUse == null || latestJarVersion > toUse)) {
			return true;
		}
		return false;
	}

	public boolean isReady() {
		return ready;
	}

	public boolean haveValidFile() {
		if (toUse == null) {
			return false;
		} else
			return true;
	}

	public Float getVersion() {
		return toUse;
	}

	// Query the Update Server for the latest version
	private boolean checkLatestVersion() {
		// The request path is the fixed prefix followed by the configured dynamic resource and
		// script request, concatenated with no separator between them.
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
			LOGGER.warning("UPDATER: server update returned null");
			return false;
		}

		try {
			// The URL is cast to String and the version to Double, then narrowed to Float; a value
			// of another type makes the cast throw, and the catch ends the scan, leaving keys not
			// yet reached unset.
			for (Iterator<?> it = json.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				if (key.equals(updateServerJarLocation))
					latestJarUrl = (String) json.get(key);
				if (key.equals(updateServerJarVersion))
					latestJarVersion = new Float(((Double) json.get(key))
							.doubleValue());
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Success needs both fields, which may include values kept from an earlier call.
		boolean result = latestJarUrl != null && latestJarVersion != null;
		LOGGER.info("UPDATER: checkLatestVersion returning " + result
				+ " with found version " + latestJarVersion);
		return result;
	}

	// Get the locally available versions sorted descending
	private ArrayList<Float> getLocalVersions() {
		// Keyed by parsed version, so two names that parse to the same float collapse into one
		// entry, the later listed file winning.
		HashMap<Float, File> jars = new HashMap<Float, File>();

		File dir = new File(Main.getDir());
		Float version;
		for (File f : dir.listFiles()) {
			String name = f.getName();
			// Check if it is a rules and ui jar
			if (!name.startsWith(jarPrefix)) {
				continue;
			}
			version = null;
			// Get the version number
			int toCrop = 0;
			// Strips the prefix and a suffix-length tail; e.g. "DasuUiRulesModules_6.1.jar" yields
			// "6.1", while a name whose middle does not parse is skipped silently.
			toCrop = jarSuffix.length();
			try {
				version = Float.parseFloat(name.subSequence(jarPrefix.length(),
						name.length() - toCrop).toString());
			} catch (NumberFormatException e) {
			}
			// Save container
			if (version != null) {
				jars.put(version, f);
			}
		}

		// Sorted descending so getBestWorkingLocalVersion tries the newest jar first.
		ArrayList<Float> versions = new ArrayList<Float>(jars.keySet());
		Collections.sort(versions);
		Collections.reverse(versions);
		LOGGER.info("UPDATER: getLocalVersions found these versions: "
				+ versions);
		return versions;
	}

	// Get the name of the Jar
	private String getJarName(Float version) {
		// Uses Float.toString, so version 5.0f gives "DasuUiRulesModules_5.0.jar"; downloads,
		// extraction and lookups all rely on this one naming rule.
		return jarPrefix + version.toString() + jarSuffix;
	}

	// Gets the Main.getDir() based path to the jar
	public String getJarPath(Float version) {
		return Main.getDir() + File.separator + getJarName(version);
	}

	// Verifies that the Jar is signed
	private boolean isVerified(Float version) {
		// Any exception thrown by JarVerifier.verify, checked against the configured key store,
		// counts as a failed signature.
		boolean result = true;
		try {
			LOGGER.info("UPDATER: verify " + getJarPath(version));
			JarVerifier.verify(getJarPath(version), DasuConfiguration
					.getInstance().getKeyStore());
		} catch (Exception e) {
			LOGGER.warning("UPDATER: " + e.getMessage());
			result = false;
		}

		LOGGER.info("UPDATER: checking if signature is valid for version "
				+ version + " -- " + result + "!");
		return result;
	}

	// Checks that Jar is the correct version
	private boolean versionMatches(Float version) {
		// Reads the first line of the top-level VERSION entry and compares it with the version
		// taken from the file name; e.g. file 6.1 holding "6.1" passes, while a missing entry, an
		// empty file or unparsable text returns false.
		boolean result = false;

		// Read versions from VERSION files
		try {
			ZipFile zf = new ZipFile(getJarPath(version));
			Enumeration<?> e = zf.entries();
			ZipEntry ze = null;
			while (e.hasMoreElements()) {
				ZipEntry obj = (ZipEntry) e.nextElement();
				if (obj.getName().equals(jarVersionFile)) {
					ze = obj;
					break;
				}
			}

			if (ze == null) {
				LOGGER.info("UPDATER: no VERSION in " + getJarPath(version));
				zf.close();
			} else {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(zf.getInputStream(ze)));
				String line = br.readLine();
				br.close();
				zf.close();
				// A null first line becomes an empty string, which makes parseFloat throw and
				// leaves result false.
				Float thisVersion = Float.parseFloat(line == null ? "" : line.trim());
				// Check that stored version is same as what it is named
				result = thisVersion.equals(version);
			}

		} catch (IOException | NumberFormatException e) {
		}

		LOGGER.info("UPDATER: checking if version matches for version "
				+ version + " -- " + result + "!");
		return result;
	}

	// Checks if the rules build properly via the rules verifier
	private boolean rulesBuild(Float version) {
		String fileName = getJarPath(version);
		boolean result = false;

		try {
			// Delegates to the external verifier started in run(); any exception is treated as a
			// failed build and logged as a timeout.
			result = rulesVerifier.sendVerificationRequest(fileName);
		} catch (Exception e) {
			LOGGER.severe("UPDATER: rulesVerifier request timed out");
		}
		return result;
	}

	// Checks if the rules build properly
	private boolean rulesBuildv1(Float version) {
		// Builds the rules in-process: rules/base.drl first, then every other .drl under rules/
		// into the same builder; true only if the base exists and every file adds without builder
		// errors.
		boolean result = false;

		// Try to read rules
		try {
			LOGGER.info("UPDATER: rulesBuild: " + version + " "
					+ getJarPath(version));
			ZipFile zf = new ZipFile(getJarPath(version));
			Properties props = new Properties();
			// Selects the Janino compiler for the Java dialect of the rules.
			props.setProperty("drools.dialect.java.compiler", "JANINO");
			KnowledgeBuilderConfiguration config = KnowledgeBuilderFactory
					.newKnowledgeBuilderConfiguration(props, getClass()
							.getClassLoader());
			KnowledgeBuilder kbuilder = KnowledgeBuilderFactory
					.newKnowledgeBuilder(config);
			boolean found = false;
			Enumeration<?> e = zf.entries();
			while (e.hasMoreElements()) {
				ZipEntry obj = (ZipEntry) e.nextElement();
				if (obj.getName().equals(jarRulesPrefix + jarRulesBaseName + jarRulesSuffix)) {
					found = true;
					result = true;
					// Build the base rules
					try {
						InputStream is = zf.getInputStream(obj);
						kbuilder.add(ResourceFactory.newInputStreamResource(is),
								ResourceType.DRL);
						is.close();
						if (kbuilder.getErrors().size() > 0) {
							throw new IllegalArgumentException(
									"Could not parse knowledge.");
						}
					} catch (Exception e2) {
						LOGGER.info("UPDATER: exception while building base in "
								+ getJarPath(version));
						result = false;
						e2.printStackTrace();
					}
					// Only the first base entry found is built.
					break;
				}

			}

			if (!found) {
				LOGGER.info("UPDATER: did not find base rule file "
						+ jarRulesPrefix + jarRulesBaseName + jarRulesSuffix
						+ " in " + getJarPath(version));
			}

			// Context files are compiled only after the base built cleanly, into the same builder
			// that already holds the base.
			if (found && result) {
				// Now check all the contexts of rules sub directory
				boolean okay = true;
				e = zf.entries();
				while (e.hasMoreElements()) {
					ZipEntry obj = (ZipEntry) e.nextElement();
					if (obj.getName().startsWith(jarRulesPrefix)
							&& obj.getName().endsWith(jarRulesSuffix)
							&& !obj.getName().equals(jarRulesPrefix + jarRulesBaseName + jarRulesSuffix)) {
						try {
							InputStream is = zf.getInputStream(obj);
							kbuilder.add(ResourceFactory.newInputStreamResource(is),
									ResourceType.DRL);
							is.close();
							if (kbuilder.getErrors().size() > 0) {
								throw new IllegalArgumentException(
										"Could not parse knowledge.");
							}
						} catch (Exception e2) {
							okay = false;
							LOGGER.info("UPDATER: exception while building "
									+ obj.getName() + " in "
									+ getJarPath(version));
							break;
						}
					}
				}
				if (!okay) {
					result = false;
				}
			}
			zf.close();
		} catch (IOException | NumberFormatException e) {
		}

		LOGGER.info("UPDATER: checking if rules build for version " + version
				+ " -- " + result + "!");
		return result;
	}

	// Deletes a given verion
	private void delete(Float version) {
		// Deletes only an existing, writable file; a failed delete is ignored, so a rejected jar
		// can remain on disk and be rescanned next time.
		File zf = new File(getJarPath(version));
		if (zf.exists() && zf.canWrite()) {
			zf.delete();
		}
	}

	// Saves the file locally from the running Jar file
	private boolean extractFromJar(String fileToExtract) throws IOException {
		// Get a handle to the class loader of the current jar
		URLClassLoader current;
		// Prefers the plugin's class loader when a plugin interface exists; either loader must be
		// a URLClassLoader, otherwise extraction returns false.
		ClassLoader classLoader = ClassLoader.getSystemClassLoader();
		if (Main.getPluginInterface() != null) {
			classLoader = Main.getPluginInterface().getPluginClassLoader();
		}
		if (classLoader instanceof URLClassLoader) {
			current = (URLClassLoader) classLoader;
		} else {
			LOGGER.info("UPDATER: classloader not instanceof URL classloader");
			return false;
		}

		// Get a handle to the file to extract
		URL url = current.findResource(fileToExtract);
		if (url == null) {
			LOGGER.info("UPDATER: can't find file " + fileToExtract);
			return false;
		}

		// Open the resource and allocate a buffer for its contents
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		// Read the stream into the byte array
		try (DataInputStream in = new DataInputStream(url.openStream())) {
			byte[] chunk = new byte[4096];
			int numRead;
			while ((numRead = in.read(chunk, 0, chunk.length)) >= 0) {
				buffer.write(chunk, 0, numRead);
			}
		}
		// The whole resource is buffered before the output file is opened, so a failed read leaves
		// any existing file untouched.
		byte[] bytes = buffer.toByteArray();

		// Write the byte array to a new file
		String filename = Main.getDir() + File.separator + fileToExtract;
		File file = new File(filename);
		// Opens with append false, replacing any file of the same name in the working directory.
		try (DataOutputStream outs = new DataOutputStream(new FileOutputStream(file,
				false))) {
			outs.write(bytes);
		}
		return true;
	}

	// Returns null if no locally working versions are found
	private Float getBestWorkingLocalVersion() {
		// Tries versions newest first; the first to pass signature, VERSION and rules-build checks
		// is kept, and every other file, failed or merely older, is deleted. E.g. local 6.2 (bad
		// signature), 6.1 and 5.0 (both good) returns 6.1 and deletes 6.2 and 5.0.
		Float bestWorkingLocalVersion = null;
		for (Float version : getLocalVersions()) {
			if (isVerified(version) && versionMatches(version)
					&& rulesBuild(version) && bestWorkingLocalVersion == null) {
				bestWorkingLocalVersion = version;
				LOGGER.info("UPDATER: testing version " + version
						+ " with path " + getJarPath(version) + " -- OK!");
			} else {
				LOGGER.info("UPDATER: testing version " + version
						+ " with path " + getJarPath(version)
						+ " -- failed or old. Deleting!");
				delete(version);
			}
		}
		return bestWorkingLocalVersion;
	}

	// ---------------------------------------------------------------------
	// Functions to read the contents of the Jar
	// ---------------------------------------------------------------------

	// Returns a HashMap with a String for each file
	// and a Byte Array
	public HashMap<String, ByteArrayOutputStream> getUiData() {
		// Maps each entry under "ui/" to its bytes, keyed by the name with the prefix removed;
		// e.g. "ui/img/logo.png" becomes "img/logo.png". An IOException returns whatever was read
		// so far.
		HashMap<String, ByteArrayOutputStream> data = new HashMap<String, ByteArrayOutputStream>();

		if (toUse != null) {
			try {
				ZipFile zf = new ZipFile(getJarPath(toUse));
				Enumeration<?> e = zf.entries();
				while (e.hasMoreElements()) {
					ZipEntry ze = (ZipEntry) e.nextElement();
					if (ze.getName().startsWith(jarUiPrefix)) {
						InputStream is = zf.getInputStream(ze);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] arr = new byte[4096];
						int nRead;
						while ((nRead = is.read(arr, 0, arr.length)) != -1) {
							baos.write(arr, 0, nRead);
						}
						is.close();
						data.put(ze.getName().substring(jarUiPrefix.length()),
								baos);
					}
				}
				zf.close();
				return data;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	public Vector<ByteArrayOutputStream> getRulesData() {
		// Returns rule sources with rules/base.drl first when present, followed by the other .drl
		// files under rules/ in zip order; empty when toUse is null, partial after an IOException.
		Vector<ByteArrayOutputStream> fileData = new Vector<ByteArrayOutputStream>();

		if (toUse != null) {
			try {
				LOGGER.info("UPDATER: loading file " + getJarPath(toUse));
				JarFile jf = new JarFile(getJarPath(toUse));

				// First check base
				Enumeration<?> e = jf.entries();
				while (e.hasMoreElements()) {
					ZipEntry obj = (ZipEntry) e.nextElement();
					if (obj.getName().equals(jarRulesPrefix + jarRulesBaseName + jarRulesSuffix)) {
						LOGGER.info("UPDATER: reading file: "
								+ jarRulesPrefix + jarRulesBaseName + jarRulesSuffix);
						InputStream is = jf.getInputStream(obj);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] data = new byte[16384];
						int nRead;
						while ((nRead = is.read(data, 0, data.length)) != -1) {
							baos.write(data, 0, nRead);
						}
						is.close();
						fileData.add(baos);
						// Just collect one base
						break;
					}
				}

				// Now check all the contexts
				e = jf.entries();
				while (e.hasMoreElements()) {
					ZipEntry obj = (ZipEntry) e.nextElement();
					if (obj.getName().startsWith(jarRulesPrefix)
							&& obj.getName().endsWith(jarRulesSuffix)
							&& !obj.getName().equals(jarRulesPrefix + jarRulesBaseName + jarRulesSuffix)) {
						LOGGER.info("UPDATER: reading file: " + obj.getName());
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
				return fileData;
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

		LOGGER.info("UPDATER: Updater started");

		// Start the rules verifier
		if (rulesVerifier != null) {
			// The verifier must be running before getBestWorkingLocalVersion calls
			// rulesBuild(Float).
			rulesVerifier.initRulesVerifier();
		}

		// Load version available locally
		Float bestWorkingLocalVersion = getBestWorkingLocalVersion();
		LOGGER.info("UPDATER: at start, bestWorkingVersion = "
				+ bestWorkingLocalVersion);

		// Load version available remotely
		boolean checkSucceeded = checkLatestVersion();

		// If remote is more up-to-date or no local version works
		if (checkSucceeded
				&& (bestWorkingLocalVersion == null || latestJarVersion > bestWorkingLocalVersion)) {
			LOGGER.info("UPDATER: trying to update");
			// The download is saved under the remote version's name, so the rescan below picks it
			// up; if it fails the checks it is deleted and the earlier best survives, otherwise
			// the earlier best is deleted.
			boolean jarSuccess = DasuManager
					.getInstance()
					.getConfigService()
					.GETFile(latestJarUrl, getJarPath(latestJarVersion));
			// Deletes local attempt if it fails
			if (!jarSuccess) {
				LOGGER.info("UPDATER: update download failed");
				// Removes any partial file left by the failed download.
				delete(latestJarVersion);
			} else {
				bestWorkingLocalVersion = getBestWorkingLocalVersion();
				LOGGER.info("UPDATER: update download succeeded. new bestWorkingVersion = "
						+ bestWorkingLocalVersion);
			}
		}

		// If update attempt failed or remote is less recent,
		// try loading version locally from jar
		if (bestWorkingLocalVersion == null) {
			LOGGER.info("UPDATER: after update, bestWorkingVersion is null. trying to extract from jar.");
			try {
				// Writes DasuUiRulesModules_5.0.jar into the working directory from the class
				// loader's resources.
				boolean zipSuccess = extractFromJar(getJarName(jarDefaultVersion));
				if (!zipSuccess) {
					LOGGER.severe("UPDATER: extract from jar failed.");
					LOGGER.severe("UPDATER: using jarName "+ getJarName(jarDefaultVersion));
					// Even after a failed extraction the checks below still run; the file was just
					// deleted, so they fail and the delete repeats.
					delete(jarDefaultVersion);
				} else {
					LOGGER.info("UPDATER: extract from jar succeeded.");
				}
				// The default jar is accepted on signature and VERSION alone; no rules build is
				// attempted for it.
				if (isVerified(jarDefaultVersion)
						&& versionMatches(jarDefaultVersion)
						&& bestWorkingLocalVersion == null) {
					bestWorkingLocalVersion = jarDefaultVersion;
					LOGGER.info("UPDATER: testing version "
							+ jarDefaultVersion + " with path "
							+ getJarPath(jarDefaultVersion) + " -- OK!");
				} else {
					LOGGER.info("UPDATER: testing version "
							+ jarDefaultVersion + " with path "
							+ getJarPath(jarDefaultVersion)
							+ " -- failed or old. Deleting!");
					delete(jarDefaultVersion);
				}
			} catch (IOException e) {
				LOGGER.severe("UPDATER: extract from jar failed");
				e.printStackTrace();
				delete(jarDefaultVersion);
			}
		}

		if (bestWorkingLocalVersion == null) {
			LOGGER.severe("UPDATER: all attempts to load a UI/rules version failed");
		} else {
			// Published only here, after all candidates are settled, so getters never see an
			// intermediate choice.
			toUse = bestWorkingLocalVersion;
			LOGGER.info("UPDATER: using UI version " + toUse);
		}

        // Now update the probe modules
        if (toUse != null)
        {
            try {
                LOGGER.info("UPDATER: " + getJarPath(toUse));
                try (JarFile jf = new JarFile(getJarPath(toUse))) {
                    // Loads probe.modules.properties from the chosen jar into the configuration;
                    // any exception is only printed, and the inference version is still set and
                    // ready still becomes true.
                    ZipEntry ze = jf.getEntry("probe.modules.properties");
                    Properties prop = new Properties();
                    try (InputStream pis = jf.getInputStream(ze)) {
                        prop.load(pis);
                    }
                    DasuConfiguration.getInstance().setProbeModulesProperties(prop);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            DasuConfiguration.getInstance().setInferenceVersion(toUse);
            DasuConfiguration.getInstance().updatePropertiesJson();
            ready = true;
            LOGGER.info("UPDATER: UI update finished; ready");
        }

		// Shut down rules verifier
		if (rulesVerifier != null) {
			// Stops the verifier once selection is over; it is started again only by another
			// run().
			rulesVerifier.disconnect();
		}

	}

	/**
	 * Standalone version of the in-process build check keyed by a file path, used by main. It adds
	 * rules/base.drl first and stops if that is missing or fails, then adds each other .drl under
	 * rules/ and stops at the first failure. E.g. base.drl plus a.drl where a.drl has a syntax
	 * error returns false; a file that is not a zip throws IOException and returns false.
	 */
	public boolean rulesBuild(String fileName) {
		boolean result = false;
		// Try to read rules
		try {
			ZipFile zf = new ZipFile(fileName);
			Properties props = new Properties();
			props.setProperty("drools.dialect.java.compiler", "JANINO");
			KnowledgeBuilderConfiguration config = KnowledgeBuilderFactory
					.newKnowledgeBuilderConfiguration(props, getClass()
							.getClassLoader());
			KnowledgeBuilder kbuilder = KnowledgeBuilderFactory
					.newKnowledgeBuilder(config);
			boolean found = false;
			Enumeration<?> e = zf.entries();
			while (e.hasMoreElements()) {
				ZipEntry obj = (ZipEntry) e.nextElement();
				if (obj.getName().equals(jarRulesPrefix + jarRulesBaseName + jarRulesSuffix)) {
					found = true;
					result = true;
					// Build the base rules
					try {
						InputStream is = zf.getInputStream(obj);
						kbuilder.add(ResourceFactory.newInputStreamResource(is),
								ResourceType.DRL);
						is.close();
						// Builder errors accumulate, so checking right after each add attributes
						// the failure to the file just added.
						if (kbuilder.getErrors().size() > 0) {
							throw new IllegalArgumentException(
									"Could not parse knowledge.");
						}
					} catch (Exception e2) {
						LOGGER.info("UPDATER: exception while building base in " + fileName);
						result = false;
						e2.printStackTrace();
					}
					// Only the first base entry is built.
					break;
				}

			}

			if (!found) {
				LOGGER.info("UPDATER: did not find base rule file "
						+ jarRulesPrefix + jarRulesBaseName + jarRulesSuffix
						+ " in " + fileName);
			}

			if (found && result) {
				// Now check all the contexts of rules sub directory
				boolean okay = true;
				e = zf.entries();
				while (e.hasMoreElements()) {
					ZipEntry obj = (ZipEntry) e.nextElement();
					// Matches .drl files at any depth under rules/, excluding the base already
					// added.
					if (obj.getName().startsWith(jarRulesPrefix)
							&& obj.getName().endsWith(jarRulesSuffix)
							&& !obj.getName().equals(jarRulesPrefix + jarRulesBaseName + jarRulesSuffix)) {
						try {
							InputStream is = zf.getInputStream(obj);
							kbuilder.add(ResourceFactory.newInputStreamResource(is),
									ResourceType.DRL);
							is.close();
							if (kbuilder.getErrors().size() > 0) {
								throw new IllegalArgumentException(
										"Could not parse knowledge.");
							}
						} catch (Exception e2) {
							okay = false;
							LOGGER.info("UPDATER: exception while building "
									+ obj.getName() + " in "
									+ fileName);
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
			LOGGER.warning("UPDATER: ERROR: " + e.getMessage() + " fileName: " + fileName);
			result = false;
		} catch (NumberFormatException e) {
			LOGGER.warning("UPDATER: ERROR: " + e.getMessage() + " fileName: " + fileName);
			result = false;
		}

		LOGGER.info("UPDATER: checking if rules build for version " + fileName
				+ " -- " + result + "!");
		return result;
	}

	/**
	 * Serves rules-build checks on loopback port 29999 for a single client: each line is a jar
	 * path, each reply is "true" or "false", and "Bye." ends the session.
	 */
	public static void main(String[] args) throws Exception {
		Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
		ServerSocket serverSocket = null;
		Socket clientSocket = null;
		UpdaterV2 up = new UpdaterV2(LOGGER);
		try {
			serverSocket = new ServerSocket(29999, 50,
					InetAddress.getLoopbackAddress());

			// Accepts one connection only; once that client leaves, the sockets close and main
			// returns.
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
				// Uses the in-process rulesBuild(String), not the verifier, so this server needs
				// no rules verifier of its own.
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
