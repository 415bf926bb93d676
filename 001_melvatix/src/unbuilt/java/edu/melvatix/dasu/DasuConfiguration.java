/*
 * Keeps the plugin's runtime settings in one process-wide table of typed values with built-in
 * defaults, reached through a lazily created singleton. At startup, initializeProperties first
 * carries a uuid over from an older properties file. It then derives a file name specific to the
 * AS number, reads JSON from that file or from a default resource on the plugin class path, and
 * applies it with override so that every entry can change. JSON that arrives later goes through
 * the public updatePropertiesJson, which honours each entry's overridable flag, makes sure a uuid
 * exists and writes the merged table back to the first location it can write. The class also loads
 * a JKS key store and builds a query string that describes this client.
 */
package edu.melvatix.dasu;

import com.azureus.plugins.aznetmon.main.RSTPacketStats;

import edu.melvatix.cs.aqualab.cattle.jsonsimple.JSONObject;
import edu.melvatix.cs.aqualab.cattle.jsonsimple.parser.JSONParser;
import edu.melvatix.dasu.asn.NetworkAdminASNLookupImpl;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Util;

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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import org.gudy.azureus2.core3.util.Debug;

public class DasuConfiguration {
	
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	/**
	 * Singleton instance, created on the first call to getInstance and never reset afterwards.
	 */
	private static DasuConfiguration self = null;
	public static final String DASU_CONFIG="/dasu/ws/dasuConfig.properties";
	public static final String DASU_MESSAGES="/dasu/ws/message-list.dat";
	public static final String DASU_FILENAME_PREFIX="DasuUiRulesModules_";
	public static final String DASU_FILENAME_SUFFIX=".jar";
	public static final String DASU_AME_FILENAME_PREFIX="AMExperiment";
	public static final String DASU_AME_FILENAME_SUFFIX=".drl";
	public static final String DASU_AME_SIGNATURE_SUFFIX=".signature";
	public static final String DASU_REPORT_SERVER_HOST="collector.example";
	public static final Integer DASU_REPORT_SERVER_PORT=8088;
	public static final String DASU_REPORT_RESOURCE="dasuv5";
	public static final String DASU_REPORT_DIRECTORY="reports";	
	
	public static final String DASU_CONFIG_SERVER_HOST="https://settings.example";
	public static final Integer DASU_CONFIG_SERVER_PORT=443;
	public static final String DASU_CONFIG_SERVER_RESOURCE="";
	public static final String DASU_CONFIG_DYNAMIC="/data/dasu/dyn_version/";
	public static final String DASU_CONFIG_PROPERTIES="/data/dasu/config_properties";
	public static final String DASU_MESSAGE_LIST="/data/dasu/message_list";
	public static final String DASU_SCRIPT_NDT="/data/dasu/dynamic/ndt.php";
	public static final String DASU_SCRIPT_AME="/data/dasu/dynamic/AMExperiment.php";
	public static final String DASU_SCIPT_UPDATE_CONFIG="/data/dasu/dynamic/UpdateConfig.php";
	public static final String DASU_SCRIPT_AME_ON_DEMAND="/data/dasu/dynamic/communicateWithTaskManager.php";
	
	public static final String KEYSTORE_JKS="dasu_keyStore.jks";
	public static final String KEYSTORE_PASS="KEYSTORE_PASSWORD";
	/**
	 * Candidate paths for the JSON properties file, tried in list order by both the load and the
	 * write. It is empty until initializeProperties adds the AS-specific path, so a write before
	 * then goes nowhere.
	 */
	protected static ArrayList<String> propertiesLocations = new ArrayList<String>();
	/**
	 * Base name of the properties file. initializeProperties appends ".AS<number>" to this static
	 * field itself, so its value depends on whether that method has already run.
	 */
	public static String propertiesFileName = "dasu.properties";
	/**
	 * JSON most recently parsed by loadPropertiesJsonFromLocation, held so that loadPropertiesJson
	 * and the no-argument updatePropertiesJson can reuse it; null until a load succeeds.
	 */
	protected static JSONObject propsJson = null;
	private static KeyStore dasuKeyStore = null;
	
	public static final String PROBE_MODULES_PROPERTIES="probe.modules.properties";
	private Properties probeModulesProperties = new Properties();		
	/**
	 * Upper caps checked by the matching private setters further down; each of those setters
	 * silently ignores any value above its cap.
	 */
	private final int maxHistoricSignalsHARDLIMIT=40;
	private final int maxNumEntriesPerHistoricSignalHARDLIMIT=740;
	private final int maxPingsHARDLIMIT=40;
	private final int maxAMExperimentsHARDLIMIT=3;
	
	private DasuConfiguration(){
		
		
	}
	
	/**
	 * Synchronized, so only one instance and one round of defaults is ever built. An exception
	 * from initProperties or loadKeyStore is only printed and the instance is still returned;
	 * because self is already set by then, later calls do not retry the initialization.
	 */
	public static synchronized DasuConfiguration getInstance() {
		if(self==null){
			self=new DasuConfiguration();
			try {				
				initProperties();
				loadKeyStore();
			} catch (Exception e) {
				e.printStackTrace();
			} 

		}
		return self;
	}
	
