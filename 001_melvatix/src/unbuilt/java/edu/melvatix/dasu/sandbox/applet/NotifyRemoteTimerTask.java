/*
 * RMI-exported notifier for one timer job, carrying the {id, TimerEntry, FactFireAction} array the
 * coordinator expects as its parameter. When the coordinator calls doneIt, it fetches the engine's
 * oldest queued result and adds it to the local engine registered under the same id, if any.
 */
package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.sandbox.mainSandboxedProcess;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Logger;

public class NotifyRemoteTimerTask extends UnicastRemoteObject implements NotifyInterface {
	private static final long serialVersionUID = 1L;
	private Object[] params;
	private RmiAMCoordinatorInterface remoteAMC;
	private SourceType engineId;
	private Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	public NotifyRemoteTimerTask(Object[] params, RmiAMCoordinatorInterface rt, SourceType engine) throws RemoteException {
		this.remoteAMC = rt;
		this.params = params;
		this.engineId = engine;
	}
	
	@Override
	public SourceType getEngineId() {
		return engineId;
	}
	
	@Override
	public void doneIt() {
		try {
			FactTemplate fact = remoteAMC.getResult(this);
			if(mainSandboxedProcess.getEngine(this.engineId) != null) {
                mainSandboxedProcess.getEngine(this.engineId).addFact(fact);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object getParameter() {
		return params;
	}

	@Override
	public String getNotifyClassName() {
		// The coordinator picks the timer path when this name contains "NotifyRemoteTimerTask".
		return this.getClass().getSimpleName();
	}

}
