/*
 * Base for fact objects that stamps each instance at construction with an id from System.nanoTime
 * and a creation time from Util.currentGMTTime, and adds that creation time to the JSON built by
 * Jsonizable.
 */
package edu.melvatix.dasu.drools;

import org.json.simple.JSONObject;
import edu.melvatix.dasu.util.Jsonizable;
import edu.melvatix.dasu.util.Util;

import java.io.Serializable;

public abstract class FactTemplate extends Jsonizable implements Serializable {
	private static final long serialVersionUID = 3L;
	/**
	 * nanoTime values are not tied to wall-clock time; setId can replace the id.
	 */
	private long id = System.nanoTime();
	private long creationGMTTime = Util.currentGMTTime();

	public long getId() {
		return id;
	}


	public void setId(long id) {
		this.id = id;
	}


	public long getCreationGMTTime() {
		return creationGMTTime;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
			
		// Includes the class loader as well as the simple name, so the same class loaded by two
		// loaders prints differently.
		sb.append(getClass().getSimpleName() + ": " + getClass().getClassLoader() + ": ");
		sb.append(toJSON());

		return sb.toString();
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = (JSONObject) super.toJSON();
		json.put("creationGMTTime", creationGMTTime);
		return json;
	}

}
