/*
 * Server side of the RMI coordinator bridge, forwarding sandboxed engines' requests to
 * AMCoordinatorV2. Async requests arrive with a notifier that is queued per engine in notifyMapSet
 * before the probe task or timer job is registered. Each fact later passed to addFact is queued
 * per engine in results, and the oldest notifier for that engine is called back, which in turn
 * fetches the oldest result through getResult. Both maps are guarded by synchronizing on the map
 * itself. Synchronous calls are matched by name against the coordinator interface and invoked
 * reflectively.
 */
package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.drools.RuleBasedEngineInterface;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.AMCoordinatorV2Interface;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.timer.TimerEntry;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class RmiAMCoordinatorImpl extends UnicastRemoteObject implements RmiAMCoordinatorInterface, RuleBasedEngineInterface {
	private static final long serialVersionUID = 1L;
	private static Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	/**
	 * Per-engine FIFO of notifiers waiting for a result; addFact removes from the front.
	 */
	private HashMap<SourceType, ArrayList<NotifyInterface>> notifyMapSet = null;
	/**
	 * Per-engine FIFO of facts not yet fetched; getResult removes from the front.
	 */
	private HashMap<SourceType, ArrayList<FactTemplate>> results = null;
	
	public RmiAMCoordinatorImpl() throws RemoteException {
		notifyMapSet = new HashMap<SourceType, ArrayList<NotifyInterface>>();
		results = new HashMap<SourceType, ArrayList<FactTemplate>>();
	}
	
	@Override
	public Object syncMethodCall(String methodName, Object[] args) throws RemoteException {
		LOGGER.info("RMI: syncMethodCall(): " + methodName);
		// Only names declared on AMCoordinatorV2Interface pass; any other name returns null
		// without invoking anything.
		if(!isCoordinatorInterfaceMethod(methodName)) {
			LOGGER.warning("RMI: syncMethodCall(): unsupported method " + methodName);
			return null;
		}
		// Each same-named method is tried in turn on the singleton; if one throws (for example on
		// a wrong argument count), the failure is logged and the next one is tried, ending in
		// null. A null args array suits zero-parameter methods.
		for(Method method: AMCoordinatorV2.class.getDeclaredMethods()){
			if(method.getName().equals(methodName)) {
				try {
					Object object = method.invoke(AMCoordinatorV2.getInstance(), args);
					return object;
				} catch (Exception e) {
                    LOGGER.warning("RMI: " + e.getMessage());
				}
			}
		}
		return null;
	}
	
	private static boolean isCoordinatorInterfaceMethod(String methodName) {
		if(methodName == null) {
			return false;
		}
		for(Method m: AMCoordinatorV2Interface.class.getMethods()) {
			if(m.getName().equals(methodName)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean nextAsyncTask(NotifyInterface notify) throws RemoteException {
		LOGGER.info("RMI: nextAsyncTask(): " + notify.getEngineId() + " " + notify.getClass() + " " + notify.getParameter());
		try {
			// The notifier is queued before the task is submitted, so a result added during
			// submission already finds it.
			synchronized(notifyMapSet) {
				if(!notifyMapSet.containsKey(notify.getEngineId())) {
					notifyMapSet.put(notify.getEngineId(), new ArrayList<NotifyInterface>());
				}
				notifyMapSet.get(notify.getEngineId()).add(notify);
			}
			// Routing depends on the notifier's class-name string; each getter on notify here is
			// itself a remote call.
			if(notify.getNotifyClassName().contains("NotifyRemoteProbeTask")) {
				return AMCoordinatorV2.addProbeTask((ProbeTask)notify.getParameter());
			} else if(notify.getNotifyClassName().contains("NotifyRemoteTimerTask")) {
				// Timer parameters are positional: index 0 is the job id, 1 the TimerEntry, 2 the
				// FactFireAction; a shorter or mistyped array throws and is reported as false.
				Object [] params = (Object[])notify.getParameter();
				String id = (String)params[0];
				TimerEntry timerEntry = (TimerEntry)params[1];
				FactFireAction fireAction = (FactFireAction)params[2];
				AMCoordinatorV2.addTimerJob(id, timerEntry, fireAction);
				return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		// Reached when the class name matches neither kind.
		LOGGER.info("RMI: nextAsyncTask(): false \n\n\n\n\n\n");
		return false;
	}
	
	@Override
	public FactTemplate getResult(NotifyInterface notify) throws RemoteException {
		LOGGER.info("RMI: getResult(): " + notify.getEngineId());
		synchronized(results) {
			if(results.containsKey(notify.getEngineId())) {
				return (FactTemplate)results.get(notify.getEngineId()).remove(0);
			} else {
				return null;
			}
		}
	}
	
	@Override
    public void addFact(FactTemplate factObject, SourceType engineId) {
		LOGGER.info("RMI: addFact(): " + engineId + " " + factObject);
		NotifyInterface notify = null;
		try {
			synchronized(results) {
				if(!results.containsKey(engineId)) {
					results.put(engineId, new ArrayList<FactTemplate>());
				}
				results.get(engineId).add(factObject);
			}
			synchronized(notifyMapSet) {
				for(SourceType st: notifyMapSet.keySet()) {
					LOGGER.info("RMI: addFact(): notifyMapSetSize: " + notifyMapSet.get(st).size());
				}
				// With no list or an empty list for this engine, no notifier is woken and the fact
				// stays queued; only RemoteException is caught here.
				ArrayList<NotifyInterface> notifyList = notifyMapSet.get(engineId);
				if(notifyList != null && !notifyList.isEmpty()) {
					notify = notifyList.remove(0);
					// The callback runs while notifyMapSet is held, so concurrent nextAsyncTask
					// calls wait until doneIt returns.
					notify.doneIt();
				}
			}
		} catch (RemoteException e) {
			LOGGER.info("AME: ERROR: " + e.getLocalizedMessage());
		}
	}
}
