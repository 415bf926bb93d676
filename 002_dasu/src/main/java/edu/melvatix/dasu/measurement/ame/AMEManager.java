/*
 * Manages active-measurement experiments through a singleton that is exported over RMI, and
 * reached through RMI, only on the loopback interface. initialize() binds the coordinator and this
 * server in a local registry and starts the AntJVM. getAMExperiment() blocks for a checkup
 * interval, fetches the experiment description from the config service, downloads the rules and
 * signature files, and registers an AMEngine for the source type in the shared AMEngines table.
 * AMECompleted() removes and stops that engine. stop() wakes waiting requests, stops the JVM and
 * the RMI objects, and stops the remaining engines.
 */
package edu.melvatix.dasu.measurement.ame;

import org.json.simple.JSONObject;
import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Debug;
import edu.melvatix.dasu.coordination.DistributedCoordinator;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.dynamic.coordination.UnlimitedDistributedCoordinator;
import edu.melvatix.dasu.host.Host;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.sandbox.AntJVM;
import edu.melvatix.dasu.sandbox.applet.RmiAMCoordinatorImpl;
import edu.melvatix.dasu.sandbox.applet.RmiAMEServerInterface;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Util;
import edu.melvatix.dasu.util.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class AMEManager extends UnicastRemoteObject implements
	RmiAMEServerInterface {
    
    private static final long serialVersionUID = 1L;
    /**
     * Binds every server socket to the loopback address, which is what InetAddress.getByName(null)
     * returns, so neither the registry nor the exported objects accept connections from other
     * hosts; a backlog of 0 selects the default queue length.
     */
    private static final RMIServerSocketFactory LOOPBACK_SOCKET_FACTORY = new RMIServerSocketFactory() {
	public ServerSocket createServerSocket(int port) throws IOException {
	    return new ServerSocket(port, 0, InetAddress.getByName(null));
	}
    };
    /**
     * Refreshed on every getInstance() call and used to build the experiment file paths in
     * getAMExperiment().
     */
    private static Host sHost = null;

    /**
     * Holds one engine per source type; startDistributedCoordinator adds entries and AMECompleted
     * removes them, while stopAMEngines stops engines but leaves their entries in place.
     */
    public static Hashtable<SourceType, AMEngine> AMEngines = new Hashtable<SourceType, AMEngine>();
    private static AntJVM antJvm = null;
    public static RmiAMCoordinatorImpl rmiAMCoordinator = null;
    private static AMEManager self;

    /**
     * Set true by initialize() and false by stop() or by an interrupted wait; getAMExperiment
     * checks it after waiting to decide whether to return null.
     */
    private static Boolean isActive = false;
    /**
     * Monitor that getAMExperiment waits on and stop() notifies, so a shutdown releases blocked
     * requests at once instead of after the full interval.
     */
    private static Object halt = new Object();

    /**
     * Exports on an anonymous port, with the default client socket factory and the loopback-only
     * server factory.
     */
    protected AMEManager() throws RemoteException {
	super(0, null, LOOPBACK_SOCKET_FACTORY);
    }

    public boolean isActive() {
	return isActive;
    }

    /**
     * Lazily creates the instance under the class lock so only one is exported; if export fails
     * the error is logged and null is returned, and the next call tries again.
     */
    public static synchronized AMEManager getInstance() {
	sHost = Host.getInstance();
	if (self == null)
	    try {
		self = new AMEManager();
	    } catch (RemoteException re) {
		Logging.error("RemoteException during initialization: %s",
			re.toString());
	    }
	return self;
    }

    private void initializeJVM() {
	Logging.debug("AME", "Starting AntJVM");
	// The JVM is limited by the configured maximum number of experiments and maximum memory.
	antJvm = new AntJVM(DasuConfiguration.getInstance()
		.getMaxAMExperiments(), DasuConfiguration.getInstance()
		.getMaxMemJVM());
	antJvm.start();
    }

    public boolean isJvmActive() {
	if (antJvm != null) {
	    return antJvm.isAlive();
	} else {
	    return false;
	}
    }

    /**
     * Picks the coordinator class from the probe-module property "distributedCoordinator", loaded
     * through the Dasu class loader and built with a (SourceType, String, JSONObject) constructor,
     * or falls back to UnlimitedDistributedCoordinator. Any failure, including class loading,
     * reflection or an AMEngine constructor error, is logged and reported as an ErrorEvent fact
     * carrying the task id, and nothing is stored in the table.
     */
    @SuppressWarnings("unchecked")
    private void startDistributedCoordinator(String filename, String sigFilename, Integer taskId, SourceType engineId, JSONObject distributedCoordinatorParams) {
	try {
	    DistributedCoordinator coordinator = null;
	    ClassLoader cl = DasuManager.getDasuClassLoader(); 
	    Properties map = DasuConfiguration.getInstance().getProbeModulesProperties();
	    if (map.containsKey("distributedCoordinator")){
	    	coordinator = (DistributedCoordinator) cl.loadClass(map.getProperty("distributedCoordinator")).
	    			getDeclaredConstructor( new Class[]{ SourceType.class, String.class, JSONObject.class }).
	    			newInstance(engineId, "DasuDistributedCoordinator_", distributedCoordinatorParams);
	    } else {
	    	coordinator = new UnlimitedDistributedCoordinator(engineId, "DasuDistributedCoordinator_", distributedCoordinatorParams);
	    }
	    // The AMEngine constructor starts the coordinator, so the entry is stored only once its
	    // coordinator has been started.
	    AMEngines.put(engineId, new AMEngine(filename, sigFilename, taskId, engineId, coordinator));
	    Logging.debug("AME", new StringBuilder("starting coordinator version ")
	    	.append(coordinator.getVersion()).append(" of type ").append(coordinator.getClass().getSimpleName()).toString());
	} catch (Exception e) {
	    Logging.warn(new StringBuilder("AME").append(e.getMessage()).toString());
	    ReportableFact rf = new ReportableFact("ErrorEvent");
	    rf.getContentsMap().put("GMTTime", Util.currentGMTTime());
	    rf.getContentsMap().put("taskId", taskId);
	    rf.getContentsMap().put("report", "Could not start AMEngine for experiment");
	    rf.getContentsMap().put("reason", e.getMessage());
	    Statistics.getInstance().addReportableFact(rf);
	}
    }

    /**
     * The codebase lists the inference jar for the configured inference version and the location
     * this code was loaded from, as file URLs separated by a space.
     */
    public boolean initializeRmiServers() {
	try {
	    File f = new File(DasuManager.getInstance().getClass()
		    .getProtectionDomain().getCodeSource().getLocation()
		    .getFile());
	    String dir = f.toURI().toASCIIString()
		    .replace("file:", "file:///");

	    File ex = new File(DasuManager.updater.getJarPath(Float.valueOf(DasuConfiguration.getInstance()
		    .getInferenceVersion())));
	    String externalJar = ex.toURI().toASCIIString()
		    .replace("file:", "file:///");

	    // With useCodebaseOnly set, RMI loads classes only from this local codebase and ignores
	    // codebases announced by callers.
	    System.getProperties().put("java.rmi.server.useCodebaseOnly", "true");
	    System.getProperties().put("java.rmi.server.codebase",
		    new StringBuilder(externalJar).append(" ").append(dir).toString());
	    // Stubs advertise localhost, which matches the loopback-only sockets.
	    System.getProperties().put("java.rmi.server.hostname", "localhost");
	    try {
		// Fails when a registry already exists on port 1099, for example on a second initialize
		// after stop(); the error is only logged, and the rebinds below then use that existing
		// registry.
		LocateRegistry.createRegistry(1099, null, LOOPBACK_SOCKET_FACTORY);
		Logging.debug("RMI", "java RMI registry created.");
	    } catch (Exception e) {
		Logging.warn(new StringBuilder("RMI: ").append(e.getMessage()).toString());
	    }
	    // A non-null rmiAMCoordinator is what initialize() and stop() take to mean that the RMI
	    // servers are up.
	    rmiAMCoordinator = new RmiAMCoordinatorImpl();
	    Naming.rebind("rmi://localhost/RmiAMCCoordinator", rmiAMCoordinator);
	    Logging.debug("RMI", "RmiAMCCoordinator bound in registry");

	    // toStub throws NoSuchObjectException when this object is not currently exported, which is
	    // how a previous unexport is detected.
	    try {
		UnicastRemoteObject.toStub(this);
	    } catch (NoSuchObjectException nse) {
		// Exported again after an earlier stop.
		UnicastRemoteObject.exportObject(this, 0, null, LOOPBACK_SOCKET_FACTORY);
	    }
	    Naming.rebind("rmi://localhost/RmiAMEServer", this);
	    Logging.debug("RMI", "RmiAMEServer bound in registry");
	    return true;

	} catch (Exception e) {
	    // Resetting rmiAMCoordinator makes the next initialize() attempt the whole RMI setup
	    // again.
	    e.printStackTrace();
	    rmiAMCoordinator = null;
	}
	return false;

    }

    /**
     * Each part is started only when it is missing: RMI when rmiAMCoordinator is null, the JVM
     * when it is not alive. If RMI setup fails, the method returns early and leaves isActive
     * unchanged.
     */
    public void initialize() throws Exception {
	if (rmiAMCoordinator == null) {
	    if (!initializeRmiServers()) {
		Logging.error("ERROR: Could not initialized RMI Servers!");
		return;
	    }
	}

	if (!isJvmActive()) {
	    initializeJVM();
	}

	isActive = true;
    }

    /**
     * Each name is unbound before its object is unexported. The first exception skips every later
     * step; for example, if the coordinator name is not bound, this server stays bound and
     * exported.
     */
    private void stopRmiServers() {
	try {
	    Logging.debug("STOP", "Stopping RmiServers");

	    Naming.unbind("rmi://localhost/RmiAMCCoordinator");
	    UnicastRemoteObject.unexportObject(rmiAMCoordinator, true);
	    Naming.unbind("rmi://localhost/RmiAMEServer");
	    UnicastRemoteObject.unexportObject(this, true);
	} catch (NoSuchObjectException e) {
	    e.printStackTrace();
	} catch (RemoteException e) {
	    e.printStackTrace();
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	} catch (NotBoundException e) {
	    e.printStackTrace();
	}
    }

    public void stop() {
	Logging.debug("STOP", "Stopping AMEManager...");
	// Waiters are notified before the JVM and RMI shutdown, so pending getAMExperiment calls
	// return null promptly.
	synchronized (halt) {
	    isActive = false;
	    halt.notifyAll();
	}
	if (antJvm != null) {
	    antJvm.stopJVM();
	}
	if (rmiAMCoordinator != null) {
	    stopRmiServers();
	}
	// Clearing both fields lets the next initialize() create a new JVM and redo the RMI setup.
	antJvm = null;
	rmiAMCoordinator = null;
	stopAMEngines();
    }

    public void stopAMEngines() {
	// Iterates over a copy of the values, so the table may change while the engines are being
	// stopped.
	for (AMEngine ame : new ArrayList<AMEngine>(AMEngines.values())) {
	    ame.stop();
	}
    }

    /**
     * Returns [rules path, signature path, task id, engineId], or null when the manager is
     * inactive, no experiment is available, the task id is invalid or a download fails. A call
     * always waits before returning, unless it is woken or interrupted.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<String> getAMExperiment(String engineId)
	    throws RemoteException {
	Logging.debug("AME", "experiment request %s", engineId);
	int AMECheckupInterval = 60;
	if (Debug.AME_DEBUG_SKIP_DOWNLOAD) {
	    AMECheckupInterval = 15;
	}
	synchronized (halt) {
	    try {
		// For example, 60 × 1000 = 60000 ms normally, or 15000 ms in debug mode.
		halt.wait(AMECheckupInterval * 1000);
	    } catch (InterruptedException e) {
		isActive = false;
		Logging.debug("STOP", "abort request %s", engineId);
	    }
	}
	if (!isActive) {
	    return null;
	}
	
	if (Debug.AME_DEBUG_SKIP_DOWNLOAD) {
	    // In debug mode only the coordinator parameters are read from the server; rule files
	    // already in the host directory are used, together with a fixed task id.
	    JSONObject json = DasuManager.getInstance().getConfigService()
		    .GETData(new StringBuilder("/data/dasu/dynamic/AMExperiment.php").append(DasuConfiguration.getInstance().getResourceScriptRequest()).toString());
	    
	    JSONObject distributedCoordinatorParams = (JSONObject) json.get("dasu.ame.distributedcoordinator.params");
	    
	    Integer taskId = 9980322;

	    ArrayList<String> ret = new ArrayList<String>();
	    ret.add(new StringBuilder(String.valueOf(sHost.getDir())).append("/")
		    .append("AMExperiment.").append(engineId).append(".drl").toString());
	    ret.add(new StringBuilder(String.valueOf(sHost.getDir())).append("/")
		    .append("AMExperiment.").append(engineId).append(".signature").toString());
	    Logging.warn("Skipping AMExperiment.drl download due to DEBUG flag!");

	    ret.add(taskId.toString());
	    ret.add(engineId);
	    startDistributedCoordinator(ret.get(0), ret.get(1), taskId, SourceType.valueOf(engineId), distributedCoordinatorParams);
	    return ret;
	}

	// all required files are downloaded again for a new task;
	// the task is only started if both the rules file and the
	// signature file were downloaded successfully

	JSONObject json = DasuManager.getInstance().getConfigService()
		.GETData(new StringBuilder("/data/dasu/dynamic/AMExperiment.php").append(DasuConfiguration.getInstance().getResourceScriptRequest()).toString());
	// A null response means the server has nothing to run, so no engine is started.
	if (json == null) {
	    Logging.warn("No new experiment to load...");
	    return null;
	}

	String interfFile = new StringBuilder("AMExperiment.").append(engineId).append(".drl").toString();
	String interfSignature = new StringBuilder("AMExperiment.").append(engineId).append(".signature").toString();
	String dir = new StringBuilder(String.valueOf(sHost.getDir())).append(File.separator).toString();
	String configUrl = null;
	Long taskId = null;
	String signatureUrl = null;
	boolean isNewFile = false;
	boolean isSigFile = false;
	JSONObject distributedCoordinatorParams = null;
	
	// extract rules file URL, rules signature URL, AM rule's task ID and
	// distributed coordinator parameters from JSON object retrieved from
	// server
	try {
	    // A value with an unexpected type throws inside the loop; the catch then ends the scan and
	    // leaves any later fields null.
	    Iterator<String> iter = json.keySet().iterator();
	    while (iter.hasNext()) {
		String key = iter.next();
		if (key.equals("dasu.ame.drl")) {
		    configUrl = json.get(key).toString();
		    continue;
		}
		if (key.equals("dasu.ame.signature")) {
		    signatureUrl = json.get(key).toString();
		    continue;
		}
		if (key.equals("dasu.ame.taskid")) {
		    taskId = (Long) json.get(key);
		    continue;
		}
		if (key.equals("dasu.ame.distributedcoordinator.params")) {
		    distributedCoordinatorParams = (JSONObject) json.get(key);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    Logging.warn("invalid json object");
	}
	// A missing id or one of 0 or below ends the request with null, without any download.
	if (taskId == null || taskId <= 0) {
	    Logging.debug("AME", "Invalid taskId");
	} else {
	    Logging.debug("AME", "New AM experiment found... downloading");
	    // Both downloads are attempted even when the first one fails.
	    isNewFile = DasuManager.getInstance()
		    .getConfigService()
		    .GETFile(configUrl, new StringBuilder(dir).append(interfFile).toString());
	    isSigFile = DasuManager.getInstance()
		    .getConfigService()
		    .GETFile(signatureUrl, new StringBuilder(dir).append(interfSignature).toString());
	    
	    if(isNewFile && isSigFile) {
	    }
	    else {
		Logging.debug("AME", "Active Measurement file and/or signature file missing!");
		return null;
	    }
	    
	    ArrayList<String> ret = new ArrayList<String>();
	    ret.add(new StringBuilder(dir).append(interfFile).toString());
	    ret.add(new StringBuilder(dir).append(interfSignature).toString());
	    ret.add(taskId.toString());
	    ret.add(engineId);
	    startDistributedCoordinator(ret.get(0), ret.get(1), taskId.intValue(), SourceType.valueOf(engineId), distributedCoordinatorParams);
	    return ret;
	}
	return null;
    }

    public void AMECompleted(String engineId, boolean success) {
	// SourceType.valueOf throws IllegalArgumentException for a name that is not a SourceType
	// constant, before the table is checked.
	if (AMEngines.containsKey(SourceType.valueOf(engineId))) {
	    AMEngine ame = AMEngines.remove(SourceType.valueOf(engineId));
	    Integer taskId = ame.taskId;
	    ame.stop();

	    if (success) {
		// A successful run records its completion time in the task log history keyed by task id,
		// and a CompletedTask fact is emitted.
		DasuManager.getPersistentDataManager().getTaskLogHistory().put(taskId,
			Util.currentGMTTime());
		ReportableFact rf = new ReportableFact("CompletedTask");
		rf.getContentsMap().put("GMTTime", Util.currentGMTTime());
		rf.getContentsMap().put("taskId", taskId);
		Statistics.getInstance().addReportableFact(rf);
		Logging.debug("AME",
			"completed task from on engine %s with taskId %d", engineId, taskId);
	    } else {
		Logging.debug("AME",
			"unsuccessful task from on engine %s with taskId %d", engineId, taskId);
	    }

	} else {
	    Logging.error("ERROR: Removing engineId without Distributed Coordinator!");
	}
    }

    @Override
    public boolean isServerAlive() {
	// Reflects only whether the AntJVM thread is alive, not the state of the RMI bindings.
	return isJvmActive();
    }

    public void commitReportableFact(ReportableFact fpr) throws RemoteException {
	Logging.debug("RMI", fpr.toString());
	AMCoordinatorV2.commitReportableFact(fpr);
    }

}
