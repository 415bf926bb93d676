/*
 * Bundles client state kept between runs into one Serializable object: cron schedule, test history
 * and tallies, signal history, message timestamps, database maps and queue, stored byte blobs and
 * similar. saveObject writes any Serializable to a file with Java serialization, and loadObject
 * reads it back. loadObject returns null when the file is missing or unreadable, so callers need a
 * fresh instance as fallback. Getters hand out the live collections, so callers change the shared
 * state directly.
 */
package edu.melvatix.dasu;

import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.measurement.types.TestType;
import edu.melvatix.dasu.signal.holders.HistoricSignalHolder;
import edu.melvatix.dasu.timer.CronjobEntry;
import edu.melvatix.dasu.util.HashMapCache;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Contains data that persists across Dasu runs, allowing for storage
 * of complex data types.
 * 
 * The PersistentData object is serialized to disk in a single file
 * when saved.
 * 
 * Includes caches for cronjobs and measurements
 */
public class PersistentData implements Serializable {

	/**
	 * Java serialization rejects a saved file whose serialVersionUID differs; loadObject then logs
	 * the InvalidClassException as an IOException and returns null instead of reading mismatched
	 * state.
	 */
	private static final long serialVersionUID = 3L; // increment when changes are made to member objects
	
	/**
	 * Read from DasuConfiguration before the constructor body uses it to size taskLogHistory; on
	 * deserialization the saved value is restored instead of the current configuration.
	 */
	private int maxLogEntries = DasuConfiguration.getInstance().getMaxLogEntries();
	private Hashtable<String, CronjobEntry> cronjobSchedule; // cronjob entries by name
	private HashMapCache<Integer, Long> taskLogHistory; // bounded by maxLogEntries
	/**
	 * Insertion order is kept, so iteration runs from the first-inserted (test type, target) pair
	 * to the latest.
	 */
	private LinkedHashMap<Pair<TestType, String>, Long> shortTermTestHistory; // stores test types and targets
	private Hashtable<TestType, Integer> shortTermTestTally; // Test Types tied to the number of times run in the short term
	private Hashtable<TestType, Integer> hourlyTestTally; // Test Types tied to the number of times run in the last hour 
	private Hashtable<String, HistoricSignalHolder> historicSamplesV2; // the historic samples:  rssis, speeds, etc
	public Map<String,String> UIValues; //temp storage for UI values
	/**
	 * Starts as a pair of two nulls, so readers must handle a missing ISP name and timestamp until
	 * setIspInfo is called.
	 */
	private Pair<String, Long> ispInfo; // the last ispName and timestamp
	private LinkedHashMap<String, Long> messageLog; //the last timestamp of every message
	//all static information needed for routers
	private HashMap<String, String> routerStaticUpnpInfo;	
	private Map<Long, Map<String, Map<String, Integer>>> dbIdMaps;
	private TreeMap<Long, List<Object>> dbQueue;
	/**
	 * Holds byte arrays as given; decoding them is up to whoever stored them.
	 */
	private Hashtable<String, byte[]> baos; //holds serialized objects 
	private HashSet<FactTemplate> reportableFacts;
	
	
	/**
	 * Every field but routerStaticUpnpInfo gets an empty collection; UIValues is a Hashtable, so
	 * putting a null key or value into it throws NullPointerException.
	 */
	public PersistentData(){
		cronjobSchedule = new Hashtable<String, CronjobEntry>();
		taskLogHistory = new HashMapCache<Integer, Long>(maxLogEntries);
		shortTermTestHistory = new LinkedHashMap<Pair<TestType, String>, Long>();
		shortTermTestTally = new Hashtable<TestType, Integer>();
		hourlyTestTally = new Hashtable<TestType, Integer>();
		historicSamplesV2 = new Hashtable<String, HistoricSignalHolder>();
		UIValues = new Hashtable<String, String>();
		ispInfo = new Pair<String, Long>(null, null);
		// The getter returns null until a map is set.
		routerStaticUpnpInfo = null;
		messageLog = new LinkedHashMap<String, Long>();
		dbIdMaps = new TreeMap<Long, Map<String, Map<String, Integer>>>();
		dbQueue = new TreeMap<Long, List<Object>>();
		baos = new Hashtable<String, byte[]>();
		reportableFacts = new HashSet<FactTemplate>();
	}
	
	
	/**
	 * The synchronized getters only guard reading the field; the returned collection is the live
	 * instance. The Hashtable fields lock internally, but the LinkedHashMap, TreeMap and HashSet
	 * ones do not.
	 */
	public synchronized Map<String, CronjobEntry> getCronjobSchedule () { return cronjobSchedule; }
	public synchronized HashMapCache<Integer, Long> getTaskLogHistory() { return taskLogHistory; }
	public synchronized LinkedHashMap<Pair<TestType,String>,Long> getShortTermTestHistory(){ return shortTermTestHistory; }
	public synchronized LinkedHashMap<String, Long> getMessageLog() { return messageLog;	}		
	public synchronized Map<TestType,Integer> getShortTermTestTally(){ return shortTermTestTally; }
	public synchronized Map<TestType, Integer> getHourlyTestTally() { return hourlyTestTally; }
	public synchronized Map<String, HistoricSignalHolder> getHistoricSamplesV2(){ return historicSamplesV2;}
	public synchronized Map<String,String> getUIValues(){ return UIValues; }
	
	
	/**
	 * Setters swap the whole collection without locking; a thread holding a reference from an
	 * earlier getter keeps working on the old instance.
	 */
	public void setCronjobSchedule(Hashtable<String, CronjobEntry> sched) { cronjobSchedule = sched; }
	public void setTaskLogHistory( HashMapCache<Integer, Long> taskLogHistory ) { this.taskLogHistory = taskLogHistory; }
	public void setShortTermTestHistory( LinkedHashMap<Pair<TestType,String>,Long> shortTermTestHistory ){ this.shortTermTestHistory = shortTermTestHistory; }
	public void setShortTermTestTally( Hashtable<TestType,Integer> shortTermTestTally ){ this.shortTermTestTally = shortTermTestTally; }
	public void setUIValues( Hashtable<String,String> UIValues ){ this.UIValues = UIValues; }
	public void setHourlyTestTally( Hashtable<TestType, Integer> hourlyTestTally ) { this.hourlyTestTally = hourlyTestTally; }

	
	public Pair<String, Long> getIspInfo() {return ispInfo; }  
	public void setIspInfo(Pair<String, Long> ispInfo) { this.ispInfo = ispInfo; }
	
