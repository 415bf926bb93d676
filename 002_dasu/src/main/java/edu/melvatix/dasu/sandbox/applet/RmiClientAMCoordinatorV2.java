/*
 * Stands in for the measurement coordinator inside a sandboxed engine process, forwarding each
 * call over RMI to the coordinator bound in the local registry. Probe tasks and timer jobs go out
 * as exported notify objects through nextAsyncTask, so their results come back later by callback.
 * The other methods call syncMethodCall by method name and cast the Object it returns. The lookup
 * is tried once in the constructor and retried lazily through remote() until it succeeds.
 */
package edu.melvatix.dasu.sandbox.applet;

import org.json.simple.JSONObject;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.measurement.AMCoordinatorV2Interface;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.util.logging.Logging;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RmiClientAMCoordinatorV2 implements AMCoordinatorV2Interface{

	/**
	 * Stamped onto each task, fire action and notify so the coordinator can route results back to
	 * this engine.
	 */
	private SourceType engineId;

	/**
	 * the remote AMCoordinatorImpl server interface
	 */
	private RmiAMCoordinatorInterface remoteAMC = null;


	public RmiClientAMCoordinatorV2(SourceType engineId)
	{
		this.engineId = engineId;
		// A failed lookup here only prints the trace and leaves remoteAMC null, for remote() to
		// retry.
		try {
			this.remoteAMC = (RmiAMCoordinatorInterface) Naming.lookup("rmi://localhost/RmiAMCCoordinator");

		}catch (Exception e) {
			e.printStackTrace();
		}

		return;

	}

	/**
	 * Returns the cached stub, looking it up again while it is still null; a lookup failure
	 * reaches the caller as a RemoteException.
	 */
	private RmiAMCoordinatorInterface remote() throws RemoteException {
		if (remoteAMC == null) {
			try {
				remoteAMC = (RmiAMCoordinatorInterface) Naming.lookup("rmi://localhost/RmiAMCCoordinator");
			} catch (Exception e) {
				throw new RemoteException("RMI coordinator lookup failed", e);
			}
		}
		return remoteAMC;
	}

	/**
	 * Splits the task into one probe task per sub task and queues each at the remote coordinator.
	 */
	@Override
	public boolean addProbeTask(ProbeTask task) throws RemoteException {

		Logging.debug("RMI", task.toJSON().toJSONString());

		task.sourceType = this.engineId;

		for (final ProbeTask.ProbeSubTask pst : task.getSubTasks()) {
			 Map<String, Object> params = null;

			 // Keys are copied as strings into a fresh map; null params stay null.
			 if (pst.getParams() != null) {
					params = new HashMap<String, Object>();
					for (Object key : pst.getParams().keySet()) {
						params.put(key.toString(), pst.getParams().get(key));
					}
				}

            final ProbeTask t = new ProbeTask(pst.getTaskId(), pst.getPriority(),
                    pst.getWithinSeconds(), Arrays.asList(pst.toProbe),
                    task.probeType, task.taskType, pst.getSourceType(), params);

            if(task.target != null){
            		t.target = task.target;
            }

            // Each sub task gets its own notify object, so each one yields its own callback.
            NotifyRemoteProbeTask notifyProbeTask = new NotifyRemoteProbeTask(t, remote(), engineId);
            // Stops at the first sub task the coordinator rejects, and earlier ones stay queued:
            // with three sub tasks and a rejection on the second, the first is already queued and
            // false is returned.
            if(!remote().nextAsyncTask(notifyProbeTask)) {
            	return false;
            }
		}

		return true;
	}

	public ArrayList<ArrayList<String>> getMyDnsServers() throws RemoteException {
		Logging.warn("RMI: getMyDnsServers()");
		return (ArrayList<ArrayList<String>>) remote().syncMethodCall("getMyDnsServers", null);
	}

	public String getMyPublicIp() throws RemoteException {
		Logging.warn("RMI: getMyPublicIp()");
		return (String)remote().syncMethodCall("getMyPublicIp", null);
	}

	public float getPluginVersion() throws Exception {
		Logging.warn("RMI: getPluginVersion()");
		// Unboxing means a null result from the coordinator ends in a NullPointerException here.
		return (Float) remote().syncMethodCall("getPluginVersion", null);
	}

	public void commitFeedback(String type, String name, String email,
			String message, String dump) throws Exception {
		Logging.warn("RMI: commitFeedback()");
		remote().syncMethodCall("commitFeedback", 
				new Object[]{type, name, email, message, dump});
		return ;

	}

	public void commitReportableFact(String type, Map<String, Object> values)
			throws Exception {
		Logging.warn("RMI: commitReportableFact(): " + type);
		remote().syncMethodCall("commitReportableFact", 
				new Object[]{type, values});

		return ;
	}

	public JSONObject getJSONObjectFromServer(Integer taskId, String resource)
			throws Exception {
		Logging.warn("RMI: getJSONObjectFromServer(): " + taskId + " " + resource);
		return (JSONObject)remote().syncMethodCall("getJSONObjectFromServer", 
				new Object[]{taskId, resource} );
	}

	public Map<String, Object> getEnvInfo() throws Exception {
		Logging.warn("RMI: getEnvInfo()");
		return (Map<String, Object>) remote().syncMethodCall("getEnvInfo", null);
	}

	public boolean addTimerJob(String id, FactFireAction fireAction, long period)
			throws Exception {
		// Tags the fire action with this engine before it is sent; the coordinator keeps only the
		// latest timer notify for each engine.
		fireAction.setSourceType(engineId);   
		Logging.warn("RMI: addTimerJob(): " + id + " " + fireAction);
		NotifyRemoteTimerTask notifyTimerTask = new NotifyRemoteTimerTask(id, fireAction, 
				period, remote(), this.engineId);
		return remote().nextAsyncTask(notifyTimerTask);
	}
	
}