	/**
	 * Shared table from property key to its holder. The runtime class of each default value
	 * (Integer, Long, Float, Boolean or String) decides how updatePropertiesJson parses incoming
	 * text and which cast the matching getter uses.
	 */
	static Hashtable<String,DasuProperty> dasuProperties=new Hashtable<String,DasuProperty>();
	
	/**
	 * Holds one setting's current value together with a flag saying whether JSON applied without
	 * override may change it.
	 */
	public static class DasuProperty<T>{
		
		private T value;
		private Boolean overritableByServer;
		
		
		/**
		 * Creates a new server-overritable DasuProperty.
		 * @param value
		 */
		public DasuProperty(T value){
			// A single-argument construction makes the property overridable, so only entries built
			// with an explicit false are protected from server updates.
			this(value,true);
		}
		
		/**
		 * Creates a new DasuProperty
		 * @param value
		 * @param overritableByServer
		 */
		public DasuProperty(T value,boolean overritableByServer){
			this.value=value;
			this.overritableByServer=overritableByServer;
		
		}
		public T getValue() {
			return value;
		}
		public void setValue(T value) {
			this.value = value;
		}
		public boolean isOverritableByServer() {
			return overritableByServer;
		}
		
		public String toString(){
			return "value: "+value+" overritableByServer: "+overritableByServer;
		}
		
		
		
		
	}
	
	
	/**
	 * Fills the table with defaults. The keys enableStats, sendToDatabase, enablePopups and
	 * runExperiments are the ones built non-overridable. Derived values include
	 * maxAllowableReportBytes = 1024*1024*10 = 10485760, db.staticFlushInterval = 900,
	 * db.managerSleepInterval = 120 and update.updateCheck = 600. No uuid entry is created here;
	 * it is added later.
	 */
	private static void initProperties(){
		dasuProperties.put("dasu.config.dynamic.resource", new DasuProperty<String>("release.php"));
		dasuProperties.put("dasu.enableStats", new DasuProperty<Boolean>(true,false));
		dasuProperties.put("dasu.sendToDatabase", new DasuProperty<Boolean>(true,false));
		dasuProperties.put("dasu.enablePopups", new DasuProperty<Boolean>(true,false));
		dasuProperties.put("dasu.runExperiments", new DasuProperty<Boolean>(true,false));
		dasuProperties.put("dasu.sampleInterval", new DasuProperty<Integer>(30));
		dasuProperties.put("dasu.RSTimeWindowSize", new DasuProperty<Integer>(1));
		dasuProperties.put("dasu.RSTimeSpan", new DasuProperty<Integer>(5));
		dasuProperties.put("dasu.reportingTimeout", new DasuProperty<Integer>(60));
		dasuProperties.put("dasu.ignoreStateChangeRST", new DasuProperty<Boolean>(false));
		dasuProperties.put("dasu.stateChangeRSTInterval", new DasuProperty<Integer>(2));
		dasuProperties.put("dasu.wrangler.threadLoopDelay", new DasuProperty<Long>(1000L));
		dasuProperties.put("dasu.maxAllowableReportBytes", new DasuProperty<Long>(1024*1024*10L));
		dasuProperties.put("dasu.maxLogEntries", new DasuProperty<Integer>(200));
		dasuProperties.put("dasu.maxHistoricSignals", new DasuProperty<Integer>(20));
		dasuProperties.put("dasu.inference.version", new DasuProperty<Float>(5f));
		dasuProperties.put("dasu.maxNumEntriesPerHistoricSignal", new DasuProperty<Integer>(370));
		dasuProperties.put("dasu.maxPings", new DasuProperty<Integer>(10));
		dasuProperties.put("dasu.maxAMExperiments", new DasuProperty<Integer>(1));
		dasuProperties.put("dasu.maxMemJVM", new DasuProperty<String>("64M"));
		dasuProperties.put("dasu.resourceProfilerLimitUtilizationInterval", new DasuProperty<Integer>(300));
		dasuProperties.put("dasu.resourceProfilerRecordInterval", new DasuProperty<Integer>(1));
		dasuProperties.put("dasu.maxAllowedCpuUtilization", new DasuProperty<Float>(.4f));
		dasuProperties.put("dasu.resource.profiler.enableReports", new DasuProperty<Boolean>(true));
		dasuProperties.put("dasu.resource.profiler.reportTimeInterval", new DasuProperty<Integer>(300));
		dasuProperties.put("dasu.resource.profiler.reportUtilizationLimit", new DasuProperty<Float>(.05f));
		dasuProperties.put("dasu.maxBWUnitConsumption", new DasuProperty<Integer>(20));
		dasuProperties.put("dasu.scheduler.maxBWUtilizationAllowedScheduler", new DasuProperty<Float>(.8f));
		dasuProperties.put("dasu.scheduler.maxCpuUtilizationAllowedScheduler",new DasuProperty<Float>(.2f));		
		dasuProperties.put("dasu.perprobe.profiler.enabled", new DasuProperty<Boolean>(false));
		dasuProperties.put("dasu.perprobe.profiler.updateInterval", new DasuProperty<Integer>(5));
		dasuProperties.put("dasu.cronSchedulerInterval", new DasuProperty<Integer>(302));
		dasuProperties.put("dasu.AMCSleepInterval", new DasuProperty<Integer>(2));
		dasuProperties.put("dasu.managerSleepInterval", new DasuProperty<Integer>(30));
		dasuProperties.put("dasu.AMECheckupInterval", new DasuProperty<Integer>(300));
		dasuProperties.put("dasu.messageManagerInterval", new DasuProperty<Integer>(3600));
		dasuProperties.put("dasu.db.staticFlushInterval",new DasuProperty<Integer>(60*15));
		dasuProperties.put("dasu.db.managerSleepInterval",new DasuProperty<Integer>(60*2));
		dasuProperties.put("dasu.enableExecutionPathTimestamps", new DasuProperty<Boolean>(true));
		dasuProperties.put("dasu.enableAzureusSpeedTest", new DasuProperty<Boolean>(true));
		dasuProperties.put("dasu.stats.peerUpdate", new DasuProperty<Integer>(30));
		dasuProperties.put("dasu.doTraceroute", new DasuProperty<Boolean>(true));
		dasuProperties.put("dasu.doAnaLookup", new DasuProperty<Boolean>(true));
		dasuProperties.put("dasu.stats.tracerouteTimeout", new DasuProperty<Integer>(60));
		dasuProperties.put("dasu.stats.dnsTimeout", new DasuProperty<Integer>(1));
		dasuProperties.put("dasu.update.updateCheck", new DasuProperty<Integer>(10*60));
	}

	
	/**
	 * Builds a query string such as
	 * "?ip=…&uuid=…&clientversion=…&interfversion=5.0&osname=Mac_OS_X&osversion=…&osarch=…". The
	 * inference version is a Float, so the default 5 prints as "5.0".
	 */
	public String getResourceScriptRequest(){
		StringBuilder resource=new StringBuilder();
		
		// ?ip=X
		resource.append("?ip="+Main.getPublicIpAddress()+"&uuid="+DasuConfiguration.getInstance().getUUID());
		
		//&asn=Y
		if(NetworkAdminASNLookupImpl.getInstance()!=null && NetworkAdminASNLookupImpl.getInstance().getASNInfo()!=null)
			resource.append("&asn="+NetworkAdminASNLookupImpl.getInstance().getASNInfo().getAS()+"&cc="+NetworkAdminASNLookupImpl.getInstance().getASNInfo().getCountry());
		
		//&clientversion=W&interfversion=Z
		resource.append("&clientversion="+Main.getPluginInterface().getPluginVersion()+"&interfversion="+DasuConfiguration.getInstance().getInferenceVersion());
		
		
		//&osname=A&osversion=B&osarch=D
		resource.append("&osname="+System.getProperty("os.name").replace(" ", "_").replace("&", "_")+"&osversion="+System.getProperty("os.version").replace(" ", "_").replace("&", "_")+"&osarch="+System.getProperty("os.arch").replace(" ", "_").replace("&", "_"));
		
		return resource.toString();
	}
	
