/*
 * Holds one shared set of tuning values and user switches for the program. It loads them from a
 * JSON properties file and saves them back to disk. initializeProperties(domain) drives start-up:
 * it moves a legacy per-domain file's UUID into the config, builds an AS-specific file name, reads
 * JSON from the host directory or a bundled default, and reads the plugin version. It then applies
 * each known key through the setters and saves the merged result. The static propsJson,
 * propertiesLocations and propertiesFileName must be filled by initializeProperties before
 * loadPropertiesJson or updatePropertiesJson() do useful work.
 */
package edu.melvatix.dasu;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import edu.melvatix.dasu.asn.AutonomousSystemLookup;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.host.Host;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.DasuClassLoader;
import edu.melvatix.dasu.util.NetUtils;
import edu.melvatix.dasu.util.Util;
import edu.melvatix.dasu.util.logging.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;

/**
 * This class serves as the entrance point to modifying the configuration for the entire Dasu
 * program. Values are loaded from a JSON properties file in the Dasu host directory, falling
 * back to dasu.properties.default from the jars.
 */
public class DasuConfiguration {
	
	/**
	 * Lazily created single instance; it is assigned only inside the synchronized getInstance, so
	 * all callers share one object.
	 */
	private static DasuConfiguration self = null;
	
	
	// Various constants for local Dasu config files 
	// ========================================================================================================
	public static final String DASU_CONFIG = "/dasu/ws/dasuConfig.properties";
	public static final String DASU_MESSAGES = "/dasu/ws/message-list.dat";
	public static final String DASU_FILENAME_PREFIX = "DasuUiRulesModules_";
	public static final String DASU_FILENAME_SUFFIX = ".jar";
	public static final String DASU_AME_FILENAME_PREFIX = "AMExperiment";
	public static final String DASU_AME_FILENAME_SUFFIX = ".drl";
	public static final String DASU_AME_SIGNATURE_SUFFIX = ".signature";
	// ========================================================================================================

	// Dasu Public Data storage server
	public static final String DASU_REPORT_SERVER_HOST = "reports.research.example";
	public static final Integer DASU_REPORT_SERVER_PORT = 443;
	public static final String DASU_REPORT_RESOURCE = "dasustandalone";
	public static final String DASU_REPORT_DIRECTORY = "reports";
	// ========================================================================================================
	
	// Dasu Configuration server
	public static final String DASU_CONFIG_SERVER_HOST = "https://config.research.example";
	public static final Integer DASU_CONFIG_SERVER_PORT = 443;
	public static final String DASU_CONFIG_SERVER_RESOURCE = "";
	public static final String DASU_CONFIG_DYNAMIC = "/data/dasu/dyn_version/";
	public static final String DASU_CONFIG_PROPERTIES = "/data/dasu/config_properties";
	public static final String DASU_MESSAGE_LIST = "/data/dasu/message_list";
	public static final String DASU_SCRIPT_NDT = "/data/dasu/dynamic/ndt.php";
	public static final String DASU_SCRIPT_AME = "/data/dasu/dynamic/AMExperiment.php";
	public static final String DASU_SCIPT_UPDATE_CONFIG = "/data/dasu/dynamic/UpdateConfig.php";
	public static final String DASU_SCRIPT_AME_ON_DEMAND = "/data/dasu/dynamic/communicateWithTaskManager.php";
	// ========================================================================================================
	
	// KeyStore info
	public static final String KEYSTORE_JKS = "dasu_keyStore.jks";
	/**
	 * Password handed to KeyStore.load in loadKeyStore when opening the bundled JKS file.
	 */
	public static final String KEYSTORE_PASS = "KEYSTORE_PASSWORD";
	// ========================================================================================================
	
	protected static ArrayList<String> propertiesLocations = new ArrayList<String>();
	/**
	 * initializeProperties appends ".AS<asn>" to this name on every call, so the resulting file
	 * name depends on how many times it has run.
	 */
	public static String propertiesFileName = "dasu.properties";
	/**
	 * The parsed JSON map. Loading replaces it as a whole, while updatePropertiesJson changes it
	 * in place: unknown keys are removed and a generated UUID is added.
	 */
	protected static JSONObject propsJson = new JSONObject();
	/**
	 * Filled from plugin.properties; only its plugin.version entry is read.
	 */
	protected static Properties propsPlugin = new Properties();
	/**
	 * Set by loadKeyStore before load is called, so if loading fails this may hold an unloaded
	 * KeyStore rather than null.
	 */
	private static KeyStore dasuKeyStore = null;
	public static final String PROBE_MODULES_PROPERTIES = "probe.modules.properties";
	
	// Default config parameters
	// ========================================================================================================
	private float pluginVersion = -1;
	private String dasuConfigDynamicResource = "beta.php";

