package edu.melvatix.dasu.sandbox;

import edu.melvatix.dasu.drools.RuleBasedEngine;
import edu.melvatix.dasu.measurement.AMCoordinatorV2Interface;

/**
 * An experiment's engine as the sandboxed JVM runs it: a Runnable (loaded by name through the
 * sandbox's class loader) that runs the engine until it ends.
 */
public abstract class SandboxedActiveEngineClass implements Runnable {

	public abstract boolean isAlive();

	public abstract RuleBasedEngine getAMEngine();

	public abstract AMCoordinatorV2Interface getCoordinator();
}