	/**
	 * Like every getter in this class, this one casts the stored Object to the type of its
	 * default. Storing a value of another type through setValue would make the cast throw
	 * ClassCastException.
	 */
	public boolean isResourceProfilerReportsEnabled(){
		return (Boolean) dasuProperties.get("dasu.resource.profiler.enableReports").getValue();
	}
		
	public Integer getResourceProfilerReportTimeInterval(){
		return (Integer)dasuProperties.get("dasu.resource.profiler.reportTimeInterval").getValue();
	}
	
	public Float getResourceProfilerReportUtilizationLimit(){
		return (Float)dasuProperties.get("dasu.resource.profiler.reportUtilizationLimit").getValue();
	}
	
	public KeyStore getKeyStore(){
		return dasuKeyStore;
	}
	
	
	public Long getWranglerSetLoopDelay(){
		return (Long)dasuProperties.get("dasu.wrangler.threadLoopDelay").getValue();
	}
	

	public boolean isPerProbeProfilerEnabled(){
		return (Boolean) dasuProperties.get("dasu.perprobe.profiler.enabled").getValue();
	}
	
	public int getPerProbeProfilerUpdateInterval(){
		return (Integer) dasuProperties.get("dasu.perprobe.profiler.updateInterval").getValue();
	}

	public int getTracerouteTimeout(){
		return (Integer) dasuProperties.get("dasu.stats.tracerouteTimeout").getValue();
	}
	
	public int getDnsTimeout(){
		return (Integer) dasuProperties.get("dasu.stats.dnsTimeout").getValue();
	}
	
	private void setDnsTimeout(int dnsTimeout){
		dasuProperties.get("dasu.stats.dnsTimeout").setValue(dnsTimeout);
	}
	
	public int getUpdateCheckFreqSec(){
		return (Integer) dasuProperties.get("dasu.update.updateCheck").getValue();
	}
	
	private void setUpdateCheckFreqSec(int updateCheckFreqSec){
		dasuProperties.get("dasu.update.updateCheck").setValue(updateCheckFreqSec);
	}
		