	// Level 2: Built in host module parameters
	//		Modules stats params
	private boolean enableExecutionPathTimestamps = true;
	private boolean enableAzureusSpeedTest = true;
	private int peerUpdateIntervalSec = 30;
	private boolean doTraceroute = true; // Perform traceroutes?
	private boolean doAnaLookup = true; // Perform Ana lookups?
	private int tracerouteTimeout = 60;
	private int dnsTimeout = 1;
	private int updateCheckFreqSec = 600;
	private int maxPeers = 100; // max uTorrent peers.
	private String uuid = null;
	private int cronSchedulerInterval = 302; // in seconds
	private int AMCSleepInterval = 30;
	private int managerSleepInterval = 30;
	private int AMECheckupInterval = 300;
	private int messageManagerInterval = 3600;
	
	private int dbStaticFlushInterval = 900;
	private int DBManagerSleepInterval = 120;
	private int resourceProfilerLimitUtilizationInterval = 120; // in seconds
	private int resourceProfilerRecordInterval = 1; // in seconds
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes.
	 */
	private long maxAllowableReportBytes = 10 * 1024 * 1024; // 10MB
	private int maxLogEntries = 200; // maximum number of log entries to send to the server
	
	private int maxHistoricSignals = 20; // the default number of historic signals
	private float inferenceVersion = 5; // points to the version of inference code to be used
	
	private int maxBWUnitConsumption = 20; // maximum bandwidth consumption to be consumed by an AME
	private float maxAllowedCpuUtilization = (float)0.4; // maximum allowed CPU utilization by an AME
	
	// Note if these two vars are changed, changes should also be made to the hard limit
	// to ensure that the memory capacity is not exceeded
	private int maxNumEntriesPerHistoricSignal = 370; // the default number of points per historic signal
	/**
	 * The final HARDLIMIT fields are upper bounds checked by their setters. A larger value is
	 * ignored and the old one kept; for example, setMaxHistoricSignals(50) leaves the value at 20.
	 * Values at or below the limit, including negatives, are accepted.
	 */
	private final int maxHistoricSignalsHARDLIMIT = 40; // the maximum number of historic signals that can ever be used 
	
	private int maxPings = 10;
	private final int maxNumEntriesPerHistoricSignalHARDLIMIT = 740;
	private final int maxPingsHARDLIMIT = 40;
	
	private int maxAMExperiments = 1;
	private String maxMemJVM = "64M";
	private final int maxAMExperimentsHARDLIMIT = 3;
	
	// Reporter parameters
	private int dbReconnectInterval = 300;
	private int reportingTimeout = 60;
	// RST Tester
	private boolean ignoreStateChangeRST = false;
	private int stateChangeRSTInterval = 2; // in samples
	private int sampleInterval = 30; // in sec
	
	private int RSTimeWindowSize = 1;
	private int timeSpan = 5;
	
	// Level 3: AME parameters
	private Properties probeModulesProperties = new Properties();
	// ========================================================================================================
	
	// user settings
	private boolean recordStats = true;
	private boolean sendToDatabase = true;
	private boolean enablePopups = true;
	private boolean runExperiments= true;

