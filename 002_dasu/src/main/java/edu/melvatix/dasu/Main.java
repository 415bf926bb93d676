/*
 * Starts and stops the Dasu client. main refuses a second instance, then runs setup in a fixed
 * order. Configuration comes first because the log file size, the report disk limit and the client
 * UUID all come from DasuConfiguration. After that come the log file, report delivery, the ping
 * manager and DasuManager thread, and the recurring config-update timer. The UI starts last. Once
 * startUI returns, main clears the active flag, waits three seconds and exits the process.
 * dasuUnload tears the components down and writes the configuration out before shutting reporting
 * down.
 */
package edu.melvatix.dasu;

import edu.melvatix.cs.aqualab.cattle.ReportManager;
import org.json.simple.JSONObject;
import edu.melvatix.cs.aqualab.cattle.logging.Logger;
import edu.melvatix.dasu.asn.AutonomousSystemLookup;
import edu.melvatix.dasu.host.Host;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.timer.DasuTimerManager;
import edu.melvatix.dasu.ui.DasuUIServer;
import edu.melvatix.dasu.ui.DasuView;
import edu.melvatix.dasu.ui.ErrorView;
import edu.melvatix.dasu.util.NetUtils;
import edu.melvatix.dasu.util.PingManager;
import edu.melvatix.dasu.util.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

/**
 * Main functions for running the Dasu client.
 */
public class Main {

	public static boolean active = false;
	
    public static void main ( String[] args ) {
    	// Binding the UI server port is the single-instance check: if another client holds it,
    	// this one shows an error and exits with status 0 before any setup runs.
    	if (!isDasuUIServerPortAvailable()) {
    		new ErrorView("Dasu is already running.\nOnly one instance of the client can be open at a time.");
    		System.exit(0);
    	}    		
    	
    	active = true;
    	
		initializeConfig();
		initializeLogFile();	
		startDataReporter();
		initializeComponents();
		startUpdateConfigTimer();
		startUI();		
		
		Logging.debug("STOP", "adios Main");
		
		active = false;
		
		// System.exit is delayed by 3000 ms after active turns false; an interrupt during the
		// pause only prints its trace and the exit still runs.
		try {
			Thread.sleep(3000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.exit(0);
    }
    
    public static boolean isActive() {    	
    	return active;
    }
    
   	private static void initializeLogFile() {
   		try{
   			boolean append = true;
   			int numLogFiles = 1;
   			// The log file's byte limit is the same configured value that caps report storage in
   			// startDataReporter, narrowed to int for FileHandler.
   			Long bytes = DasuConfiguration.getInstance().getMaxAllowableReportBytes();
   			// Append mode with a file count of 1 means dasu.log in the host directory grows across
   			// runs and has no backup file; reaching the limit starts it over.
   			FileHandler fh = new FileHandler(Host.getInstance().getDir()+File.separator+"dasu.log", bytes.intValue(), numLogFiles, append);
   			fh.setFormatter(new SimpleFormatter());
   			Logging.addHandler(fh);   		
   			Logging.info("==========================================================================");
   			Logging.info("Starting Dasu...");
   		} catch (java.io.IOException ex){
   			Logging.error(ex.getMessage());
   		} catch (java.lang.SecurityException ex){
			Logging.error(ex.getMessage());
		}
   	}
     
	private static void initializeComponents(){
		PingManager.activate();
		Host.getInstance().createThread("DasuManager", DasuManager.getInstance());		
	}
   
    private static void initializeConfig() {	
    	// Initialize the AS lookup with this machines public ip
    	try {
			// A resolution failure is logged and startup continues without an address set on the
			// AS lookup here.
			AutonomousSystemLookup.getInstance().setAddress(InetAddress.getByName(NetUtils.getPublicIPAddress()));			
		} catch (UnknownHostException e) {
			Logging.error("Couldn't initialize AS information for ip %s", NetUtils.getPublicIPAddress());
		}
		
		// The domain name selects which properties are initialized; a false return is only logged
		// and startup goes on.
		String domain = NetUtils.getDomainName();

		// initialize user configuration
		if (!DasuConfiguration.getInstance().initializeProperties(domain)) {
			Logging.error("Couldn't initialize DasuConfiguration for domain %s", domain);			
		}	 
    	
    }
       
    private static void startUpdateConfigTimer() {
    	
    	// start a timer to check for config in %UPDATE_PERIOD% seconds
    	long updatePeriod = 1000*DasuConfiguration.getInstance().getUpdateCheckFreqSec();
    	// Example: a check frequency of 600 s gives updatePeriod 600000 ms, so the first check
    	// fires ten minutes after startup and then every ten minutes.
    	Calendar firstUpdate = Calendar.getInstance();
    	firstUpdate.add(Calendar.MILLISECOND, (int) updatePeriod);
    	// Each run asks the config service for UpdateConfig.php with the client's resource query
    	// appended; a reply with more than one key is merged via updatePropertiesJson, while null
    	// or a one-key reply leaves settings unchanged.
    	TimerTask configUpdater = new TimerTask() {
			@Override
			public void run() {
				
				// check to see if the master config has a newer version
				JSONObject json = DasuManager.getInstance().getConfigService().GETData(
						"/data/dasu/dynamic/UpdateConfig.php" +
						DasuConfiguration.getInstance().getResourceScriptRequest()
				);
				// if so, update the config
				if (json != null && json.size() > 1) {						
					Logging.warn("configUpdater: Remote configuration update");						
					DasuConfiguration.getInstance().updatePropertiesJson(json);					
				}
				
			}	
    	};
    	
    	DasuTimerManager.getInstance().createRecurringEvent(
    			"DasuUpdateConfigTimer", configUpdater, 
    			firstUpdate.getTime(), updatePeriod);
    }
    
    public static void startDataReporter () {

    	// Set Wrangler's logger so that it sends data to Dasu's logging
		edu.melvatix.cs.aqualab.cattle.logging.Logging.setLogger( new Logger(){
			// Wrangler errors go to Dasu's error log, its warnings are downgraded to debug under
			// the WRANGLER tag, and the component argument is dropped in every case.
			public void error(String component, String message, Object... args) {
				Logging.error(message, args);
				
			}
			public void warn(String component, String message, Object... args) {
				Logging.debug("WRANGLER", message, args);
				
			}
			public void debug(String component, String message, Object... args) {
				Logging.debug("WRANGLER", message, args);
				
			}			
		});
		
		// initialize the report manager library and alloted storage space	
		boolean useSSL = true;
		boolean debug = false;
		String dirName = Host.getInstance().getDir() + File.separator + "reports";
		// Reports go over SSL to a fixed host on the configured report port, using the reports
		// directory under the host folder.
		ReportManager.init("reports.example", 
							DasuConfiguration.DASU_REPORT_SERVER_PORT, 
							useSSL, 
							"dasustandalone",   
							dirName,
							debug);
		ReportManager.setThreadNamePrefix("Dasu");

		ReportManager.setDiskUsageLimit(DasuConfiguration.getInstance().getMaxAllowableReportBytes());
		
		// add autokeys to every report
		ReportManager.getAutokeys().put(
				"_clientversion", 
				new Callable<Object>() {
					// Registered as Callables rather than values, so each call reads the current
					// version from DasuConfiguration, including any change made by a later remote
					// update.
					@Override
					public Object call() throws Exception {
						return DasuConfiguration.getInstance().getPluginVersion();
					}
		});	
		
		ReportManager.getAutokeys().put(
				"_rulesuiversion", 
				new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						return DasuConfiguration.getInstance().getInferenceVersion();
					}
		});	
				
		// retrieve the saved UUID if Wrangler was already started
		String savedUUID = DasuConfiguration.getInstance().getUUID();
		// Without a saved UUID, only an error is logged and no client UUID is set; a malformed
		// saved string makes UUID.fromString throw IllegalArgumentException out of startup.
		if (savedUUID != null){
      		 ReportManager.setClientUUID(UUID.fromString(savedUUID));
      		 Logging.info("Successfully initialized reporting for client %s", savedUUID);
        } else {
        	Logging.error("Wrangler never started, couldn't find UUID for client");
        }
		
    }
    
