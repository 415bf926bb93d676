/*
 * Serves as an RMI callback that carries one probe task for an engine to the remote coordinator.
 * Once called back through doneIt, it pulls that engine's next queued fact and adds it to the
 * local engine.
 */
package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.sandbox.mainSandboxedProcess;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class NotifyRemoteProbeTask extends UnicastRemoteObject 
									implements NotifyInterface {
	private static final long serialVersionUID = 1L;

	private ProbeTask probeTask;
	
	private RmiAMCoordinatorInterface remoteAMC = null;
	
	private SourceType engineId;
	
	/**
	 * 
	 * @param pt
	 * @param rt
	 * @param engine
	 * @throws RemoteException
	 */
	public NotifyRemoteProbeTask(ProbeTask pt, RmiAMCoordinatorInterface rt, 
			SourceType engine) throws RemoteException {
		remoteAMC = rt;
		probeTask = pt;
		engineId = engine;
	}
	
	public ProbeTask getProbeTask(){
		return this.probeTask;
	}
	
	public SourceType getEngineId(){
		return this.engineId;
	}
	
	/**
	 * Fetches the queued result from the remote coordinator and hands it to the engine.
	 */
	public void doneIt() {

		try {
			
			// The coordinator hands back the oldest fact queued for this engine, not one matched
			// to this task, and null if the engine has no queue yet.
			FactTemplate fact = remoteAMC.getResult(this);

			// If the engine is gone, the fetched fact is dropped.
			if (mainSandboxedProcess.getEngine(this.engineId) != null) {

				mainSandboxedProcess.getEngine(engineId).addFact(fact);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	@Override
	public Object getParameter() {
		return this.probeTask;
	}

	public String getNotifyClassName(){
		// The coordinator matches on this simple name to tell probe notifies from timer notifies,
		// so renaming the class changes how it is dispatched.
		return this.getClass().getSimpleName();
	}

}