	public boolean isDoTraceroute(){
		return (Boolean) dasuProperties.get("dasu.doTraceroute").getValue();
	}
	
	public boolean isDoAnaLookup(){
		return (Boolean) dasuProperties.get("dasu.doAnaLookup").getValue();
	}
	
	private void setDoTraceroute(boolean doTraceroute){
		dasuProperties.get("dasu.doTraceroute").setValue(doTraceroute);
	}
	
	private void setDoAnaLookup(boolean doAnaLookup){
		dasuProperties.get("dasu.doAnaLookup").setValue(doAnaLookup);
	}
	
	public int getPeerUpdateIntervalSec(){
		return (Integer) dasuProperties.get("dasu.stats.peerUpdate").getValue();
	}
	
	private void setPeerUpdateIntervalSec(int peerUpdateIntervalSec){
		dasuProperties.get("dasu.stats.peerUpdate").setValue(peerUpdateIntervalSec);
	}
	
	public boolean isRecordStats(){
		return (Boolean) dasuProperties.get("dasu.enableStats").getValue();
	}
	
	private void setRecordStats(boolean recordStats){
		dasuProperties.get("dasu.enableStats").setValue(recordStats);
	}

	public boolean isEnablePopups(){
		return (Boolean) dasuProperties.get("dasu.enablePopups").getValue();
	}
	
	public void setEnablePopups(boolean enablePopups){
		dasuProperties.get("dasu.enablePopups").setValue(enablePopups);
	}
			
	public boolean isEnableExecutionPathTimestamps(){
		return (Boolean) dasuProperties.get("dasu.enableExecutionPathTimestamps").getValue();
	}
	
	private void setEnableExecutionPathTimestamps(boolean enableExecutionPathTimestamps){
		dasuProperties.get("dasu.enableExecutionPathTimestamps").setValue(enableExecutionPathTimestamps);
	}

	public boolean isEnableAzureusSpeedTest(){
		return (Boolean) dasuProperties.get("dasu.enableAzureusSpeedTest").getValue();
	}
	
	private void setEnableAzureusSpeedTest(boolean enableAzureusSpeedTest){
		dasuProperties.get("dasu.enableAzureusSpeedTest").setValue(enableAzureusSpeedTest);
	}

	public boolean isSendToDatabase(){
		return (Boolean) dasuProperties.get("dasu.sendToDatabase").getValue();
	}
	
	public void setSendToDatabase(boolean sendToDatabase){
		dasuProperties.get("dasu.sendToDatabase").setValue(sendToDatabase);
	}
	
	/**
	 * Replaces the reference, and getProbeModulesProperties returns that same object.
	 */
	public void setProbeModulesProperties(Properties prop){
		probeModulesProperties=prop;
	}
	
	/**
	 * Reads the JKS resource through the plugin class loader when a plugin interface exists,
	 * otherwise through the system class loader. If the resource is not found, the stream is null,
	 * and KeyStore.load then initializes an empty key store instead of failing.
	 */
	private static void loadKeyStore() throws Exception{
		
		dasuKeyStore = KeyStore.getInstance("JKS");
		
		
		InputStream is=null;
		if(Main.getPluginInterface()!=null)
			is = Main.getPluginInterface().getPluginClassLoader().getResourceAsStream(KEYSTORE_JKS);
		else
			is=ClassLoader.getSystemResourceAsStream(KEYSTORE_JKS);
		
		try {
			dasuKeyStore.load(is, KEYSTORE_PASS.toCharArray());
		} finally {
			if(is!=null)
				is.close();
		}
		
	}
	

	private void setReportingTimeout(int timeout){
		dasuProperties.get("dasu.reportingTimeout").setValue(timeout);
	}
		
	public int getReportingTimeout(){
		return (Integer) dasuProperties.get("dasu.reportingTimeout").getValue();
	}
	
	/**
	 * Accepts values up to and including 40. A request for 50 is ignored and the previous value
	 * stays; values of zero or below are not checked.
	 */
	private void setMaxPings(int value){
		if(value<=this.maxPingsHARDLIMIT)
			dasuProperties.get("dasu.maxPings").setValue(value);
	}
	
	public int getMaxPings(){
		return (Integer) dasuProperties.get("dasu.maxPings").getValue();
	}
	
	/**
	 * At most 3 experiments may be set; larger values are dropped silently.
	 */
	private void setMaxAMExperiments(int value){
		if(value<=this.maxAMExperimentsHARDLIMIT)
			dasuProperties.get("dasu.maxAMExperiments").setValue(value);
	}
	
	public int getMaxAMExperiments(){
		return (Integer) dasuProperties.get("dasu.maxAMExperiments").getValue();
	}
	
	private void setMaxMemJVM(String value){
		dasuProperties.get("dasu.maxMemJVM").setValue(value);
	}
	
	public String getMaxMemJVM(){
		return (String) dasuProperties.get("dasu.maxMemJVM").getValue();
	}
	
	
	public void setInferenceVersion(float version){
		dasuProperties.get("dasu.inference.version").setValue(version);
	}
	
	public float getInferenceVersion(){
		return (Float) dasuProperties.get("dasu.inference.version").getValue();
	}
	
