package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.Debug;
import edu.melvatix.dasu.measurement.AMCoordinatorV2Interface;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.security.DigitalSignatureManager;
import edu.melvatix.dasu.util.logging.Logging;

/**
 * The rule engine of one experiment, run in the sandboxed JVM. Its rules come from a file that
 * must verify against its signature; they reach the measurement coordinator through the global
 * "coordinator" and end the engine by setting the global "halt".
 */
public class ActiveMeasurementEngine extends RuleBasedEngine {

	private final AMCoordinatorV2Interface coordinator;
	private final SourceType engineId;
	private String rulesLoadFailedReason = "";

	public ActiveMeasurementEngine(String filename, String sigFilename, Integer taskId,
			AMCoordinatorV2Interface coordinator, String engineId) throws Exception {
		super("DasuActiveMeasurementEngine_" + engineId, filename, sigFilename, taskId);
		this.coordinator = coordinator;
		this.engineId = SourceType.valueOf(engineId);
	}

	@Override
	public SourceType getEngineId() {
		return engineId;
	}

	/** Why the rules were refused, or "" when they were not. */
	public String getRulesLoadFailedReason() {
		return rulesLoadFailedReason;
	}

	@Override
	protected boolean loadRules() throws Exception {
		if (!Debug.AME_DEBUG_SKIP_VERIFICATION && !DigitalSignatureManager.verify(filename, sigFilename)) {
			rulesLoadFailedReason = "The signature of " + filename + " does not verify";
			return false;
		}
		try {
			kbase = loadRules(filename);
		} catch (RuntimeException e) {
			rulesLoadFailedReason = "The rules of " + filename + " do not build: " + e.getMessage();
			return false;
		}
		ksession = kbase.newStatefulKnowledgeSession();
		setGlobal("coordinator", coordinator);
		setGlobal("halt", new FactHalt());
		return true;
	}

	/** Sets a global that the rules declare; one they do not declare is left out. */
	private void setGlobal(String name, Object value) {
		try {
			ksession.setGlobal(name, value);
		} catch (RuntimeException e) {
			Logging.debug("AME", "rules declare no global %s", name);
		}
	}
}
