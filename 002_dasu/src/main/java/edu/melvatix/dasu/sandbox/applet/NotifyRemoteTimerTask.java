package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.sandbox.mainSandboxedProcess;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;



/**
 * This class is the remote wrapper class for interaction with RMI server.
 */
public class NotifyRemoteTimerTask extends UnicastRemoteObject 
									implements NotifyInterface {

	private static final long serialVersionUID = 1L;
	

	private String mId; // task id
	private FactFireAction mFireAction; // fact fire action
	private long mPeriod; // timer period
	private SourceType engineId;
	
	
	/**
	 * the remote AMCoordinatorImpl server interface
	 */
	private RmiAMCoordinatorInterface remoteAMC = null;
	
	/**
	 * 
	 * @param id
	 * @param fireAction
	 * @param period
	 * @param rt
	 * @param engine
	 * @throws RemoteException
	 */
	public NotifyRemoteTimerTask(String id, FactFireAction fireAction, 
							long period, RmiAMCoordinatorInterface rt, 
							SourceType engine) throws RemoteException {
		mId = id;
		mFireAction = fireAction;
		mPeriod = period;
		remoteAMC = rt;
		engineId = engine;
	}
	
	public SourceType getEngineId(){
		return this.engineId;
	}
	
	/**
	 * Fetches the queued result from the remote coordinator and hands it to the engine.
	 */
	public void doneIt() {

		try {
			
			FactTemplate fact = remoteAMC.getResult(this);

			if (mainSandboxedProcess.getEngine(this.engineId) != null) {

				mainSandboxedProcess.getEngine(engineId).addFact(fact);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	@Override
	public Object getParameter() {
		return new Object[]{mId, mFireAction, mPeriod};
	}

	/**
	 * 
	 * @return mId
	 */
	public String getId(){
		return this.mId;
	}
	
	/**
	 * 
	 * @return mFireAction
	 */
	public FactFireAction getAction(){
		return this.mFireAction;
	}
	

	/**
	 * 
	 * @return mPeriod
	 */
	public long getPeriod(){
		return this.mPeriod;
	}
	
	public String getNotifyClassName(){
		return this.getClass().getSimpleName();
	}

}