	/**
	 * The uuid entry is absent from the defaults, so this throws NullPointerException until
	 * setUUID or updatePropertiesJson has inserted it.
	 */
	public String getUUID(){
		
		return (String) dasuProperties.get("dasu.uuid").getValue();
		
	}
	
	/**
	 * Creates the uuid entry as an overridable String if it is missing, otherwise replaces its
	 * value. A JSON uuid applied later therefore still replaces it.
	 */
	private void setUUID(String uuid){
		if(!dasuProperties.containsKey("dasu.uuid"))
			dasuProperties.put("dasu.uuid", new DasuProperty<String>(uuid));
		else
			dasuProperties.get("dasu.uuid").setValue(uuid);
	}

	public boolean isRunExperiments() {
		return (Boolean) dasuProperties.get("dasu.runExperiments").getValue();
	}
	
	public void setRunExperiments(boolean runExperiments){
		dasuProperties.get("dasu.runExperiments").setValue(runExperiments);
	}

	public boolean isIgnoreStateChangeRST() {
		return (Boolean) dasuProperties.get("dasu.ignoreStateChangeRST").getValue();
	}

	
	public int getSampleInterval() {
		return (Integer) dasuProperties.get("dasu.sampleInterval").getValue();
	}
	
	private void setSampleInterval(int sampleInterval){
		dasuProperties.get("dasu.sampleInterval").setValue(sampleInterval);
	}
	
	public int getCronSchedulerInterval() {
		return (Integer) dasuProperties.get("dasu.cronSchedulerInterval").getValue();
	}
	
	private void setCronSchedulerInterval(int interval){
		dasuProperties.get("dasu.cronSchedulerInterval").setValue(interval);	
	}
	
	
	public int getResourceProfilerRecordInterval() {
		return (Integer) dasuProperties.get("dasu.resourceProfilerRecordInterval").getValue();
	}
	
	private void setResourceProfilerRecordInterval(int interval){
		dasuProperties.get("dasu.resourceProfilerRecordInterval").setValue(interval);
	}
	
	
	public int getResourceProfilerLimitUtilizationInterval() {
		return (Integer) dasuProperties.get("dasu.resourceProfilerLimitUtilizationInterval").getValue();
	}
	
	private void setResourceProfilerLimitUtilizationInterval(int interval){
		dasuProperties.get("dasu.resourceProfilerLimitUtilizationInterval").setValue(interval);
	}
	
	public String getDasuConfigDynamicResource() {
		return (String) dasuProperties.get("dasu.config.dynamic.resource").getValue();
	}
		
	private void setDasuConfigDynamicResource(String resource){
		dasuProperties.get("dasu.config.dynamic.resource").setValue(resource);
	}
	
	public int getAMECheckupInterval() {
		return (Integer) dasuProperties.get("dasu.AMECheckupInterval").getValue();
	}
	
	private void setAMECheckupInterval(int interval){
		dasuProperties.get("dasu.AMECheckupInterval").setValue(interval);
	}
	
	public int getMessageManagerInterval() {
		return (Integer) dasuProperties.get("dasu.messageManagerInterval").getValue();
	}
	
	private void setMessageManagerInterval(int interval){
		dasuProperties.get("dasu.messageManagerInterval").setValue(interval);
	}
	
	public int getStateChangeRSTInterval() {
		return (Integer) dasuProperties.get("dasu.stateChangeRSTInterval").getValue();
	}
	
	private void setStateChangeRSTInterval(int interval){
		dasuProperties.get("dasu.stateChangeRSTInterval").setValue(interval);
	}
	
	public int getAMCSleepInterval() {
		return (Integer) dasuProperties.get("dasu.AMCSleepInterval").getValue();
	}
	
	private void setAMCSleepInterval(int interval){
		dasuProperties.get("dasu.AMCSleepInterval").setValue(interval);	
		
	}
	
	public int getDBManagerSleepInterval() {
		return (Integer) dasuProperties.get("dasu.db.managerSleepInterval").getValue();
	}
	
	private void setDBManagerSleepInterval(int interval){
		dasuProperties.get("dasu.db.managerSleepInterval").setValue(interval);	
	}
	
	public int getDbStaticFlushInterval() {
		return (Integer) dasuProperties.get("dasu.db.staticFlushInterval").getValue();
	}
	
	private void setDbStaticFlushInterval(int interval){
		dasuProperties.get("dasu.db.staticFlushInterval").setValue(interval);		
	}
	
	public int getDasuManagerSleepInterval() {
		return (Integer) dasuProperties.get("dasu.managerSleepInterval").getValue();
	}
	
	private void setDasuManagerSleepInterval(int interval){
		dasuProperties.get("dasu.managerSleepInterval").setValue(interval);
	}
	
	public int getMaxLogEntries() {
		return (Integer) dasuProperties.get("dasu.maxLogEntries").getValue();
	}
	
	private void setMaxLogEntries(int entries){
		dasuProperties.get("dasu.maxLogEntries").setValue(entries);
	}
	public long getMaxAllowableReportBytes() {
		return (Long) dasuProperties.get("dasu.maxAllowableReportBytes").getValue();
	}
	