	/**
	 * Private so that getInstance is the only way to obtain the configuration.
	 */
	private DasuConfiguration(){
	}
	/**
	 * The synchronized check-then-create gives exactly one instance and one keystore load even
	 * when called from several threads. A keystore failure is printed and swallowed, so the
	 * instance is still returned.
	 */
	public static synchronized DasuConfiguration getInstance(){
		if (self==null){
			self = new DasuConfiguration();
			try{
				loadKeyStore();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return self;
	}
	
	public float getPluginVersion(){
		return pluginVersion;
	}
	
	/**
	 * Builds a URL query string from the public IP, UUID, optional ASN and country code, the
	 * plugin version and the inference version. With default values and no ASN info it yields
	 * "?ip=<ip>&uuid=<uuid>&clientversion=-1.0&interfversion=5.0", because float values print with
	 * a decimal part.
	 */
	public String getResourceScriptRequest(){
		
		StringBuilder resource = new StringBuilder(); 
		
		resource.append("?ip=" + NetUtils.getPublicIPAddress() + "&uuid=" +  DasuConfiguration.getInstance().getUUID());
		// ASN and country are appended only when both the lookup singleton and its ASN info are
		// non-null; otherwise those two parameters are left out.
		if (AutonomousSystemLookup.getInstance() != null && AutonomousSystemLookup.getInstance().getASNInfo()!=null){
			resource.append ("&asn=" + AutonomousSystemLookup.getInstance().getASNInfo().getAS() + 
				"&cc=" + AutonomousSystemLookup.getInstance().getASNInfo().getCountry()
			);
		}
		
		resource.append("&clientversion="+	            this.getPluginVersion() +
                        "&interfversion="+ this.getInferenceVersion());
		
		return resource.toString();
	}
	
	public KeyStore getKeyStore(){
		return dasuKeyStore;
	}
	
	public int getTracerouteTimeout() {
		return tracerouteTimeout;
	}
	public void setTracerouteTimeout(int tracerouteTimeout) {
		this.tracerouteTimeout = tracerouteTimeout;
	}
	public int getDnsTimeout() {
		return dnsTimeout;
	}
	public void setDnsTimeout(int dnsTimeout) {
		this.dnsTimeout = dnsTimeout;
	}
	
	public int getMaxPeers() {
		return maxPeers;
	}
	public void setMaxPeers(int maxPeers) {
		this.maxPeers = maxPeers;
	}
	public int getUpdateCheckFreqSec() {
		return updateCheckFreqSec;
	}
	public void setUpdateCheckFreqSec(int updateCheckFreqSec) {
		this.updateCheckFreqSec = updateCheckFreqSec;
	}
	public boolean isDoTraceroute() {
		return doTraceroute;
	}
	public boolean isDoAnaLookup() {
		return doAnaLookup;
	}
	public void setDoTraceroute(boolean doTraceroute) {
		this.doTraceroute = doTraceroute;
	}
	public void setDoAnaLookup(boolean doAnaLookup) {
		this.doAnaLookup = doAnaLookup;
	}
	public int getPeerUpdateIntervalSec() {
		return peerUpdateIntervalSec;
	}
	public void setPeerUpdateIntervalSec(int peerUpdateIntervalSec) {
		this.peerUpdateIntervalSec = peerUpdateIntervalSec;
	}

	public boolean isRecordStats() {
		return recordStats;
	}
	public void setRecordStats(boolean recordStats) {
		this.recordStats = recordStats;
	}
	public boolean isEnablePopups() {
		return enablePopups;
	}
	public void setEnablePopups(boolean enablePopups) {
		this.enablePopups = enablePopups;
	}
	
	
	
	public boolean isEnableExecutionPathTimestamps() {
		return enableExecutionPathTimestamps;
	}
	public void setEnableExecutionPathTimestamps(
			boolean enableExecutionPathTimestamps) {
		this.enableExecutionPathTimestamps = enableExecutionPathTimestamps;
	}
	public boolean isEnableAzureusSpeedTest() {
		return enableAzureusSpeedTest;
	}
	public void setEnableAzureusSpeedTest(boolean enableAzureusSpeedTest) {
		this.enableAzureusSpeedTest = enableAzureusSpeedTest;
	}
	public boolean isSendToDatabase() {
		return sendToDatabase;
	}
	
	public void setSendToDatabase(boolean sendToDatabase) {
		this.sendToDatabase = sendToDatabase;
	}
	public void setProbeModulesProperties(Properties prop){
		this.probeModulesProperties = prop;
	}
	
	/**
	 * Reads the keystore through the system class loader. If the resource is missing, the stream
	 * is null, and KeyStore.load(null, ...) initialises an empty keystore instead of failing.
	 * try-with-resources skips close for a null stream.
	 */
	private static void loadKeyStore() throws Exception{
		
		dasuKeyStore = KeyStore.getInstance("JKS");
		
		try (InputStream is = ClassLoader.getSystemResourceAsStream(KEYSTORE_JKS)) {
			dasuKeyStore.load(is, KEYSTORE_PASS.toCharArray());
		}
	}
	
	public int getDbReconnectInterval() {
		return dbReconnectInterval;
	}
	public void setDbReconnectInterval(int dbReconnectInterval) {
		this.dbReconnectInterval = dbReconnectInterval;
	}
	public void setReportingTimeout(int timeout){
		this.reportingTimeout = timeout;
	}
	public int getReportingTimeout(){
		return this.reportingTimeout;
	}
	/**
	 * Values above maxPingsHARDLIMIT (40) are silently dropped, and the current value stays.
	 */
	public void setMaxPings(int value){
		if (value <= maxPingsHARDLIMIT)
			this.maxPings = value;
	}
	public int getMaxPings(){
		return this.maxPings;
	}
	
	/**
	 * Values above maxAMExperimentsHARDLIMIT (3) are silently dropped; for example, 5 keeps the
	 * previous value.
	 */
	public void setMaxAMExperiments(int value){
		if (value <= maxAMExperimentsHARDLIMIT)
			this.maxAMExperiments = value;
	}
	
	public int getMaxAMExperiments(){
		return this.maxAMExperiments;
	}
	
	public void setMaxMemJVM(String value){
		this.maxMemJVM = value;
	}
	
	public String getMaxMemJVM(){
		return this.maxMemJVM;
	}
	
	public void setInferenceVersion(float value){
		this.inferenceVersion = value;
	}
	public float getInferenceVersion(){
		return this.inferenceVersion;
	}
	
	public String getUUID(){
		return uuid;
	}
	public void setUUID(String uuid){
		this.uuid=uuid;
	}
	
	public boolean isRunExperiments() {
		return runExperiments;
	}
	public void setRunExperiments(boolean runExperiments) {
		this.runExperiments = runExperiments;
	}
	
	public boolean isIgnoreStateChangeRST() {
		return ignoreStateChangeRST;
	}
	public int getSampleInterval() {
		return sampleInterval;
	}
	public void setSampleInterval(int sampleInterval) {
		this.sampleInterval = sampleInterval;
	}
	
	public int getCronSchedulerInterval() {
		return cronSchedulerInterval;
	} 
	public void setCronSchedulerInterval(int interval) { 
		this.cronSchedulerInterval = interval; 
	}
	public int getResourceProfilerRecordInterval() {
		return resourceProfilerRecordInterval;
	} 
	public void setResourceProfilerRecordInterval(int interval) { 
		this.resourceProfilerRecordInterval = interval; 
	}
	
	public int getResourceProfilerLimitUtilizationInterval() {
		return resourceProfilerLimitUtilizationInterval;
	} 
	public void setResourceProfilerLimitUtilizationInterval(int interval) { 
		this.resourceProfilerLimitUtilizationInterval = interval; 
	}
	public String getDasuConfigDynamicResource(){
		return this.dasuConfigDynamicResource;
	}
	
	public void setDasuConfigDynamicResource(String resource){
		this.dasuConfigDynamicResource = resource;
	}
	
	public int getAMECheckupInterval() {
		return AMECheckupInterval;
	} 
	public void setAMECheckupInterval(int interval) { 
		this.AMECheckupInterval = interval; 
	}
	
	public int getMessageManagerInterval() {
		return messageManagerInterval;
	} 
	public void setMessageManagerInterval(int interval) { 
		this.messageManagerInterval = interval; 
	}
	
	public int getStateChangeRSTInterval() {
		return stateChangeRSTInterval;
	} 
	public void setStateChangeRSTInterval(int interval) { 
		this.stateChangeRSTInterval = interval; 
	}
	
	public int getAMCSleepInterval() {
		return AMCSleepInterval;
	} 
	public void setAMCSleepInterval(int interval) { 
		this.AMCSleepInterval = interval; 
	}
	public int getDBManagerSleepInterval() {
		return DBManagerSleepInterval;
	} 
	public void setDBManagerSleepInterval(int interval) { 
		this.DBManagerSleepInterval = interval; 
	}
	public int getDbStaticFlushInterval() {
		return dbStaticFlushInterval;
	} 
	public void setDbStaticFlushInterval(int interval) { 
		this.dbStaticFlushInterval = interval; 
	}
	
	public int getManagerSleepInterval() {
		return managerSleepInterval;
	} 
	public void setManagerSleepInterval(int interval) { 
		this.managerSleepInterval = interval; 
	}
	
	public int getMaxLogEntries() {
		return this.maxLogEntries;
	} 
	public void setMaxLogEntries(int entries) {
		this.maxLogEntries = entries; 
	}
	public long getMaxAllowableReportBytes() {
		return maxAllowableReportBytes;
	}
	public void setMaxAllowableReportBytes(long bytes) {
		this.maxAllowableReportBytes = bytes;
	}
	
	public int getMaxBWUnitConsumption() {
		return this.maxBWUnitConsumption;
	} 
	public void setMaxBWUnitConsumption(int size) {
		this.maxBWUnitConsumption = size; 
	}
	
	public float getMaxAllowedCpuUtilization() {
		return maxAllowedCpuUtilization;
	}

	public void setMaxAllowedCpuUtilization(float maxAllowedCpuUtilization) {
		this.maxAllowedCpuUtilization = maxAllowedCpuUtilization;
	}
	
	public int getMaxHistoricSignals() {
		return maxHistoricSignals;
	} 
	/**
	 * Accepts up to maxHistoricSignalsHARDLIMIT (40); larger requests leave the value unchanged.
	 */
	public void setMaxHistoricSignals(int entries) {
		if (entries <= maxHistoricSignalsHARDLIMIT)
			this.maxHistoricSignals = entries; 
	}
	
	public int getMaxNumEntriesPerHistoricSignal() {
		return maxNumEntriesPerHistoricSignal;
	} 
	/**
	 * Accepts up to maxNumEntriesPerHistoricSignalHARDLIMIT (740); for example, 800 leaves the
	 * current 370.
	 */
	public void setMaxNumEntriesPerHistoricSignal(int entries) {
		if (entries <= maxNumEntriesPerHistoricSignalHARDLIMIT)
			this.maxNumEntriesPerHistoricSignal = entries; 
	}
	
	/**
	 * Returns the same field as isIgnoreStateChangeRST.
	 */
	public boolean getIgnoreStateChangeRST(){
		return ignoreStateChangeRST;
		
	}
	
	public void setIgnoreStateChangeRST(boolean ignoreStateChangeRST){
		this.ignoreStateChangeRST = ignoreStateChangeRST;
		
	}
	
	public int getRSTimeWindowSize() {
		return RSTimeWindowSize;
	}
	public int getTimeSpan() {
		return timeSpan;
	}
	public void setRSTimeWindowSize(int timeWindowSize) {
		RSTimeWindowSize = timeWindowSize;
	}

	public void setTimeSpan(int timeSpan) {
		this.timeSpan = timeSpan;
	}
	
	public Properties getProbeModulesProperties(){
		return this.probeModulesProperties;
	}
	
	/**
	 * Applies JSON without override, so enableStats, sendToDatabase, enablePopups and
	 * runExperiments in the input are ignored and the current user choices are kept. All other
	 * known keys are applied, and the JSON is then saved.
	 */
	public void updatePropertiesJson(JSONObject json) {
		updatePropertiesJson(json, false);
	}
		
	/**
	 * Walks every key, maps each known one onto its field, mostly through setters so hard limits
	 * apply, and removes unknown keys from the JSON itself. Each key's parsing sits in its own
	 * try, so a bad value such as "abc" for a numeric key only skips that key and keeps the old
	 * field value. Afterwards it ensures a UUID exists and writes the resulting map to disk.
	 */
	private void updatePropertiesJson(JSONObject json, boolean override){
		Logging.info("CONFIG: Updating properties...");
		
		try {
			
    		// The iterator comes from the map's own key set, so iter.remove below deletes the
    		// entry from json without a concurrent-modification failure.
    		Iterator<String> iter = json.keySet().iterator();
    		
    		while (iter.hasNext()) {
    		    String key = (iter.next()).toString();
    		    
    		    try{
    		    // toString turns JSON booleans into "true"/"false" and whole numbers into text
    		    // such as "30", which Integer.valueOf accepts. A value like "30.0" or a JSON null
    		    // throws, and the per-key catch handles it.
    		    String value = ((json.get(key))).toString();
    		    
	    		    // The four user switches below change only when override is true, as in
	    		    // loadPropertiesJson reading the saved file.
	    		    if (key.equals("dasu.enableStats")) {
	    		    	if (override)
	    		    		recordStats = value.equals("true");
	    		    } else if (key.equals("dasu.sendToDatabase")){
	    		    	if (override)
	    		    		sendToDatabase = value.equals("true");
	    		    	
	    		    } else if (key.equals("dasu.enablePopups")){
	    		    	if (override)
	    		    		enablePopups = value.equals("true");
	    		    	
	    		    } else if (key.equals("dasu.runExperiments")){
	    		    	if (override)
	    		    		runExperiments = value.equals("true");
	    		    	
	    		    }else if (key.equals("dasu.stats.tracerouteTimeout")) {
	    		    
	    		        	setTracerouteTimeout(Integer.valueOf(value));
	    		    }else if (key.equals("dasu.stats.dnsTimeout")) {
	    		        	setDnsTimeout(Integer.valueOf(value));	    				
	    		    }else if (key.equals("dasu.update.updateCheck")) {
	    		        	setUpdateCheckFreqSec(Integer.valueOf(value));	    				
	    		    }else if (key.equals("dasu.doTraceroute")) {
	    		        	doTraceroute = value.equals("true");
	    		    }else if (key.equals("dasu.doAnaLookup")) {
	    		        	doAnaLookup = value.equals("true");	    				
	    		    }else if (key.equals("dasu.enableExecutionPathTimestamps")) {
	    		    	 enableExecutionPathTimestamps = value.equals("true");
	    		    }else if (key.equals("dasu.enableAzureusSpeedTest")) {
	    		        enableAzureusSpeedTest = value.equals("true");
	    			}else if (key.equals("dasu.stats.peerUpdate")) {
	    		        	setPeerUpdateIntervalSec(Integer.valueOf(value));
	    			}else if (key.equals("dasu.reportingTimeout")){
	    		    	setReportingTimeout(Integer.valueOf(value));	
	    		    }else if (key.equals("dasu.maxPings")) {
	    		    	setMaxPings(Integer.valueOf(value));
	    			}else if (key.equals("dasu.maxAMExperiments")){
	    		    	setMaxAMExperiments(Integer.valueOf(value));
	    		    }else if (key.equals("dasu.uuid")){
	    		    	// A UUID already held in memory, from migration or an earlier load, wins
	    		    	// over the value in the JSON.
	    		    	if (uuid == null)
	    		    		uuid = value; 
	    		    }else if (key.equals("dasu.ignoreStateChangeRST")){
	    		    	ignoreStateChangeRST = value.equals("true");	    
	    		    }else if (key.equals("dasu.inference.version")) {
	    		    	setInferenceVersion(Float.valueOf(value));
	    			}else if (key.equals("dasu.sampleInterval")) {
	    		    	this.setSampleInterval(Integer.valueOf(value));
	    			}else if (key.equals("dasu.cronSchedulerInterval")) {
	    		    	this.setCronSchedulerInterval(Integer.valueOf(value));
	    			}else if (key.equals("dasu.messageManagerInterval")) {
	    		    	this.setMessageManagerInterval(Integer.valueOf(value));
	    			}else if (key.equals("dasu.AMECheckupInterval")) {
	    		    	this.setAMECheckupInterval(Integer.valueOf(value));
	    			}else if (key.equals("dasu.stateChangeRSTInterval")) {
	    		    	this.setStateChangeRSTInterval(Integer.valueOf(value));
	    			}else if (key.equals("dasu.AMCSleepInterval")) {
	    		    	this.setAMCSleepInterval(Integer.valueOf(value));
	    			}else if (key.equals("dasu.db.managerSleepInterval")) {
	    		    	this.setDBManagerSleepInterval(Integer.valueOf(value));
	    			}else if (key.equals("dasu.db.staticFlushInterval")) {
	    		    	this.setDbStaticFlushInterval(Integer.valueOf(value));
	    			}else if (key.equals("dasu.managerSleepInterval")) {
	    		    	this.setManagerSleepInterval(Integer.valueOf(value));
	    			}else if (key.equals("dasu.maxLogEntries")) {
	    		    	this.setMaxLogEntries(Integer.valueOf(value));
	    			}else if (key.equals("dasu.maxHistoricSignals")) {
	    		    	this.setMaxHistoricSignals(Integer.valueOf(value));
	    			}else if (key.equals("dasu.maxNumEntriesPerHistoricSignal")) {
	    		    	this.setMaxNumEntriesPerHistoricSignal(Integer.valueOf(value));
	    			}else if (key.equals("dasu.RSTimeWindowSize")) {
	    		    	this.setRSTimeWindowSize(Integer.valueOf(value));
	    			}else if (key.equals("dasu.RSTimeSpan")) {
	    		    	this.setTimeSpan(Integer.valueOf(value));
	    		    }else if (key.equals("dasu.maxMemJVM")){
	    		    	this.setMaxMemJVM(value);
	    		    }else if (key.equals("dasu.config.dynamic.resource")) {
	    		    	this.setDasuConfigDynamicResource(value);
	    			}else if (key.equals("dasu.debug.filter")) {
	    				value.split(",");
	    		    }else if (key.equals("dasu.maxBWUnitConsumption")) {
	    		    	this.setMaxBWUnitConsumption(Integer.valueOf(value));
	    			}else if (key.equals("dasu.maxAllowedCpuUtilization")) {
	    		    	this.setMaxAllowedCpuUtilization(Float.valueOf(value));
	    			}else if (key.equals("dasu.maxAllowableReportBytes")) {
	    		    	this.setMaxAllowableReportBytes(Long.valueOf(value));
	    			}else if (key.equals("dasu.resourceProfilerRecordInterval")) {
	    		    	this.setResourceProfilerRecordInterval(Integer.valueOf(value));
	    		    }else if (key.equals("dasu.resourceProfilerLimitUtilizationInterval")) {
	    		    	this.setResourceProfilerLimitUtilizationInterval(Integer.valueOf(value));
	    	 		}else{
	    	 			Logging.warn("Unknown key: *" + key + "* removing...");
	    	 			iter.remove();
	    			}
    		    
	    		} catch (Exception e){
	    			System.err.println("Error processing property...");
	    			e.printStackTrace();
	    		} catch (Error e){
	    			System.err.println("Error processing property...");
	    			e.printStackTrace();
	    		}
    		}
    		
    		// A fresh random UUID is created only when none was found. It is also put into the
    		// JSON so it survives the write.
    		if (uuid == null){
    			uuid = UUID.randomUUID().toString();
    			json.put("dasu.uuid", uuid);
    		}
    		// Saving here means the file always reflects the effective values, including any a
    		// hard limit refused.
    		writePropertiesJson(json);
	    
    	} catch (Exception e) {
    		e.printStackTrace();
    		Logging.error("CONFIG: empty properties file");
    	}
    	
    	Logging.info("UUID " + uuid);
		
	}
	
	
	@SuppressWarnings("serial")
	private void writePropertiesJson(JSONObject props) {
		//Just update the current dasu values, then write props to file
		try{
			props.put("dasu.enableStats", recordStats);
			props.put("dasu.enablePopups", enablePopups);
			props.put("dasu.enableExecutionPathTimestamps", enableExecutionPathTimestamps);
			props.put("dasu.enableAzureusSpeedTest", enableAzureusSpeedTest);
			props.put("dasu.sendToDatabase", sendToDatabase);
			props.put("dasu.stats.tracerouteTimeout", tracerouteTimeout);
			props.put("dasu.stats.dnsTimeout", dnsTimeout);
			props.put("dasu.update.updateCheck", updateCheckFreqSec);
			props.put("dasu.doTraceroute", doTraceroute);
			props.put("dasu.doAnaLookup", doAnaLookup);
			props.put("dasu.stats.peerUpdate", peerUpdateIntervalSec);
			props.put("dasu.reportingTimeout", reportingTimeout);
			props.put("dasu.maxPings", maxPings);
			props.put("dasu.maxAMExperiments", maxAMExperiments);
			props.put("dasu.maxMemJVM", maxMemJVM);
			props.put("dasu.uuid", uuid);
			props.put("dasu.runExperiments", runExperiments);
			props.put("dasu.ignoreStateChangeRST", ignoreStateChangeRST);
			props.put("dasu.sampleInterval", sampleInterval);
			props.put("dasu.cronSchedulerInterval", cronSchedulerInterval);
			props.put("dasu.resourceProfilerRecordInterval", resourceProfilerRecordInterval);
			props.put("dasu.resourceProfilerLimitUtilizationInterval", resourceProfilerLimitUtilizationInterval);
			props.put("dasu.messageManagerInterval", messageManagerInterval);
			props.put("dasu.AMECheckupInterval", AMECheckupInterval);
			props.put("dasu.config.dynamic.resource", dasuConfigDynamicResource);
			props.put("dasu.stateChangeRSTInterval", stateChangeRSTInterval);
			props.put("dasu.AMCSleepInterval", AMCSleepInterval);
			props.put("dasu.managerSleepInterval", managerSleepInterval);
			props.put("dasu.db.staticFlushInterval", dbStaticFlushInterval);
			props.put("dasu.db.managerSleepInterval", DBManagerSleepInterval);
			props.put("dasu.maxLogEntries", maxLogEntries);
			props.put("dasu.maxAllowableReportBytes", maxAllowableReportBytes);
			props.put("dasu.maxBWUnitConsumption", maxBWUnitConsumption);
			props.put("dasu.maxAllowedCpuUtilization", maxAllowedCpuUtilization);
			props.put("dasu.maxHistoricSignals", maxHistoricSignals);
			props.put("dasu.maxNumEntriesPerHistoricSignal", maxNumEntriesPerHistoricSignal);
			props.put("dasu.inference.version", inferenceVersion);
			props.put("dasu.RSTimeWindowSize", RSTimeWindowSize);
			props.put("dasu.RSTimeSpan", timeSpan);
    	} catch (Exception e) {
			e.printStackTrace();
		}

			
			// write to the first location that succeeds
			for (String filename : propertiesLocations){
				FileWriter fow = null;
				try{
					File f = new File(filename);
					fow = new FileWriter(f);
					fow.write(props.toJSONString());
					fow.close();
				}catch(FileNotFoundException e){
					e.printStackTrace();
					continue;
				}catch(IOException e){
					e.printStackTrace();
					if (fow != null) {
						try {
							fow.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
					continue;
				}
			 
					// Reached only after a complete write and close, so later locations are never
					// touched.
					break;
			}
	}

	/**
	 * Reads plugin.properties through DasuClassLoader's system loader and sets pluginVersion from
	 * plugin.version. It returns true only when the resource exists and the version parses as a
	 * float. A missing resource or key, or text such as "x1", is caught; it returns false and
	 * leaves pluginVersion at its previous value.
	 */
	private boolean loadPluginProperties(){
		
		ClassLoader classLoader = DasuClassLoader.getSystemClassLoader();

		if (classLoader != null) {

			URL url = classLoader.getResource("plugin.properties");
			BufferedReader bufferedreader = null;
			try {
				if (url != null) {
					bufferedreader = new BufferedReader(new InputStreamReader(url.openStream()));
					propsPlugin.load(bufferedreader);
					if (propsPlugin.containsKey("plugin.version")) {
						Object ver = propsPlugin.getProperty("plugin.version");
						pluginVersion = Float.parseFloat(ver.toString());
					} else {
						throw new Exception(
								"failed to load plugin.properties from jar");
					}
				} else {
					throw new Exception(
							"failed to load plugin.properties from jar");
				}

				// Logged only after pluginVersion was set, just before returning true.
				Logging.info("CONFIG: Succesfully loaded file pluin.properties from jar");

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				// Closing the reader also closes the URL stream it wraps, on both the success and
				// failure paths.
				if (bufferedreader != null) {
					try {
						bufferedreader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return false;
	}

	/**
	 * Tries each candidate path that exists on disk and keeps the first one that parses as a JSON
	 * object. A file holding a JSON array fails the cast, and the next path is tried. If none
	 * works, it falls back to dasu.properties.default from the class path. It returns whether
	 * either source produced propsJson.
	 */
	private boolean loadPropertiesJsonFromLocation() {
		boolean found = false;

		try{
			for (String location : propertiesLocations){
				File properties_file = new File(location);
				if (properties_file.exists()){
					FileInputStream fis = null;
					try {

						fis = new FileInputStream(properties_file);

						BufferedReader bufferedreader = new BufferedReader(
								new InputStreamReader(fis));
						StringBuilder sb = new StringBuilder();
						String string;
						// Lines are joined with no separator. JSON treats line breaks as plain
						// whitespace, so an object spread over many lines still parses.
						while ((string = bufferedreader.readLine()) != null) {
							sb.append(string);
						}
						propsJson = (JSONObject) new JSONParser()
								.parse(sb.toString());
						found = true;
						Logging.info("CONFIG: Succesfully loaded file "
								+ location);

						break;

					} catch (Exception e) {
						String msg = "Can't read '" + location
								+ ": file may be missing";
						Logging.warn("CONFIG: " + msg);
						Logging.warn("CONFIG: " + e.getMessage());
						continue;
					} finally {

						// Closing the file stream here releases the file even when parsing failed
						// and the loop continues.
						if (fis != null)
							fis.close();
					}
				}
					
			}

			// fall back to the default properties bundled in the jars
			if (!found) {
				// The same class loader as loadPluginProperties is used, so the default file must
				// be on that loader's path.
				ClassLoader classLoader = DasuClassLoader
						.getSystemClassLoader();

				if (classLoader != null) {

					URL url = classLoader.getResource("dasu.properties.default");
					BufferedReader bufferedreader = null;
					try {
						if (url != null) {

							bufferedreader = new BufferedReader(
									new InputStreamReader(url.openStream()));
							StringBuilder sb = new StringBuilder();
							String string;
							while ((string = bufferedreader.readLine()) != null) {
								sb.append(string);
							}
							propsJson = (JSONObject) new JSONParser()
									.parse(sb.toString());
							Logging.info("CONFIG: Succesfully loaded file dasu.properties.default from jars");
							found = true;
							
						} else {
							// This exception has no local catch; it reaches the outer Throwable
							// handler, and found stays false.
							throw new Exception(
									"failed to load dasu.properties.default from jars");
						}
					} finally {
						if (bufferedreader != null)
							bufferedreader.close();

					}
				}
			}
			
		}catch (Throwable e){
			e.printStackTrace();
			String msg = "Can't read 'dasu.properties.default: file may be missing";
			Logging.warn("CONFIG: " + msg);
		}

		
		return found;
	}


	/**
	 * Applies the loaded propsJson with override true, so the saved user switches are restored as
	 * well. Run it only after loadPropertiesJsonFromLocation has filled propsJson.
	 */
	public void loadPropertiesJson(){
		updatePropertiesJson(propsJson, true);
	}

	/**
	 * Unlike the one-argument overload, this parses nothing: it copies the current field values
	 * into propsJson and saves, for example after a setter changed a value.
	 */
	public void updatePropertiesJson(){
		writePropertiesJson(propsJson);
	}

	/**
	 * Looks in the host directory for a legacy Java-properties file named propertiesFileName plus
	 * "." + domain. If found, it adopts its dasu.uuid, queues a "dasuUpdated" fact and deletes the
	 * file, so this runs once per leftover file. It must run before initializeProperties appends
	 * the AS suffix, or it would look for a name like "dasu.properties.AS12345.<domain>".
	 */
	public void checkPropertiesPreviousVersionDasu(String domain) {
		
		try {
			String propsFileName = Host.getInstance().getDir() + File.separator + propertiesFileName.concat("."+domain); 
			
			File f = new File(propsFileName);
			
			if (f.exists()) {
	
				Properties p = new Properties();
	
				FileInputStream fis;
				fis = new FileInputStream(f);
	
				try {
					p.load(fis);
				} finally {
					// The stream is closed in finally so that the delete below can succeed even if
					// parsing failed.
					fis.close();
				}
				
				// uuid stays null and UUIDid stays -1 when the old file has no dasu.uuid entry;
				// both values are still reported.
				String uuid = null;
				Integer UUIDid = -1;
				if (p.containsKey("dasu.uuid")) {
					uuid = p.getProperty("dasu.uuid");
					// Setting the UUID now makes updatePropertiesJson keep it rather than a UUID
					// stored in the JSON file.
					DasuConfiguration.getInstance().setUUID(uuid);
				}
				ReportableFact rf = new ReportableFact("dasuUpdated");
				
				rf.getContentsMap().put("timestamp", Util.currentDasuTime());
				rf.getContentsMap().put("uuid", uuid);
				rf.getContentsMap().put("UUIDid", UUIDid);
				Statistics.getInstance().addReportableFact(rf);
				// Deletion comes after the fact is queued, so a failure before this point leaves
				// the old file for a later attempt.
				f.delete();			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Start-up sequence: migrate the legacy file, build the AS-specific file name and location,
	 * load the JSON, load the plugin version, then apply the JSON with override. It returns true
	 * only when both loads succeed. On false, the fields keep their built-in defaults and nothing
	 * is written.
	 */
	public boolean initializeProperties(String domain){
		checkPropertiesPreviousVersionDasu(domain);
		
		String asn = AutonomousSystemLookup.getInstance().getASNInfo().getAS();
		Logging.debug("CONFIG",AutonomousSystemLookup.getInstance().getASNInfo().toString());
		// Any non-numeric AS value becomes "0", so the file name is always "dasu.properties.AS"
		// followed by digits.
		if (!Util.isNumeric(asn))
			asn = "0";
		
		// For example, AS "12345" turns "dasu.properties" into "dasu.properties.AS12345", and that
		// name in the host directory becomes the candidate read and written.
		propertiesFileName = propertiesFileName.concat(".AS"+asn);
		propertiesLocations.add(Host.getInstance().getDir() + File.separator+ propertiesFileName);
		Logging.debug("CONFIG", "loading properties from " + propertiesFileName);

		if(loadPropertiesJsonFromLocation()) {
			
			// The plugin version is loaded before the JSON is applied, so pluginVersion is already
			// set when the program later reports it.
			if(loadPluginProperties()){
				// Goes through the singleton so the JSON is applied to the shared instance that
				// the rest of the program reads.
				getInstance().loadPropertiesJson();
				return true;
			}
			else
				return false;
		}
		else
			return false;
		
		
	}
}