    /**
     * Timers stop first, so the config-update task cannot fire during teardown; ReportManager
     * shuts down last, after the configuration has been written to disk.
     */
    public static void dasuUnload() {
    	Logging.debug("STOP", "Stopping DasuTimerManager");
    	DasuTimerManager.getInstance().stopManager();
    	
    	Logging.debug("STOP", "Stopping DasuView");
    	DasuUIServer.getInstance().stopDasuView();
    	
    	Logging.debug("STOP", "Stopping ping manager");
    	PingManager.stop();
    	
		Logging.debug("STOP", "Stopping statistics");
		Statistics.getInstance().stop();

		Logging.debug("STOP", "Stopping dasu manager");
    	if (DasuManager.getInstance() != null) {
    		DasuManager.getInstance().stop();
    	}
    	
		// write out the remaining Properties configs to disk
		DasuConfiguration.getInstance().updatePropertiesJson();		
		
		Logging.debug("STOP", "Stopping Wrangler");
		ReportManager.shutdown();
		
    	Logging.debug("STOP", "done...");
    	Logging.debug("STOP", "dasu unloaded...");
    }
    
    private static void startUI() {
    	DasuUIServer server = DasuUIServer.getInstance();
    	
    	// launch ui server and open up initial window
    	server.initialize();
    	
    	// Sets the name shown in the macOS application menu; it must be set before the DasuView
    	// window is created.
    	System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Dasu");
    	new DasuView(DasuUIServer.getServerPort());    	
    }
    
    private static boolean isDasuUIServerPortAvailable() {
    	try {
    		// Any IOException, not only a port already bound, counts as unavailable.
    		ServerSocket socket = new ServerSocket(DasuUIServer.getServerPort());
    		socket.close();
    		
    		return true;
    		
    	} catch (IOException e) {
    		return false;
    	}
    }
}