	private void setMaxAllowableReportBytes(long bytes){
		dasuProperties.get("dasu.maxAllowableReportBytes").setValue(bytes);
	}

	
	public int getMaxBWUnitConsumptionScheduler() {
		return (Integer) dasuProperties.get("dasu.maxBWUnitConsumption").getValue();
	}
	
	private void setMaxBWUnitConsumptionScheduler(int size){
		dasuProperties.get("dasu.maxBWUnitConsumption").setValue(size);
	}

	public float getMaxBWUtilizationAllowedScheduler() {
		return (Float)dasuProperties.get("dasu.scheduler.maxBWUtilizationAllowedScheduler").getValue();
	}
	
	private void setMaxBWUtilizationAllowedScheduler(float max){
		dasuProperties.get("dasu.scheduler.maxBWUtilizationAllowedScheduler").setValue(max);
	}

	public float getMaxCpuUtilizationAllowedScheduler() {
		return (Float) dasuProperties.get("dasu.scheduler.maxCpuUtilizationAllowedScheduler").getValue();
	}
	
	private void setMaxCpuUtilizationAllowedScheduler(float max){
		dasuProperties.get("dasu.scheduler.maxCpuUtilizationAllowedScheduler").setValue(max);
	}

	public float getMaxAllowedCpuUtilizationProfiler() {
		return (Float)  dasuProperties.get("dasu.maxAllowedCpuUtilization").getValue();		
	}	
	
	private void setMaxAllowedCpuUtilizationProfiler(float maxAllowedCpuUtilization) {
		dasuProperties.get("dasu.maxAllowedCpuUtilization").setValue( maxAllowedCpuUtilization);
	}		
	
	public int getMaxHistoricSignals() {
		return (Integer)  dasuProperties.get("dasu.maxHistoricSignals").getValue();
	}
	
	/**
	 * Caps the value at 40 signals; values above 40 are ignored.
	 */
	private void setMaxHistoricSignals(int entries) {
		if(entries<=this.maxHistoricSignalsHARDLIMIT)
			dasuProperties.get("dasu.maxHistoricSignals").setValue(entries);
	}

	public int getMaxNumEntriesPerHistoricSignal() {
		return (Integer) dasuProperties.get("dasu.maxNumEntriesPerHistoricSignal").getValue();
	}

	/**
	 * Caps the value at 740 entries per signal; values above 740 are ignored.
	 */
	private void setMaxNumEntriesPerHistoricSignal(int entries) {
		if(entries<=this.maxNumEntriesPerHistoricSignalHARDLIMIT)
			 dasuProperties.get("dasu.maxNumEntriesPerHistoricSignal").setValue(entries);
	}
	
	private void setIgnoreStateChangeRST(boolean ignoreStateChangeRST) {
		 dasuProperties.get("dasu.ignoreStateChangeRST").setValue(ignoreStateChangeRST);			
	}	
	
	public int getRSTimeWindowSize() {
		return (Integer) dasuProperties.get("dasu.RSTimeWindowSize").getValue();
	}
	
	public int getRSTTimeSpan() {
		return   (Integer)  dasuProperties.get("dasu.RSTimeSpan").getValue();
	}
	
	
	private void setRSTimeWindowSize(int timeWindowSize) {
		dasuProperties.get("dasu.RSTimeWindowSize").setValue(timeWindowSize);
	}
	
	private void setRSTTimeSpan(int timeSpan) {
		dasuProperties.get("dasu.RSTimeSpan").setValue(timeSpan);
	}
	
	private void setTracerouteTimeout(Integer val){
		dasuProperties.get("dasu.stats.tracerouteTimeout").setValue(val);
	}
	
	public Properties getProbeModulesProperties() {
		return probeModulesProperties;
	}
	
