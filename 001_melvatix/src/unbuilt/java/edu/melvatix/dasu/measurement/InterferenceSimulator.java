/*
 * Replays a scripted series of network and download statistics, tick by tick, in place of measured
 * ones. loadTimeline reads timeline.txt from the plugin class loader into events, keyed by tick,
 * then entry type, then field. completeTimeline then fills every tick up to the last one named
 * with jittered copies of earlier values and sets active. Callers advance the clock with
 * increaseTick and call the getModified methods, which build fresh stat objects and copy the
 * current tick's fields into their public fields by reflection. All state is static and shared by
 * every caller.
 */
package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.stats.DownloadStatsDynamic;
import edu.melvatix.dasu.stats.DynamicLocalPeerStat;
import edu.melvatix.dasu.stats.NetstatSystemStats;
import edu.melvatix.dasu.stats.RSTStat;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class InterferenceSimulator {
	
	/**
	 * Tick, then entry type, then field name, to value. Per-download entries carry their id in the
	 * type key, such as DownloadStatsDynamic7.
	 */
	static TreeMap <Integer, TreeMap< String, TreeMap <String, Integer > > > events = new TreeMap<Integer, TreeMap< String, TreeMap <String, Integer > > > ();
	
	static int timeTick = 0;
	/**
	 * Set only by completeTimeline, so it stays false if loading never reached the endfile marker.
	 */
	static boolean active = false;
	/**
	 * Ids of DownloadStatsDynamic entries seen while loading; didSetRst holds the ids of RSTStat
	 * entries.
	 */
	static Set<Integer> didSet = new TreeSet<Integer>();	
	static Set<Integer> didSetRst = new TreeSet<Integer>();

	/**
	 * Highest tick in the timeline, taken from the last key of events.
	 */
	static int maxTick = 0;
	
	public static int getTimeTick(){
		return timeTick;
	}
	
	/**
	 * Ticks run from 0 to maxTick and then wrap to 0, so a timeline with maxTick 3 repeats every
	 * four calls.
	 */
	public static void increaseTick(){
		System.out.println("\n\n TICK: "+timeTick+"\n\n");
		if(timeTick<maxTick) timeTick++;
		else {
			timeTick = 0;
			System.out.println("Simulation Ended, RESTARTING TIMER");
		}
	}
	
	public static boolean isActive() {
		return active;
	}

	/**
	 * Builds one RSTStat per id that the current tick holds. An id that first appears after tick 0
	 * is not filled in by completeTimeline, so ticks without it leave it out.
	 */
	public static HashMap<Long, RSTStat> getModifiedRSTStatMap(){
		HashMap<Long, RSTStat> didTempMap = new HashMap<Long, RSTStat>();
		for (Integer did : didSetRst){
			if (!events.get(timeTick).containsKey("RSTStat" + did)) continue;
			RSTStat rststat = getModifiedRSTStat((long)did);
			didTempMap.put((long) did, rststat);
		}
		return didTempMap;
	}
	
	/**
	 * Starts from a default RSTStat and adds 30000 per tick to its timeRecorded. Each field of the
	 * current tick's entry is written to the public field of the same name, and String fields
	 * receive the number as text. If a name has no matching public field, the stack trace is
	 * printed and the object is returned with only the fields set so far.
	 */
	private static RSTStat getModifiedRSTStat(Long did){
		RSTStat rststat = new RSTStat();
		rststat.timeRecorded = rststat.timeRecorded + 30000*timeTick;
		Map<String, Integer> rstSim = events.get(timeTick).get(new String("RSTStat").concat(String.valueOf(did)));
		try {
			for(String k : rstSim.keySet()){
				Field field = rststat.getClass().getField(k);
				if(field.getType().toString().indexOf("String")!=-1) field.set(rststat, Integer.toString(rstSim.get(k)));
				else field.set(rststat, rstSim.get(k));
			}
			
			return rststat;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return rststat;
	}
	
	/**
	 * Same pattern as getModifiedRSTStatMap, over the download ids in didSet and their
	 * DownloadStatsDynamic entries.
	 */
	public static HashMap<Long, DownloadStatsDynamic> getModifiedDownloadStatsDynamicMap(){
		HashMap<Long, DownloadStatsDynamic> didTempMap = new HashMap<Long, DownloadStatsDynamic>();
		for (Integer did : didSet){
			if (!events.get(timeTick).containsKey("DownloadStatsDynamic" + did)) continue;
			DownloadStatsDynamic dsd = getModifiedDownloadStatsDynamic((long)did);
			didTempMap.put((long) did, dsd);
		}
		return didTempMap;
	}
	
	/**
	 * Built the way getModifiedRSTStat is: a default object, timeRecorded advanced by 30000 per
	 * tick, then fields copied by name.
	 */
	private static DownloadStatsDynamic getModifiedDownloadStatsDynamic(Long did){
		DownloadStatsDynamic dsd = new DownloadStatsDynamic();
		dsd.timeRecorded = dsd.timeRecorded + 30000*timeTick;
		Map<String, Integer> dsdSim = events.get(timeTick).get(new String("DownloadStatsDynamic").concat(String.valueOf(did)));
		try {
			for(String k : dsdSim.keySet()){
				Field field = dsd.getClass().getField(k);
				if(field.getType().toString().indexOf("String")!=-1) field.set(dsd, Integer.toString(dsdSim.get(k)));
				else field.set(dsd, dsdSim.get(k));
			}
			
			return dsd;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return dsd;
	}
	
	/**
	 * Reads the single NetstatSystemStats entry of the current tick; every value is set as an
	 * Integer with no String case, so each named field must accept an Integer.
	 */
	public static NetstatSystemStats getModifiedNetstatSystemStats(){
		NetstatSystemStats nsss = new NetstatSystemStats();
		nsss.timeRecorded = nsss.timeRecorded + 30000*timeTick;
		Map<String, Integer> nsssSim = events.get(timeTick).get("NetstatSystemStats");
		System.out.println(nsssSim);
		try {
			for(String k : nsssSim.keySet()){
				Field field = nsss.getClass().getField(k);
				field.set(nsss, nsssSim.get(k));

			}
			return nsss;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return nsss; 
	}
	
	/**
	 * Like getModifiedNetstatSystemStats, but the tick offset is added to currentTime.
	 */
	public static DynamicLocalPeerStat getModifiedDynamicLocalPeerStat(){
		DynamicLocalPeerStat lpsd = new DynamicLocalPeerStat();
		lpsd.currentTime = lpsd.currentTime + 30000*timeTick;
		Map<String, Integer> lpsdSim = events.get(timeTick).get("DynamicLocalPeerStat");
		try {
			for(String k : lpsdSim.keySet()){
				Field field = lpsd.getClass().getField(k);

				field.set(lpsd, lpsdSim.get(k));

			}
			return lpsd;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return lpsd; 
	}

	
	//loads the timeline from the timeline.txt file. This should be in the built jar file for dasu. 
	public static boolean loadTimeline(){
		ClassLoader classLoader = Main.getPluginInterface().getPluginClassLoader();
		  if (classLoader instanceof URLClassLoader){
			  URLClassLoader current = ((URLClassLoader)classLoader);
			URL url = current.findResource("timeline.txt");
			BufferedReader br = null;
			try {
				DataInputStream in = new DataInputStream (url.openStream());
				br = new BufferedReader(new InputStreamReader(in));

				String line;
				boolean start = false;

				
				while ((line = br.readLine())!=null   ){
					if (line.contains("startfile") ) {
						start = true;
						continue;
					}
					if(start == true && !line.isEmpty()){
						
						if (line.contains("endfile")) {
							completeTimeline();
							return true;
						}
						String [] tokens = line.split(",");
						int time = Integer.parseInt(tokens[0].trim());
						String type = tokens[1].trim();
						if(!events.containsKey(time)) events.put(time, new TreeMap<String, TreeMap<String,Integer>>());
						if(!events.get(time).containsKey(type)) events.get(time).put(type, new TreeMap<String,Integer>());
						for(int i =2; i< tokens.length; i++){
							String [] pair = tokens[i].split("=");
							
							String field = pair[0].trim();
							Integer value = Integer.parseInt(pair[1].trim());
							
							// the first field of a per-download entry is its id, which becomes part of the type key
							if(type.contains("DownloadStatsDynamic") && i ==2) {
								// For example, "3, DownloadStatsDynamic, downloadId=7,
								// numPeers=12" drops the generic key made above and stores both
								// fields under DownloadStatsDynamic7 at tick 3; a second line for
								// the same id and tick replaces the first.
								didSet.add(Integer.parseInt(pair[1].trim()));
								events.get(time).remove(type);
								type = type.concat(pair[1].trim());
								events.get(time).put(type, new TreeMap<String, Integer>());
								
							}
							// RSTStat lines are keyed the same way, by the value of their first
							// field.
							if(type.contains("RSTStat") && i ==2) {
								didSetRst.add(Integer.parseInt(pair[1].trim()));
								events.get(time).remove(type);
								type = type.concat(pair[1].trim());
								events.get(time).put(type, new TreeMap<String, Integer>());
								
							}
							events.get(time).get(type).put(field, value);
						}
					}
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) try { br.close(); } catch (IOException e) { e.printStackTrace(); }
			}	
			
		}else{
			try {
				throw new Exception("failed to load timeline.txt (simulation file) from jars");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}
	
	//takes the timeline provided by the timeline.txt file and fills in any gaps (i.e. missing statistics at specific ticks)
	private static void completeTimeline(){
		// Only types present at tick 0 are carried forward; lastIndex holds, per type, the last
		// tick where the file gave that type explicitly.
		HashMap<String, Integer> lastIndex = new HashMap<String,Integer>();
		
		for (String type : events.get(0).keySet())
			lastIndex.put(type,0);
		
		// events is a TreeMap, so its last key is the highest tick.
		String mt = events.keySet().toArray()[events.size()-1].toString();
		maxTick = Integer.parseInt(mt);
		
		for (int i=1; i<=maxTick; i++){
			if(!events.containsKey(i)) events.put(i, new TreeMap<String, TreeMap<String,Integer>>());
			
			Iterator iter = events.get(0).keySet().iterator();
			while(iter.hasNext()){
				String type = (String)iter.next();
				
				// NetstatSystemStats and DynamicLocalPeerStat build on tick i-1, which this loop
				// has already filled, so their jitter compounds across a gap. Download and RSTStat
				// entries are rebuilt each time from the last explicit tick, so each filled tick
				// varies around that one entry.
				if(!events.get(i).containsKey(type)){
					if(type.contains("NetstatSystemStats")) events.get(i).put(type, (TreeMap<String, Integer>) randomizeRst(events.get(i-1).get(type)).clone());
					if(type.contains("DynamicLocalPeerStat")) events.get(i).put(type, (TreeMap<String, Integer>) randomizeLpsd(events.get(i-1).get(type)).clone());
					if(type.contains("DownloadStatsDynamic")) events.get(i).put(type, (TreeMap<String, Integer>) randomizeDsd(events.get(lastIndex.get(type)).get(type)).clone());
					if(type.contains("RSTStat")) events.get(i).put(type, (TreeMap<String, Integer>) randomizeRSTStat(events.get(lastIndex.get(type)).get(type)).clone());
				
				}else lastIndex.put(type,i);
					

				
			}

		}
		active = true;
	}
	
	/**
	 * Each listed field is scaled by a random factor in [0.95, 1.05) and truncated toward zero,
	 * such as 200 at 0.97 giving 194. Fields not listed are left out of the result, and every
	 * listed field must be in the source map because its value is unboxed.
	 */
	private static TreeMap<String,Integer> randomize(Map<String,Integer> map, String [] fields){
		TreeMap <String, Integer> retMap = new TreeMap<String, Integer>();
		for (String f : fields){
			
			int prev = map.get(f);
			prev = (int) (((double)prev)*((95+Math.random()*10)/100));
			

			retMap.put(f, prev);
		}
	return retMap;	
	}
	
	private static TreeMap <String,Integer> randomizeLpsd(Map<String,Integer> map){
		String [] fields= {"uploadRate","downloadRate","maxUploadRate","maxDownloadRate","numLeechingTorrents","numSeedingTorrents"};
		String [] staticFields = {"bytesSentNetstat","bytesReceivedNetstat","bytesSentLpsd","bytesReceivedLpsd"};
		
		TreeMap<String,Integer> lpsd = randomize(map, fields);
		

		
		// The byte counters grow by 10% per filled tick; multiplying by a long keeps the product
		// from overflowing an int before the division, so 1000 becomes 1100.
		for (int i=0; i< staticFields.length; i++)
			lpsd.put(staticFields[i],(int)(map.get(staticFields[i])*(110L)/100));
		
		
	return lpsd;
	}
	
	private static TreeMap <String,Integer> randomizeRst(Map<String,Integer> map){

		String [] fields = {"rst","numConnections", "passiveOpens", "activeOpens", "failedConns"};
		String [] staticFields = {"bytesSent","bytesReceived"};
		
		TreeMap<String, Integer> rstat = new TreeMap<String,Integer>();
		
		for (String f : fields){
			// Counts grow by timeTick + 1 instead of randomly; timeTick is still 0 if increaseTick
			// has not been called, so rst 10 becomes 11 and then 12 over two filled ticks.
			rstat.put(f,map.get(f)+timeTick+1);
				
		}
		
		for (int i=0; i< staticFields.length; i++)
			rstat.put(staticFields[i],(int)(map.get(staticFields[i])*(110L)/100));
		
		
	return rstat;
	}

	private static TreeMap <String,Integer> randomizeDsd(Map<String,Integer> map){
		String [] fields= {"numPeers","downloadRate","uploadRate","numKnownNonSeeds","numKnownSeeds"};
		String [] staticFields = {"downloadId","availability","completed","shareRatio","state","downloadName"};
		
		TreeMap<String,Integer> dsd = randomize(map, fields);
		
		// Identifying fields are copied unchanged, so the filled entry keeps the same download id
		// and name.
		for (int i=0; i< staticFields.length; i++)
			dsd.put(staticFields[i],map.get(staticFields[i]));
		
		
		
	return dsd;	
	}
	
	private static TreeMap <String,Integer> randomizeRSTStat(Map<String,Integer> map){
		String [] fields= {"numRst"};
		String [] staticFields = {"downloadId","peerIp","type"};
		
		TreeMap<String,Integer> dsd = randomize(map, fields);

		// The id, peer and type fields stay fixed while only numRst is jittered.
		for (int i=0; i< staticFields.length; i++)
			dsd.put(staticFields[i],map.get(staticFields[i]));
		
		
		
	return dsd;	
	}
	
	/**
	 * Prints one line per tick, type and field, in ascending tick and key order.
	 */
	public static void printEvents(){
		Iterator iterTime = events.keySet().iterator();
		while(iterTime.hasNext()){
			Integer time = (Integer)iterTime.next();
			Iterator iterType = events.get(time).keySet().iterator();
			while(iterType.hasNext()){
				String type = (String)iterType.next();
				Iterator iterEntry = events.get(time).get(type).keySet().iterator();
				while(iterEntry.hasNext()){
					String field = (String)iterEntry.next();
					System.out.println(time+" "+type+" "+field+" "+events.get(time).get(type).get(field));
					
				}
			}
		}
	}
}
