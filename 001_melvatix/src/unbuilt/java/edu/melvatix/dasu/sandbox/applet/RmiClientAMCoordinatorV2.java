/*
 * Client-side AMCoordinatorV2Interface for a sandboxed engine, forwarding every call to the
 * coordinator bound as RmiAMCCoordinator in the RMI registry on localhost. Probe tasks are split
 * into one single-probe task per subtask, and timer jobs are wrapped with a notifier. Each is
 * submitted through nextAsyncTask, so its result later comes back through the notifier's doneIt.
 * The remaining methods go through syncMethodCall by name and cast whatever comes back.
 */
package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.cs.aqualab.cattle.jsonsimple.JSONObject;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.measurement.AMCoordinatorV2Interface;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.timer.TimerEntry;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class RmiClientAMCoordinatorV2 implements AMCoordinatorV2Interface {
	private SourceType engineId;
	private RmiAMCoordinatorInterface remoteAMC;
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	
	/**
	 * If the lookup throws, the trace is printed and both fields stay null.
	 */
	public RmiClientAMCoordinatorV2(SourceType engineId) {
		try {
	        // Access to the remote object
			remoteAMC = (RmiAMCoordinatorInterface)Naming.lookup("rmi://localhost/RmiAMCCoordinator");
	        this.engineId = engineId;
        } catch(Exception e){
        	e.printStackTrace();
        }
	}
	
	@Override
	public boolean addProbeTask(ProbeTask task) throws RemoteException {
		LOGGER.info("RMI: addProbeTask(): " + task);
		NotifyRemoteProbeTask notifyProbeTask;
		// Stamps the parent task with this engine before its subtasks are split off.
		task.sourceType = engineId;
		for(ProbeTask.ProbeSubTask pst: task.getSubTasks()) {
			Map<String, Object> params = null;
			// Subtask parameters are copied into a fresh map with string keys made by toString; a
			// null parameter map stays null.
			if(pst.getParams() != null) {
				params = new HashMap<String, Object>();
				for(Object key: pst.getParams().keySet()) {
					params.put(key.toString(), pst.getParams().get(key));
				}
			}
			// Each subtask becomes its own ProbeTask with a one-element probe list from its
			// toProbe, taking the parent's probe and task types but its own id, priority,
			// within-seconds value and source type; a task with three subtasks yields three remote
			// submissions.
			ProbeTask t = new ProbeTask(pst.getTaskId(), pst.getPriority(), pst.getWithinSeconds(), Arrays.asList(new String[] {pst.toProbe}), task.probeType, task.taskType, pst.getSourceType(), params);
			if(task.target != null) { // probes that require target host
				t.target = task.target;
			}
			// One notifier per subtask, each queued on the coordinator for one later result.
			notifyProbeTask = new NotifyRemoteProbeTask(t, remoteAMC, engineId);
			// Reports false as soon as the coordinator refuses a subtask.
			if(!remoteAMC.nextAsyncTask(notifyProbeTask)) {
				// Subtasks submitted before the refusal stay submitted.
				return false;
			}
		}
		return true;
	}
	
	@Override
	public ArrayList<ArrayList<String>> getMyDnsServers() throws RemoteException {
		LOGGER.info("RMI: getMyDnsServers()");
		// The reply is cast unchecked; an unsupported name or failed call comes back as null.
		return (ArrayList<ArrayList<String>>)remoteAMC.syncMethodCall("getMyDnsServers", null);
	}

	@Override
	public String getMyPublicIp() throws RemoteException {
		LOGGER.info("RMI: getMyPublicIp()");
		return (String)remoteAMC.syncMethodCall("getMyPublicIp", null);
	}

	@Override
	public float getPluginVersion() throws Exception {
		LOGGER.info("RMI: getPluginVersion()");
		// Unboxing throws NullPointerException if the forwarded call yields null.
		return (Float)remoteAMC.syncMethodCall("getPluginVersion", null);
	}

	@Override
	public void commitFeedback(String type, String name, String email,
			String message, String dump) throws Exception {
		LOGGER.info("RMI: commitFeedback()");
		// Arguments go positionally, in the coordinator method's parameter order.
		remoteAMC.syncMethodCall("commitFeedback", new Object[] {type, name, email, message, dump});
	}

	@Override
	public void commitReportableFact(String type, Map<String, Object> values)
			throws Exception {
		LOGGER.info("RMI: commitReportableFact(): " + type);
		remoteAMC.syncMethodCall("commitReportableFact", new Object[] {type, values});
	}

	@Override
	public JSONObject getJSONObjectFromServer(Integer taskId, String resource)
			throws Exception {
		LOGGER.info("RMI: getJSONObjectFromServer(): " + taskId + " " + resource);
		return (JSONObject)remoteAMC.syncMethodCall("getJSONObjectFromServer", new Object[] {taskId, resource});
	}

	@Override
	public Map<String, Object> getEnvInfo() throws Exception {
		LOGGER.info("RMI: getEnvInfo()");
		return (Map<String, Object>)remoteAMC.syncMethodCall("getEnvInfo", null);
	}

	@Override
	public boolean addTimerJob(String id, TimerEntry timerEntry, FactFireAction fireAction) throws Exception {
        // The fire action is stamped with this engine before it is packed into the notifier's
        // parameters.
        fireAction.setSourceType(engineId);
		LOGGER.info("RMI: addTimerJob(): " + timerEntry + " " + fireAction);
        // The {id, timerEntry, fireAction} order matches the indices the coordinator reads in
        // nextAsyncTask.
        NotifyRemoteTimerTask notifyTimerTask = new NotifyRemoteTimerTask(new Object[]{id, timerEntry, fireAction}, remoteAMC, engineId);
        boolean retB = remoteAMC.nextAsyncTask(notifyTimerTask);
		return retB;
	}
	
}