	public synchronized HashMap<String,String> getRouterStaticUpnpInfo() { return routerStaticUpnpInfo; }
	public void setRouterStaticUpnpInfo( HashMap<String,String> routerStaticUpnpInfo ){ this.routerStaticUpnpInfo = routerStaticUpnpInfo; }
	
	public void setMessageLog(LinkedHashMap<String, Long> log) { messageLog = log; }
	
	public synchronized Map<Long, Map<String, Map<String, Integer>>> getDbIdMaps() { return dbIdMaps; }
	public synchronized HashSet<FactTemplate> getReportableFacts() { return reportableFacts; }
	public void setReportableFacts(HashSet<FactTemplate> reportableFacts) { this.reportableFacts = reportableFacts;}
	public void setDbIdMaps(Map<Long, Map<String, Map<String, Integer>>> dbIdMaps) { this.dbIdMaps = dbIdMaps; }
	public synchronized Map<Long, List<Object>> getDbQueue() { return dbQueue; }
	public void setDbQueue(TreeMap<Long, List<Object>> dbQueue) { this.dbQueue = dbQueue; }
	public synchronized Map<String, byte[]> getBaos() { return baos;}
	public void setBaos(Hashtable<String, byte[]> baos) { this.baos = baos; }
	/**
	 * Creates or truncates the file and writes the whole object graph in one writeObject call. The
	 * finally block closes the file stream even when writing fails. A file that can't be opened is
	 * skipped silently. Other IO errors, including NotSerializableException from a member, are
	 * logged and the method returns normally.
	 */
	public static void saveObject(Serializable object, String filename) {
		try {
			FileOutputStream fos = new FileOutputStream(filename);
			try {
				ObjectOutputStream objstream = new ObjectOutputStream( 
						fos );
				objstream.writeObject(object);
				objstream.close();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			// ignored: the file could not be opened for writing
		} catch (IOException ioe) {
			Logging.error("IOError while saving to %s: %s", filename, ioe.getMessage());
		}		
	}
	
	/**
	 * Returns null without logging when the path is not a regular file, and null with a log entry
	 * on any read error or unknown class. A successful read returns the object uncast, so callers
	 * cast it themselves.
	 */
	public static Object loadObject(String filename) {
		Object object = null;
		
		try {
			File f = new File(filename);
			if(f.isFile()) {
				FileInputStream fis = new FileInputStream(f);
				try {
					ObjectInputStream objstream = new ObjectInputStream(
							fis);
					object = objstream.readObject();
					objstream.close();				
				} finally {
					fis.close();
				}
			}
		} catch ( FileNotFoundException fnfe ) {
			Logging.error("FileNotFoundException while loading from %s: %s", filename, fnfe.getMessage());
				
		} catch ( IOException ioe ) {
			Logging.error("IOException while loading from %s: %s", filename, ioe.getMessage());
		
		} catch ( ClassNotFoundException cnfe) {
			Logging.error("ClassNotFoundException while loading from %s: %s", filename, cnfe.getMessage());	
		}
		
		return object;
	}
}
