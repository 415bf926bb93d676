package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.types.SourceType;

/**
 * Something that takes facts for the rule engine of a source: the local engine, or the bridge to
 * the experiments' engines.
 */
public interface RuleBasedEngineInterface {

	public void addFact(FactTemplate fact, SourceType engineId);
}
