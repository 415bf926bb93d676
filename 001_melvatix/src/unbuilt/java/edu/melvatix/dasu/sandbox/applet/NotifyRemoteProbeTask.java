/*
 * RMI-exported notifier for one probe task. The coordinator reads the task through getParameter
 * and routes by the name from getNotifyClassName, then calls doneIt when a result for this engine
 * arrives. doneIt pulls the oldest queued result for the engine from the coordinator and adds it
 * as a fact to the local engine, if mainSandboxedProcess has one under that id.
 */
package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.sandbox.mainSandboxedProcess;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Logger;

public class NotifyRemoteProbeTask extends UnicastRemoteObject implements NotifyInterface {
	private static final long serialVersionUID = 1L;
	private ProbeTask probeTask;
	private RmiAMCoordinatorInterface remoteAMC;
	private SourceType engineId;
	private Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	public NotifyRemoteProbeTask(ProbeTask pt, RmiAMCoordinatorInterface rt, SourceType engine) throws RemoteException {
		this.remoteAMC = rt;
		this.probeTask = pt;
		this.engineId = engine;
	}
	
	public ProbeTask getProbeTask() {
		return probeTask;
	}
	
	@Override
	public SourceType getEngineId() {
		return engineId;
	}
	
	@Override
	public void doneIt() {
		try {
			FactTemplate fact = remoteAMC.getResult(this);
			// With no engine registered under this id, the fetched result is dropped.
			if(mainSandboxedProcess.getEngine(this.engineId) != null) {
				mainSandboxedProcess.getEngine(this.engineId).addFact(fact);
             }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object getParameter() {
		return probeTask;
	}

	@Override
	public String getNotifyClassName() {
		// The coordinator picks the probe path when this name contains "NotifyRemoteProbeTask", so
		// renaming the class changes routing.
		return this.getClass().getSimpleName();
	}

}
