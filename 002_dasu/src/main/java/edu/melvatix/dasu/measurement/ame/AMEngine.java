/*
 * Holds one running experiment (rules file, signature file, task id and source type) together with
 * its distributed coordinator. The constructor rejects a null coordinator and starts it.
 * schedulable() and stop() delegate to that coordinator.
 */
package edu.melvatix.dasu.measurement.ame;

import edu.melvatix.dasu.coordination.DistributedCoordinator;
import edu.melvatix.dasu.measurement.scheduler.SchedulerInterface;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.util.logging.Logging;

import java.util.Date;

public class AMEngine implements SchedulerInterface<ProbeTask.ProbeSubTask> {

	
	DistributedCoordinator coordinator;
    String filename;
    String signature;
    Integer taskId;
    SourceType engineId;

    /**
     * The coordinator is started here, so creating an engine begins coordination at once.
     */
    public AMEngine(String filename, String signature, Integer taskId, SourceType engineId, DistributedCoordinator coordinator) throws Exception {
	
	if (coordinator == null){
		throw new Exception();
	}
	
    this.filename = filename;
	this.signature = signature;
        this.taskId = taskId;
        this.engineId = engineId;
        this.coordinator = coordinator;

	this.coordinator = coordinator;
	this.coordinator.start();
	
	Logging.debug("AME", engineId + " " + taskId + " " + coordinator);       
    }


    public void stop() {
        Logging.debug("AME", new StringBuilder("STOP: stopping ").append(engineId).append(" ").append(taskId).append(" DistributedCoordinator").toString());
        coordinator.stopCoordinator();
    }

	@Override
	public boolean schedulable(ProbeTask.ProbeSubTask pst) {
		// The log line and the return statement each call the coordinator, so it is consulted
		// twice per check.
		Logging.debug("SCHEDULER", pst.getType() + " " +  this.coordinator.schedulable(pst));
		return coordinator.schedulable(pst);
	}
    
    public String toString(){
    	return new StringBuilder("AMEngine: ").
    			append(engineId).append("\n").
    			append(filename).append("\n").
    			append(signature).append("\n ").
    			append(taskId).append("\n").
    			append(coordinator).toString();
    			
    }
    
    /**
     * Prints the current time in milliseconds together with its Date form, the same instant plus
     * 10 ms, and a second clock reading.
     */
    public static void main(String[] args){
    	long time = System.currentTimeMillis();
    	long time2= System.currentTimeMillis();
    	System.out.println(new StringBuilder(String.valueOf(time)).append(" ").append(new Date(time)).toString());
    	System.out.println(new StringBuilder(String.valueOf(time+10)).append(" ").append(new Date(time+10)).toString());
    	System.out.println(new StringBuilder(String.valueOf(time2)).append(" ").append(new Date(time2)).toString());
    	
    }

}