	/**
	 * Server-facing entry point: it applies the JSON without override, so the non-overridable
	 * entries keep their current values.
	 */
	public void updatePropertiesJson(JSONObject json){
		updatePropertiesJson(json,false);
	}
	
	
	/**
	 * Applies each JSON key to the table, then writes the merged table back to disk. A failure on
	 * one key is printed and the loop moves on to the next, so a single bad value does not stop
	 * the others. The whole JSON object is changed in place: unknown keys are removed from it, a
	 * generated uuid is added and every table value is copied into it.
	 */
	private void updatePropertiesJson(JSONObject json, boolean override) {

		
		LOGGER.info("CONFIG: Updating properties...");
		try {
			
			Iterator<String> iter = json.keySet().iterator();
			while(iter.hasNext()){
				
				String key=iter.next().toString();
				Object value = json.get(key);
				
				try {				
				
				
				// A missing uuid entry is created here. The general branch below then sets it to
				// the JSON value anyway, so the JSON uuid wins whether or not one already existed.
				if(key.equals("dasu.uuid")){
					 if(!dasuProperties.containsKey("dasu.uuid"))
						 dasuProperties.put("dasu.uuid", new DasuProperty<String>(value.toString()));
					
				} else if(key.equals("dasu.debug.filter")){
					// A comma-separated list goes to the log filter. The continue skips the table
					// update, because this key has no entry in the table.
					String args[]=value.toString().split(",");
					Main.setLogFilter(args);
					continue; //ignore this -> do not put in properties
				} else {
					
					
					// An unknown key is logged and removed through the key iterator, which is the
					// only removal that does not disturb the running iteration. Execution then
					// reaches the lookup below, finds no entry, and the resulting exception is
					// caught by the per-key handler.
					if(!dasuProperties.containsKey(key)){
						LOGGER.warning("Unknown key: *"+key+"* removing...");
						iter.remove();
					}
					
				}
								
				
				// Non-overridable entries change only when override is true. loadPropertiesJson
				// passes true and the public single-argument overload passes false.
				if(dasuProperties.get(key).isOverritableByServer() || override)
				{
											
					// The parser is chosen from the type of the current value, so the stored type
					// never changes. For example, JSON 45 for sampleInterval becomes the text "45"
					// and then Integer 45. Text that does not parse throws NumberFormatException,
					// which is caught per key. Boolean.parseBoolean yields false for anything
					// other than "true" in any case.
					if(dasuProperties.get(key).getValue() instanceof Integer)
						dasuProperties.get(key).setValue(Integer.parseInt((String)value.toString()));
					else if(dasuProperties.get(key).getValue() instanceof Float)
						dasuProperties.get(key).setValue(Float.parseFloat((String)value.toString()));
					else if(dasuProperties.get(key).getValue() instanceof Boolean)
						dasuProperties.get(key).setValue(Boolean.parseBoolean((String)value.toString()));
					else if(dasuProperties.get(key).getValue() instanceof Long)
						dasuProperties.get(key).setValue(Long.parseLong((String)value.toString()));
					else
						dasuProperties.get(key).setValue(value.toString());
					
					//update RST sample interval
					if(key.equals("dasu.sampleInterval")){
						// Keeps the RST packet statistics in step: a sample interval of 45 seconds
						// sets RSTPacketStats.INTERVAL to 45000 milliseconds.
						int sampleInterval = Integer.valueOf(value.toString());
						RSTPacketStats.INTERVAL=sampleInterval*1000;					
					}
									
				}
			}catch(Exception e) {
				System.err.println("Error processing property... "+key);
				e.printStackTrace();
			}catch(Error e) {
				System.err.println("Error processing property... "+key);
				e.printStackTrace();
			}
			
			
			}
			
			
			// Runs after the loop, so a uuid from the JSON or from an earlier setUUID call is
			// kept. Only when neither supplied one is a random UUID generated; it is stored in
			// both the table and the JSON, so the write below persists it.
			if(!dasuProperties.containsKey("dasu.uuid")){
								
				LOGGER.warning("generating new uuid");

				String uuid = UUID.randomUUID().toString();				
				dasuProperties.put("dasu.uuid", new DasuProperty<String>(uuid.toString()));
				json.put("dasu.uuid", uuid);
			}
			
			// Persists the merged table even when nothing changed. A null json fails earlier at
			// keySet, lands in the outer catch and skips this write.
			writePropertiesJson(json);
		} catch(Exception e) {
			e.printStackTrace();
			LOGGER.severe("CONFIG: empty properties file");			
		} 

		// Logs the holder's toString, so the line shows both the value and the overridable flag.
		LOGGER.info("UUID "+dasuProperties.get("dasu.uuid"));
		
		
	}
	
	/**
	 * Copies every table entry into props, replacing any JSON value for the same key. It then
	 * tries each location in order and stops after the first write that succeeds. An IOException
	 * on one path only moves on to the next, and an empty location list means nothing is written.
	 */
	private void writePropertiesJson(JSONObject props) {
		for(String prop : dasuProperties.keySet())
			props.put(prop, dasuProperties.get(prop).getValue());
		
		// first properties file that works!
		for (String filename : DasuConfiguration.propertiesLocations) {
			try {
				File f = new File(filename);
				FileWriter fow = new FileWriter(f);
				try {
					fow.write(props.toJSONString());
				} finally {
					fow.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				continue;
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			} 
			
			break;
		}
	}
		
	/**
	 * Returns true once JSON has been parsed into propsJson. Files that exist are tried in list
	 * order; if one cannot be read or parsed, the next is tried. Without a usable file, the method
	 * falls back to the default resource on the plugin class path.
	 */
	private boolean loadPropertiesJsonFromLocation(){
		boolean found=false;
		try {
			
			for(String location : propertiesLocations){
				File properties_file = new File(location);
				
				if (properties_file.exists())
				{
					FileInputStream fis = null;
					
					try
					{
						fis = new FileInputStream(properties_file);
						
						//Construct BufferedReader from InputStreamReader
						BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(fis));
						StringBuilder sb = new StringBuilder();
						
						String string;
						
						// Lines are joined without separators, which is fine for JSON because
						// newlines between tokens carry no meaning.
						while ((string = bufferedreader.readLine()) != null) {
							sb.append(string);
						}
						
						propsJson = (JSONObject) new JSONParser().parse(sb.toString());
						found=true;
						
						LOGGER.info("CONFIG: Succesfully loaded file "+location);
							
					}
					catch(Exception e)
					{
						String	msg = "Can't read '" + location + "' for plugin '" + Main.getPluginInterface().getPluginName() + "': file may be missing";
																				
						LOGGER.warning("CONFIG: " + msg);
						LOGGER.warning("CONFIG: " + e.getMessage());
						
						continue;							
					}
					finally
					{
						if (fis != null)
						{
							fis.close();
							
						}						
					}
					
					// Stops at the first file that parsed, so earlier locations take precedence.
					break;
				
				}
			}
			
			if(!found) //check from jars
			{
				
				ClassLoader classLoader = Main.getPluginInterface().getPluginClassLoader();
				
				// The jar fallback is tried only for a URLClassLoader. With any other loader,
				// found stays false and the method returns false without logging.
				if (classLoader instanceof URLClassLoader) 
				{				
					URLClassLoader current = (URLClassLoader)classLoader;
					
					URL url = current.findResource("dasu.properties.default");
				
					if(url!=null)
					{
						BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(url.openStream()));
						StringBuilder sb = new StringBuilder();
						
						String string;
						
						try {
							while ((string = bufferedreader.readLine()) != null) {
								sb.append(string);
							}
						} finally {
							bufferedreader.close();
						}
						
						propsJson = (JSONObject) new JSONParser().parse(sb.toString());						
						
						LOGGER.info("CONFIG: Succesfully loaded file dasu.properties.default from jars");
						
						found = true;
					} 
					else
					{
						// Thrown so that the outer handler below logs the missing default and the
						// method returns false.
						throw new Exception("failed to load dasu.properties.default from jars");
					}
				}
			}
			
		}catch(Throwable e){			
			Debug.printStackTrace(e);
			
			String	msg = "Can't read 'dasu.properties.default' for plugin '" + Main.getPluginInterface().getPluginName() + "': file may be missing";

			LOGGER.warning("CONFIG: " + msg);	
		}
		
