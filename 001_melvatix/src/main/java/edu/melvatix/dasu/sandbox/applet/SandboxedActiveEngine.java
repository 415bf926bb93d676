/*
 * Runs one active measurement engine inside the sandboxed process, wired to the coordinator over
 * RMI. The constructor reads the file, signature file, task id and engine id from its arguments,
 * builds an RMI client coordinator for that engine, and initializes the engine, failing with the
 * load reason. run() then starts the engine, polls it every five seconds while it is alive, and
 * afterwards wakes a thread waiting on mainSandboxedProcess.notify.
 */
package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.dasu.drools.ActiveMeasurementEngine;
import edu.melvatix.dasu.drools.RuleBasedEngine;
import edu.melvatix.dasu.measurement.AMCoordinatorV2Interface;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.sandbox.SandboxedActiveEngineClass;
import edu.melvatix.dasu.sandbox.mainSandboxedProcess;

import java.util.logging.Logger;

public class SandboxedActiveEngine extends SandboxedActiveEngineClass {
	public RmiClientAMCoordinatorV2 AMCoordinatorV2 = null;
	public ActiveMeasurementEngine AMEngine = null;
	private static Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	private String filename;
	private String sigFilename;
	private Integer taskId;
	private String engineId;

    /**
     * Needs at least four arguments, with args[2] numeric; otherwise the constructor throws before
     * any engine is built.
     */
    public SandboxedActiveEngine(String[] args) throws Exception{
		filename = args[0];
		sigFilename = args[1];
		taskId = Integer.parseInt(args[2]);
		engineId = args[3];
		AMCoordinatorV2 = new RmiClientAMCoordinatorV2(SourceType.valueOf(engineId));
    	AMEngine = new ActiveMeasurementEngine(filename, sigFilename, taskId, AMCoordinatorV2, engineId);
		AMEngine.setDaemon(true);
		try {
			AMEngine.initialize();
		} catch (Exception e) {
			String reason = AMEngine.getRulesLoadFailedReason();
			// An empty load-failure reason falls back to the exception message.
			if (reason.length() == 0)
				reason = e.getMessage();
			
			LOGGER.warning("AME: "  + reason);
			throw new Exception(reason);
		}
	}
    
    public void run(){
    	{
			LOGGER.info("AME: SandboxedActiveEngine.class: File Found... Starting ActiveMeasurementEngine...");
			LOGGER.info("AME: SandboxedActiveEngine.class: " + filename + "\n" + sigFilename + "\ntaskId: " + taskId + "\n");
			try {
				AMEngine.start();
				System.out.println("started: " +  AMCoordinatorV2.getClass().getClassLoader());
				System.out.println("started");
				System.out.println("started: " +  AMCoordinatorV2.getClass().getClassLoader());
				System.out.println("started");
				
				// Dumps the engine's facts every five seconds until the engine stops.
				while(AMEngine.isAlive()) {
					Thread.sleep(5000);
					AMEngine.displayFacts();
				}
				// notify() needs the monitor held; this wakes one thread waiting on the shared
				// object once the engine has finished.
				synchronized (mainSandboxedProcess.notify) {
					mainSandboxedProcess.notify.notify();
				}
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.severe("AME: "  + e.getMessage());
			}
    	}
    }
    
    public AMCoordinatorV2Interface getCoordinator() {
    	return AMCoordinatorV2;
    }

    public RuleBasedEngine getAMEngine(){
        return AMEngine;
    }
    
    public boolean isAlive() {
    	return AMEngine.isAlive();
    }
}
