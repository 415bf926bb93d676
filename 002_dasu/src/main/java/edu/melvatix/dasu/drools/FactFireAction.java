package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.types.SourceType;

/**
 * An action for the rules to carry out, named with its arguments: fired from the dashboard, a
 * cron job or a timer. It goes to the engine of its source, the local rule engine unless set.
 */
public class FactFireAction extends FactTemplate {

	private static final long serialVersionUID = 3L;

	private final String action;
	private final String arguments;
	private SourceType sourceType = SourceType.RE;

	public FactFireAction(String action, String arguments) {
		this.action = action;
		this.arguments = arguments;
	}

	public String getAction() {
		return action;
	}

	public String getArguments() {
		return arguments;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}
}
