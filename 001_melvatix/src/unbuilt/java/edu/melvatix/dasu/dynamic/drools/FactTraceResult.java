/*
 * Holds one traceroute result as a fact: source, destination, hop entries, timestamp, destination
 * type, triggering task ID and target. The setters for source, dest, entries, timestamp and
 * destType each save the old value, assign the new one and then fire a property change through the
 * inherited pcs, passing the old and new values. setTarget and the public taskId field change
 * state without firing anything. The constructor stamps the current GMT time, and toJSON extends
 * the inherited JSON by rewriting "entries" as an array of each entry's own JSON.
 */
package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.cs.aqualab.cattle.jsonsimple.JSONArray;
import edu.melvatix.cs.aqualab.cattle.jsonsimple.JSONObject;
import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.TraceEntry;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Util;

import java.util.ArrayList;

public class FactTraceResult extends FactProbeResult {

  private static final long serialVersionUID = 1L;
  public String source;
  public String dest;
  /**
   * Null until setEntries runs; toJSON loops over it, so it must be set before serialization.
   */
  public ArrayList<TraceEntry> entries;
  public long timestamp;
  /**
   * Starts at Java's default 0 until setDestType runs.
   */
  public int destType;

  /**
   * Id of the task that triggered this traceroute
   */
  public int taskId = -1;

  /**
   * Original target of the traceroute
   */
  public String target;

  public FactTraceResult() {
    super(ProbeType.valueOf("TRACEROUTE"));
    // Records the time of construction, not of the trace; setTimestamp replaces it and fires a
    // change.
    timestamp = Util.currentGMTTime();

  }

  /**
   * @return the source
   */
  public String getSource() {
    return source;
  }

  /**
   * @return the dest
   */
  public String getDest() {
    return dest;
  }

  /**
   * @return the entries
   */
  public ArrayList<TraceEntry> getEntries() {
    return entries;
  }

  /**
   * @return the timestamp
   */
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * @return the destType
   */
  public int getDestType() {
    return destType;
  }

  /**
   * @param source
   *          the source to set
   */
  public void setSource(String source) {
    // The old value must be read before the assignment so the event can carry both the previous
    // and the new source.
    String temp = this.source;
    this.source = source;
    pcs.firePropertyChange("source", temp, source);

  }

  /**
   * @param dest
   *          the dest to set
   */
  public void setDest(String dest) {
    String temp = this.dest;
    this.dest = dest;
    pcs.firePropertyChange("dest", temp, dest);

  }

  public void setEntries(ArrayList<TraceEntry> entries) {
    // Only the list reference is swapped and reported; later changes to the list's contents fire
    // no event.
    ArrayList<TraceEntry> temp = this.entries;
    this.entries = entries;
    pcs.firePropertyChange("entries", temp, entries);
  }

  /**
   * @param timestamp
   *          the timestamp to set
   */
  public void setTimestamp(long timestamp) {
    // The old value is boxed so both arguments to firePropertyChange are passed as Long objects.
    Long temp = this.timestamp;
    this.timestamp = timestamp;
    pcs.firePropertyChange("timestamp", new Long(temp.longValue()), new Long(
        timestamp));
  }

  /**
   * @param destType
   *          the destType to set
   */
  public void setDestType(int destType) {
    Integer temp = this.destType;
    this.destType = destType;
    pcs.firePropertyChange("destType", new Integer(temp.intValue()),
        new Integer(destType));
  }

  /**
   * Unlike the setters above, this fires no property change.
   */
  @Override
  public void setTarget(String target) {
    this.target = target;
  }

  @Override
  public String getTarget() {
    return this.target;
  }

  @SuppressWarnings("unchecked")
  @Override
  public JSONObject toJSON() {
    JSONObject json = super.toJSON();
    // Drops the value the inherited toJSON stored under "entries" so it can be replaced with the
    // per-entry form below.
    json.remove("entries");
    JSONArray arr = new JSONArray();
    // Each TraceEntry serializes itself, so the array keeps the hop order of the list; an empty
    // list gives an empty array.
    for (TraceEntry te : entries) {
      arr.add(te.toJSON());
    }
    json.put("entries", arr);
    return json;
  }
}
