/*
 * A generic fact tagged by a type string, whose payload is a name-to-object map; toJSON flattens
 * that map onto the inherited JSON, next to creationGMTTime.
 */
package edu.melvatix.dasu.drools;

import org.json.simple.JSONObject;

import java.util.HashMap;

public class ReportableFact extends FactTemplate {
	private static final long serialVersionUID = 3L;
	private String factType = null;
	private HashMap<String, Object> contentsMap = new HashMap<String, Object>();
	
	public HashMap<String, Object> getContentsMap() {
		return contentsMap;
	}


	/**
	 * Keeps the given map itself rather than a copy, so later changes by the caller show up in
	 * this fact.
	 */
	public void setContentsMap(HashMap<String, Object> contentsMap) {
		this.contentsMap = contentsMap;
	}


	public String getFactType() {
		return factType;
	}
	
	public void setFactType(String factType) {
		this.factType = factType;
	}


	public ReportableFact(String factType) {
		super();
		this.factType = factType;
	}
	
	public Object getContentsObject(String name) {
		// Returns null both for a missing name and for a name mapped to null.
		if (contentsMap.containsKey(name)) {
			return contentsMap.get(name);
		} else 
			return null;
	}
	@Override
	public JSONObject toJSON() {
		JSONObject json = (JSONObject) super.toJSON();
		// Entries are put after creationGMTTime, so a map key with that name overwrites it in the
		// output.
		for (String k: contentsMap.keySet()) {
			json.put(k, contentsMap.get(k));
		}
		return json;
	}

}
