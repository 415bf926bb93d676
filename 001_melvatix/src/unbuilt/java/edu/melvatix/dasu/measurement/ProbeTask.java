/*
 * One probe job: an id, a priority, a start and end time, the IPs to probe, the probe kind,
 * optional parameters, task and source types and a target. Identity rests on taskId alone, through
 * equals and hashCode. Each constructor copies the IP list, while params is stored as given.
 */
package edu.melvatix.dasu.measurement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProbeTask {
	public Integer 				taskId;
	public Integer 				priority = 0;
	/**
	 * Both -1 unless a longer constructor sets them; toString then shows them as Date(-1).
	 */
	public Long 				startTime = (long) -1;
	public Long 				endTime = (long) -1;
	public List<String> 		ipsToProbe = null;
	
	// the type of probe that will be sent out
	public ProbeType 			probeType = null; //Ping / Trace / etc
	
	// extra parameters to be bundled for running the probe; can be null
	public Map<String, Object>  params	= null;
		
	public TaskType 			taskType = TaskType.BULK; //How quickly should we expect the results?
	public SourceType 			sourceType = SourceType.AME;	//Who instigated this task?		
	public String 				target = null;
	/**
	 * The IP list is copied, so a null list throws NullPointerException here.
	 */
	public ProbeTask(Integer taskId, List<String> ipsToProbe, ProbeType probeType) {
		super();
		this.taskId = taskId;
		this.ipsToProbe = new ArrayList<String>(ipsToProbe);
		this.probeType = probeType;
	}
	
	public ProbeTask(Integer taskId, Integer priority, Long startTime,
			Long endTime, List<String> ipsToProbe, ProbeType runProbe) {
		super();
		this.taskId = taskId;
		this.priority = priority;
		this.startTime = startTime;
		this.endTime = endTime;
		this.ipsToProbe = new ArrayList<String>(ipsToProbe);
		probeType = runProbe;
	}
	
	public ProbeTask(Integer taskId, Integer priority, Long startTime,
			Long endTime, List<String> ipsToProbe, ProbeType runProbe, TaskType taskType, SourceType sourceType) {
		super();
		this.taskId = taskId;
		this.priority = priority;
		this.startTime = startTime;
		this.endTime = endTime;
		this.ipsToProbe = new ArrayList<String>(ipsToProbe);
		probeType = runProbe;
		this.taskType = taskType;
		this.sourceType = sourceType;
	}
	
	public ProbeTask(Integer taskId, Integer priority, Long startTime,
			Long endTime, List<String> ipsToProbe, ProbeType runProbe, TaskType taskType, SourceType sourceType, Map<String, Object> params) {
		super();
		this.taskId = taskId;
		this.priority = priority;
		this.startTime = startTime;
		this.endTime = endTime;
		this.ipsToProbe = new ArrayList<String>(ipsToProbe);
		probeType = runProbe;
		this.taskType = taskType;
		this.sourceType = sourceType;
		// Stored by reference, unlike the IP list.
		this.params = params;
	}
	 
	public String toString() {
		// Unboxes startTime and endTime, so a null value for either throws NullPointerException.
		return new String("taskId: " + taskId + "\npriority: " + priority + "\nstartTime: " + new Date(startTime) + "\nendTime: " + new Date(endTime) + 
				"\nipsToProbe: " + ipsToProbe + "\nProbeType: " + probeType + "\nTaskType: " + taskType + "\nSourceType: " + sourceType +"\nTarget: " + target);
	}
	
	/**
	 * Counts target IPs; 0 only when the public field has been set to null.
	 */
	public Integer size() {
		if (ipsToProbe != null) {
			return ipsToProbe.size();
		} else {
			return 0;
		}
	}
	
	/**
	 * Two tasks with the same taskId are equal whatever their other fields; a null taskId on this
	 * side throws NullPointerException.
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ProbeTask))
			return false;
		return taskId.equals(((ProbeTask)obj).taskId);
	}
	
	/**
	 * Unboxes taskId, which matches equals; a null id throws NullPointerException.
	 */
	public int hashCode() {
		return this.taskId;
	}

	public void setTarget(String target) {
		this.target = target;
	}
	
	public String getTarget() {
		return this.target;
	}
}
