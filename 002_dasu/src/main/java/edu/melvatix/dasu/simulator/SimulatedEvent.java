/*
 * Holds one simulated event: its type, a class, string field values and a timestamp, with
 * compareTo giving time order so events can be sorted.
 */
package edu.melvatix.dasu.simulator;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

public class SimulatedEvent implements Comparable<SimulatedEvent> {

	public Long timeStamp;
	public String type;
	public Class<?> className;
	public HashMap<String, String> fields;
	
	public SimulatedEvent(final String type, final Class<?> c) {
		timeStamp = (long) -1;
		fields = new HashMap<String, String>();
		this.type = type;
		this.className = c;
	}
	
	/**
	 * Orders ascending by timeStamp, so 1000 comes before 2000; the constructor sets -1, so events
	 * not yet stamped sort first and tie with each other.
	 */
	public int compareTo(SimulatedEvent obj) {
		return this.timeStamp.compareTo(obj.timeStamp);
	}
	
	public String toString() {
		String ret = "Event: < " + new Date(timeStamp) + " => ";
		try {
			for (Field f : this.getClass().getFields()) {
				if (f.get(this) != null) {
					ret = ret.concat(f.getName() + ": " + f.get(this).toString() + " ");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ret = ret.concat(">\n");
		return ret;
	}
}
