/*
 * Builds the Drools rule base from a local rules directory when the debug flag is set, or from the
 * updater's rule data otherwise, then opens the stateful session that the base class fires in its
 * run loop. initialize calls loadFacts only after loadRules returns true, and loadFacts hands the
 * shared system and local network facts to addFact. The nested agenda listener keeps the shared
 * modified-facts set current during each rule firing, so that updateFact skips facts in use.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Debug;
import edu.melvatix.dasu.host.Host;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.util.logging.Logging;

import java.io.File;

import org.drools.event.rule.ActivationCancelledEvent;
import org.drools.event.rule.ActivationCreatedEvent;
import org.drools.event.rule.AfterActivationFiredEvent;
import org.drools.event.rule.AgendaEventListener;
import org.drools.event.rule.AgendaGroupPoppedEvent;
import org.drools.event.rule.AgendaGroupPushedEvent;
import org.drools.event.rule.BeforeActivationFiredEvent;
import org.drools.runtime.rule.FactHandle;

public class RuleEngine extends RuleBasedEngine {
	
	private final Host mHost = Host.getInstance();
	
	public RuleEngine(SourceType engineId) throws Exception {
		super("DasuRuleEngine", engineId);
	}

	/**
	 * loads the system and local network facts in the engine
	 */
	protected void loadFacts() {
		addFact(DasuManager.systemFact, getEngineId());
		addFact(DasuManager.localNetworkFact, getEngineId());
	}

	/**
	 * Read the rules, from the local rules folder when debugging or from the
	 * updater otherwise
	 */
	public boolean loadRules() throws Exception {
		if (Debug.RE_DEBUG_SKIP_VERIFICATION) {
			// base.drl is added before every other .drl file in the folder.
			kbase = loadRulesFromDir(mHost.getDir() + File.separator + "rules",
					"base.drl");
			Logging.warn("OK if debugging, not for release! Loaded rules from local directory, no verification.");
		} else {
			kbase = loadRules(DasuManager.updater.getRulesData());
			Logging.info("Loaded rules version " + DasuManager.updater.getVersion()
					+ ".");
		}

		// The session must exist before loadFacts or run, since both go through ksession.
		ksession = kbase.newStatefulKnowledgeSession();
		
		ksession.addEventListener(new Listener());
		
		return true;
	}

	public class Listener implements AgendaEventListener{

		@Override
		public void activationCancelled(ActivationCancelledEvent arg0) {
		}

		@Override
		public void activationCreated(ActivationCreatedEvent arg0) {
		}

		@Override
		public void afterActivationFired(AfterActivationFiredEvent event) {
			// Releases the handles once the rule's actions are done, so later addFact calls may
			// update these facts again.
			for(FactHandle fh : event.getActivation().getFactHandles()){
				getModifiedFacts().remove(fh);
			}
		}

		@Override
		public void agendaGroupPopped(AgendaGroupPoppedEvent arg0) {
		}

		@Override
		public void agendaGroupPushed(AgendaGroupPushedEvent arg0) {
		}

		@Override
		public void beforeActivationFired(BeforeActivationFiredEvent event) {
			// Marks every fact matched by the firing rule, so updateFact leaves it untouched while
			// the rule runs.
			for(FactHandle fh : event.getActivation().getFactHandles()){
				getModifiedFacts().add(fh);
			}
		}
		
		
	}
}
