/*
 * Holds one traceroute result: source, destination, the ordered hop entries, a creation timestamp,
 * a destination type, a task id and a target. The no-argument constructor tags it
 * ProbeType.TRACEROUTE, and toJSON builds on the superclass's JSON by swapping in an array made
 * from each entry's own JSON.
 */
package edu.melvatix.dasu.dynamic.drools;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.TraceEntry;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Util;

import java.util.ArrayList;

public class FactTraceResult extends FactProbeResult {
	
	public FactTraceResult() {
		super(ProbeType.TRACEROUTE);
	}

	private static final long serialVersionUID = 1L;
	
	public String source;
	public String dest;
	public ArrayList<TraceEntry> entries;
	/**
	 * The field initializer stamps creation time with Util.currentGMTTime(); taskId starts at -1
	 * and destType at 0.
	 */
	public long timestamp = Util.currentGMTTime();

	public int destType;
	public int taskId = -1;
	public String target;
	
	public String getSource() {
		return source;
	}

	public String getDest() {
		return dest;
	}

	public ArrayList<TraceEntry> getEntries() {
		return entries;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getDestType() {
		return this.destType;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public void setEntries(ArrayList<TraceEntry> entries) {
		this.entries = entries;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setDestType(int destType) {
		this.destType = destType;
	}

	/**
	 * Overrides the superclass accessor so the target is kept in this class's own field.
	 */
	@Override
	public void setTarget(String target) {
		this.target = target;
	}
	
	@Override
	public String getTarget() {
		return target;
	}
	
	@Override
	public JSONObject toJSON() {
		// entries must be set before this runs, since a null list makes the for-each throw
		// NullPointerException. Whatever the superclass stored under "entries" is dropped and
		// replaced by an array of each TraceEntry's toJSON, in list order.
		JSONObject json = super.toJSON();
		json.remove("entries");
		JSONArray arr = new JSONArray();
		for(TraceEntry te: entries)
			arr.add(te.toJSON());
		json.put("entries", arr);
		
		return json;
	}

}
