package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.tasks.TestTask;
import edu.melvatix.dasu.measurement.types.TestType;

/**
 * The result of one test, handed to the rule engine that asked for it.
 */
public abstract class FactTestResult extends FactTemplate {

	private static final long serialVersionUID = 3L;

	protected TestType testType;
	protected boolean success = false;
	private TestTask.TestSubTask tst;

	public FactTestResult(TestType testType) {
		this.testType = testType;
	}

	public TestTask.TestSubTask getTst() {
		return tst;
	}

	public void setTst(TestTask.TestSubTask tst) {
		this.tst = tst;
	}
}
