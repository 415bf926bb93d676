package edu.melvatix.dasu.drools;

import java.io.Serializable;

/**
 * The "halt" global of a rule session: rules set it to end their engine.
 */
public class FactHalt implements Serializable {

	private static final long serialVersionUID = 1L;

	private volatile boolean halt = false;

	public boolean isHalt() {
		return halt;
	}

	public void setHalt(boolean halt) {
		this.halt = halt;
	}
}
