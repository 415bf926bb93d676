package edu.melvatix.dasu.drools;

import java.util.LinkedList;
import java.util.logging.Logger;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.util.Util;

/**
 * A sliding window of measurements of one kind, for the rules. Subclasses keep the window at most
 * maxNumEntries long (the configured time span) and derive their statistics from it.
 */
public abstract class FactMeasurement<T> extends FactTemplate {

	private static final long serialVersionUID = 3L;

	protected static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	protected static boolean DEBUG = false;

	public LinkedList<T> entryList = new LinkedList<T>();
	protected int maxNumEntries = DasuConfiguration.getInstance().getTimeSpan();
	protected boolean windowFull = false;
	protected long timeStamp = -1L;

	public abstract void addEntry(T entry);

	public abstract void updateAll(T entry);

	/** Marks the window as updated now. */
	protected void updateTimeStamp() {
		timeStamp = Util.currentGMTTime();
	}
}
