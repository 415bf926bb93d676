package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.ProbeType;

/**
 * The result of one probe, handed to the rule engine that asked for it. It keeps the sub-task it
 * answers, whose source tells which engine gets the result.
 */
public abstract class FactProbeResult extends FactTemplate {

	private static final long serialVersionUID = 3L;

	protected ProbeType probeType;
	private String target;
	private ProbeTask.ProbeSubTask pst;

	public FactProbeResult(ProbeType probeType) {
		this.probeType = probeType;
	}

	public ProbeType getProbeType() {
		return probeType;
	}

	public void setProbeType(ProbeType probeType) {
		this.probeType = probeType;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public ProbeTask.ProbeSubTask getPst() {
		return pst;
	}

	public void setPst(ProbeTask.ProbeSubTask pst) {
		this.pst = pst;
	}
}