		return found;
	}
	
	/**
	 * Applies the loaded JSON with override, so file values replace even non-overridable defaults.
	 * It relies on propsJson having been set by a successful load.
	 */
	protected void loadPropertiesJson(){
		updatePropertiesJson(propsJson,true);
	}
	
	/**
	 * Writes the current table through propsJson, which is updated in place by the write. A null
	 * propsJson would throw NullPointerException at the first put.
	 */
	public void updatePropertiesJson(){
		writePropertiesJson(propsJson);
	}
	
	/**
	 * Migrates an older Java-properties file named "<propertiesFileName>.<domain>" in the plugin
	 * directory. Its uuid, if present, is copied into the table, one "dasuUpdated" fact is
	 * reported with UUIDid fixed at -1 and a uuid that may be null, and the file is deleted so the
	 * migration runs only once.
	 */
	public void checkPropertiesPreviousVersionDasu(String domain){
		
		try {		
				String propsFileName = Main.getDir()+File.separator+(propertiesFileName+"."+domain);	
				File f=new File(propsFileName);
				if(f.exists()){
					Properties p= new Properties();
					FileInputStream fis = new FileInputStream(f);
					try {
						p.load(fis);
					} finally {
						fis.close();
					}
					String uuid=null;
					Integer UUIDid = -1;
					if(p.containsKey("dasu.uuid")){
						uuid = p.getProperty("dasu.uuid");
						DasuConfiguration.getInstance().setUUID(uuid);					
					} 
					
					//record upgrade to old properties file
					ReportableFact rf = new ReportableFact("dasuUpdated");
					rf.addContentsObject("timestamp", Util.currentDasuTime());
					rf.addContentsObject("uuid", uuid);				
					rf.addContentsObject("UUIDid", UUIDid);
					Statistics.getInstance().addReportableFact(rf);
					
					f.delete();
					
					
				}
				
				
				
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	
	/**
	 * Startup sequence. Migrating first puts an older uuid into the table before the JSON is
	 * applied, so that uuid survives when the JSON file has none. Returns false when no properties
	 * source could be loaded.
	 */
	public boolean initializeProperties(String domain){
		
		checkPropertiesPreviousVersionDasu(domain);
		
		String asn="0";
		if(NetworkAdminASNLookupImpl.getInstance()!=null && NetworkAdminASNLookupImpl.getInstance().getASNInfo()!=null)
			asn= NetworkAdminASNLookupImpl.getInstance().getASNInfo().getAS();
		
		// A missing ASN lookup or an AS value that Util.isNumeric rejects both fall back to "0",
		// giving the name "dasu.properties.AS0".
		if(!Util.isNumeric(asn))
			asn="0";
				
		// Changes the static name in place. An AS of 7922 gives "dasu.properties.AS7922", and a
		// second call would append again to "dasu.properties.AS7922.AS7922" and add another
		// location, so this method is meant to run once.
		propertiesFileName=propertiesFileName.concat(".AS"+asn);
				
		propertiesLocations.add(Main.getDir()+File.separator+propertiesFileName);
		
		LOGGER.info("CONFIG: loading properties from " + propertiesFileName);
		
		
		
		
		if(loadPropertiesJsonFromLocation()){
			DasuConfiguration.getInstance().loadPropertiesJson();
			return true;
		} else
			return false;
		
	}

}
