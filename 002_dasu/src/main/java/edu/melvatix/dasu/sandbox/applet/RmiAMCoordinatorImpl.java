package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.drools.RuleBasedEngineInterface;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.util.logging.Logging;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;

public class RmiAMCoordinatorImpl extends UnicastRemoteObject implements RmiAMCoordinatorInterface, RuleBasedEngineInterface{

	private static final long serialVersionUID = 1L;

	private HashMap<SourceType, ArrayList<NotifyInterface>> notifyMapSet = null;
	
	private HashMap<SourceType, ArrayList<FactTemplate>> results = null;

	/** The notify of an engine's timer jobs, kept for each of their firings. */
	private HashMap<SourceType, NotifyInterface> timerNotifies = new HashMap<SourceType, NotifyInterface>();
	
	/**
	 * 
	 * @throws RemoteException
	 */
	public RmiAMCoordinatorImpl() throws RemoteException {
		super();
        // Initialize the object
		notifyMapSet = new HashMap<SourceType, ArrayList<NotifyInterface>>();
		results = new HashMap<SourceType, ArrayList<FactTemplate>>();
	}

	
	
	/**
	 * Invokes the first AMCoordinatorV2 method with the given name that succeeds.
	 * @param methodName
	 * @param args
	 * @return the method's result, or null
	 */
	public Object syncMethodCall(String methodName, Object[] args) throws RemoteException
	{
		Logging.debug("RMI", methodName);

		for(Method method : AMCoordinatorV2.class.getDeclaredMethods()){
			if(method.getName().equals(methodName)){
				try {
					return method.invoke(AMCoordinatorV2.getInstance(), args);
				} catch (Exception e) {
					Logging.warn(e.getMessage());
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Used to queue the next work or say async task
	 * 
	 */
	public boolean nextAsyncTask(NotifyInterface notify) throws RemoteException
	{

		Logging.debug("RMI", notify.getEngineId() + " " + 
					notify.getClass() + " " + notify.getParameter());
		
		try {
			
			synchronized (notifyMapSet) {
				
				if(!notifyMapSet.containsKey(notify.getEngineId())){
					notifyMapSet.put(notify.getEngineId(), new ArrayList<NotifyInterface>());
				}
				
				if(notify.getNotifyClassName().contains("NotifyRemoteTimerTask")){
					timerNotifies.put(notify.getEngineId(), notify);
				}else{
					notifyMapSet.get(notify.getEngineId()).add(notify);
				}
				
			}

			if(notify.getNotifyClassName().contains("NotifyRemoteProbeTask")){

				return AMCoordinatorV2.addProbeTask((ProbeTask) notify.getParameter());

			}else if(notify.getNotifyClassName().contains("NotifyRemoteTimerTask")){

				Object[] timerTask = (Object[]) notify.getParameter();

				String id = (String) timerTask[0];
				long period = (Long) timerTask[2];
				FactFireAction fireAction = (FactFireAction) timerTask[1];
				AMCoordinatorV2.addFactFireTimerJob(id, fireAction, period);

				return true;
			}else{
				return false;
			}


		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	
	/**
	 * used to handle queue result  
	 */
	public FactTemplate getResult(NotifyInterface notify) throws RemoteException{
		
		synchronized (results) {
		
			if(results.containsKey(notify.getEngineId())){

				return results.get(notify.getEngineId()).remove(0);
			}
		}

		return null;
	}
	
	
	/**
	 * Queues the fact for the engine and notifies the oldest pending task of that engine, or for
	 * an action its timer jobs' notify.
	 */
	public void addFact(FactTemplate factObject, SourceType engineId){
		
		Logging.debug("RMI", engineId + " " +
				factObject);
		
		try {	
			
			synchronized(results){
				
				if(!results.containsKey(engineId)){
					results.put(engineId, new ArrayList<FactTemplate>());
				}
				
				results.get(engineId).add(factObject);
			}

			
			synchronized (notifyMapSet) {
				
				for(SourceType st : notifyMapSet.keySet()){
					Logging.debug("RMI", "notifyMapSetSize: " + notifyMapSet.get(st).size());
				}
			
				// With no notifier for this engine none is woken, and the fact stays queued.
				NotifyInterface notify = factObject instanceof FactFireAction ? timerNotifies.get(engineId)
						: notifyMapSet.containsKey(engineId) && !notifyMapSet.get(engineId).isEmpty()
						? notifyMapSet.get(engineId).remove(0) : null;
				if (notify != null)
					notify.doneIt();
	
			}

		} catch (RemoteException e) {
			Logging.warn("Error: " + e.getLocalizedMessage());
		}
	
		
	}

}
