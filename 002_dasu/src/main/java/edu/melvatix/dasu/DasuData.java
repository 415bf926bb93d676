/*
 * Keeps a process-wide key/value store in which each value is held as its JSON text, behind one
 * lazily created instance over static maps. Writes through update or updateFromUi serialize the
 * value, record the key as changed and notify that key's listeners. get parses the stored text
 * back, and getUpdatedValues drains the change set so each change is reported once. getAllValues
 * and dump return full snapshots.
 */
package edu.melvatix.dasu;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

public class DasuData {
	private static DasuData sInstance = null;

	/**
	 * Key to JSON text; its monitor guards every write and snapshot.
	 */
	public static Hashtable<String, String> values = new Hashtable<String, String>();
	public static HashSet<String> updatedValues = new HashSet<String>();
	/**
	 * Listeners are called synchronously from updateDb while the values lock is still held.
	 */
	public HashMap<String, HashSet<DasuDataListener>> listeners = new HashMap<String, HashSet<DasuDataListener>>();
	public static HashSet<String> persistentKeys = new HashSet<String>();
	
	private DasuData() {}
	
	public static synchronized DasuData getInstance() {
		if(sInstance == null) {
			sInstance = new DasuData();
		}
		return sInstance;
	}

	public void updateFromUi(String key, Object val) {		
		synchronized (values) {
			updateDb(key, val);
		}
	}


	public String dump() {
		String s;
		synchronized (values) {
			s = JSONValue.toJSONString(values); 	
		}
		return s;
	}

	public Object get(String key) {
		synchronized(values) {
			if(!values.containsKey(key)) {
				return null;
			} else {
				JSONParser jp = new JSONParser();
				try {
					// Parsing yields JSON library types, so an Integer 5 that was stored comes
					// back as a Long 5; a parse failure returns null, just like an absent key.
					return jp.parse(values.get(key));
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} 
			}
		}
	}

	public void markPersistent(String key) {
		DasuData.persistentKeys.add(key);
	}

	public void unmarkPersistent(String key) {
		if (DasuData.persistentKeys.contains(key)) {
			DasuData.persistentKeys.remove(key);
		}
	}

	public void update(String key, Object val) {
		synchronized(values) {
			updateDb(key, val);
		}
	}


	/**
	 * Callers must already hold the values lock.
	 */
	private void updateDb(String key, Object val) {
		DasuData.values.put(key,  JSONValue.toJSONString(val));
		synchronized(DasuData.updatedValues)  {
			DasuData.updatedValues.add(key); 
		}
		if(listeners.containsKey(key)) {
			for (DasuDataListener ddl : listeners.get(key)) {
				ddl.updated(key, val);
			}
		}
	}


	public interface DasuDataListener {
		void updated(String key, Object val);
	}


	public Hashtable<String, String> getUpdatedValues() {
		// Copying and clearing under one lock means a key written after the clear lands in the
		// next batch.
		HashSet<String> updated = new HashSet<String>(); 
		synchronized(updatedValues) {
			updated.addAll(updatedValues);
			updatedValues.clear();
		}
		Hashtable<String, String> ret = new Hashtable<String, String>();
		synchronized(values) {
			for (String key : values.keySet()) {
				if(updated.contains(key)) {
					ret.put(key, values.get(key));
				}
			}
		}
		// ui.state is always included once stored, changed or not.
		String uiState = values.get("ui.state");
		if (uiState != null) {
			ret.put("ui.state", uiState);
		}
		return ret;
	}

	public Hashtable<String, String> getAllValues() {
		Hashtable<String, String> ret = new Hashtable<String, String>();
		synchronized(values) {
			for(String key : values.keySet()) {
				// The copy holds the JSON strings, so changes to it never reach the store.
				ret.put(key, values.get(key));
			}
		}
		return ret;
	}


	public void registerListener(String key, DasuDataListener ddl) {
		// The set is created on first registration, and adding the same listener twice keeps it
		// only once.
		if(!listeners.containsKey(key)) {
			listeners.put(key, new HashSet<DasuDataListener>());
		}
		listeners.get(key).add(ddl);
	}

}
