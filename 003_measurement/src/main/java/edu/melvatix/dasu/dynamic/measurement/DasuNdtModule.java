/*
 * Runs NDT bandwidth tests and pairs each with netstat rates sampled on the local interface during
 * the test. A subtask with an empty target is sent to a server chosen by getServerFromList. It
 * tries the fqdn from a JSON lookup held in donar first, then a random entry of the static servers
 * list loaded from the configuration service, then a fixed host name. Null targets are turned into
 * empty strings on each enqueue path so that probeIp makes this choice. Failed results drop their
 * server from the list, and stopModule ends the running test and wakes a waiting thread.
 */
package edu.melvatix.dasu.dynamic.measurement;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.dynamic.drools.FactNdtProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.netstat.NetstatBWStats;
import edu.melvatix.dasu.netstat.NetstatBandwidthPerformer;
import edu.melvatix.dasu.util.NetUtils;
import edu.melvatix.dasu.util.logging.Logging;
import edu.uchicago.ndt.Tcpbw100;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

public class DasuNdtModule  extends DasuProbeModule<FactNdtProbeResult>{
	private static DasuNdtModule sInstance;
	/**
	 * One test object shared by all instances; stopModule stops whatever test it is running.
	 */
	protected static Tcpbw100 ndtTest = new Tcpbw100();
	/**
	 * Static and shared; each read or change in this class is done while holding the list's own
	 * lock.
	 */
	private static LinkedList<String>  servers = new LinkedList<String>();
	/**
	 * Holds the last parsed lookup response; each constructor call replaces it with an empty
	 * object before querying again.
	 */
	private static JSONObject donar ;
	
	public DasuNdtModule() {
		super("DasuNdtModule",3F);
		donar = new JSONObject();
		loadServerInfoThroughDonar();
		setDaemon(true);
		synchronized(servers){			
			loadServerList();
		}		
	}
	public boolean isIdle(){
		return idle;
	}
	
	/**
	 * Queries port 80 of the lookup service; an fqdn field in its answer then decides the server
	 * for untargeted tests.
	 */
	private void loadServerInfoThroughDonar(){
		synchronized(donar){
			JSONObject data= GETJSONData("http://mlab-ns.appspot.com",80,"ndt?format=json");
			// keep the previous object when the lookup fails, so donar never becomes null
			if (data!=null)
				donar= data;
		}
	}
	
	
	/**
	 * Fetches only while the list is empty, so a call on a filled list does nothing; each value of
	 * the returned JSON object becomes one server entry, and a value that is not a string is
	 * logged and skipped. An error from the config service leaves the list unchanged.
	 */
	public void loadServerList(){		
		if (servers.size()>0) return;
		
		JSONObject json=null;
		try {
			json= DasuManager.getInstance().getConfigService().GETData("/data/dasu/dynamic/ndt.php" + DasuConfiguration.getInstance().getResourceScriptRequest());
		} catch (Exception e) {}
		if(json!=null){
			synchronized(servers){
				Iterator iter = json.keySet().iterator();
				while(iter.hasNext()){
					String key=(String)iter.next();
					try{
						servers.add((String)json.get(key));
					}catch(Exception e){
						Logging.warn(e.getMessage());
					}
				}
				Logging.warn(servers.toString());
			}
			
		}
		
	}
	
	/**
	 * Returns the instance of Ndt Module
	 */
	public static synchronized DasuNdtModule getInstance() {
		if ( sInstance == null){
			sInstance = new DasuNdtModule();
		}			
		return sInstance;
		
	}
	
	/**
	 * Null targets become "" so probeIp picks a server; notifyAll wakes every thread waiting on
	 * the queue.
	 */
	public void probeAll(ProbeTask  pt){
		super.probeAll(pt);
		//we need this because toProbe variable of the pst is null.
		// when a client calls this method, it's the list that should be taken in consideration.
		if (pt==null) return;		
		
		synchronized(toDoTaskList){
			for (ProbeTask.ProbeSubTask pst: pt.getSubTasks()){
				if (pst.getToProbe()==null)
					pst.setToProbe("");  
				toDoTaskList.add(pst);
			}
			toDoTaskList.notifyAll();
		}
		
	}
	
	public void probeWithPriority(ProbeTask.ProbeSubTask pst){
		if (pst.getToProbe()==null)
			pst.setToProbe("");
		super.probeWithPriority(pst);
	}
	
	public void probe(ProbeTask.ProbeSubTask pst){ 
		if(pst==null) return;
		if (pst.getToProbe()==null)
			pst.setToProbe("");
		super.probe(pst);
	}
	
	/**
	 * Example: when a fresh lookup still has no fqdn and loading the list again yields nothing,
	 * the fixed fallback host is returned.
	 */
	protected String getServerFromList(){ 
		synchronized(donar){
			if(!donar.containsKey("fqdn"))
				loadServerInfoThroughDonar();
		}
		if(donar.containsKey("fqdn"))
			return donar.get("fqdn").toString();
		synchronized(servers){

			Random rand = new Random();

			// Loads again here because afterUpdateResultQueue can empty the list by removing
			// failed servers.
			if(servers.size()==0)
				loadServerList();
			if(servers.size()==0){
				return "ndt.iupui.donar.measurement-lab.org";
			}
			// Uniform pick over the current entries, with a new Random on each call.
			return servers.get(rand.nextInt(servers.size()));
		}
	}
	
	@Override
	protected FactNdtProbeResult probeIp(ProbeTask.ProbeSubTask pst) {
		if(!isActive()) return null;
		FactNdtProbeResult ret ;
		// The original target is kept to record what was requested and to tell later whether the
		// server was chosen here.
		String origAddress=pst.getToProbe();
		if(pst.getToProbe().equals(""))
			pst.setToProbe(getServerFromList());
		
		ret= new FactNdtProbeResult(pst.getParent().probeType);
		ret.setTarget(pst.getTarget());
		ret.setPst(pst);
		
		ret.setRequestedServer(origAddress);
		// Netstat sampling starts before the test, so the timestamps taken around it bound the
		// test window.
		NetstatBandwidthPerformer nbp= new NetstatBandwidthPerformer(NetUtils.getInterfaceName(),"ndt netstat");
		nbp.loop(1000);
		Long timeBefore=NetstatBWStats.getInstance().getMostRecent().timeRecorded;
		Logging.debug("NDT","NETSTAT BEFORE: %s",NetstatBWStats.getInstance().toString());
		try {
			// Each key of the returned map must name a public field of the result; a key without
			// one throws, is caught below and marks the result failed.
			Map<String, Object> map=ndtTest.dottcp(pst.getToProbe());
			
			//Copy the results onto the matching fields of the result.
			for(String key : map.keySet()){
				ret.getClass().getField(key).set(ret, map.get(key));
			} 
			ret.interfaceName=NetUtils.getInterfaceName();
			
			
			//give some time to the server.;
			Thread.sleep(5*1000);
			
		} catch (IOException e) {
			Logging.warn("ERROR: " + e.getMessage());
			// After an I/O error the module still waits 5 s, as after a success, before marking
			// the result failed.
			try {
				Thread.sleep(5*1000);
			} catch (InterruptedException e1) {
				Logging.warn("ERROR: " + e1.getMessage());
			}
			ret.setFailed(true);

		} catch (Exception e) {
			Logging.warn("ERROR: " + e.getMessage());
			ret.setFailed(true);
		} 
		// Sampling stops once the test is over; both netstat rates are the 95th percentile over
		// the window divided by 1000.
		nbp.cancel();		
		Long timeAfter=NetstatBWStats.getInstance().getMostRecent().timeRecorded;
		ret.setC2sRateNetstat(NetstatBWStats.getInstance().getPercentileUploadBetween(timeBefore, timeAfter,(float)95)/1000.0);
		ret.setS2cRateNetstat(NetstatBWStats.getInstance().getPercentileDownloadBetween(timeBefore, timeAfter,(float)95)/1000.0);
		StringBuilder sb = new StringBuilder();
		sb.append("RESULT: timeBefore: "+ timeBefore +" timeAfter: " + timeAfter + "\n" );
		sb.append("ndt received:" + ret.getS2cRate()+"\n");
		sb.append("Netstat 95th received:" + ret.getS2cRateNetstat()+"\n");
		sb.append("Netstat max received: " + NetstatBWStats.getInstance().getFastestDownloadBetween(timeBefore,timeAfter).doubleValue()/1000.0 +"\n");
		sb.append("ndt sent:" + ret.getC2sRate()+"\n");
		sb.append("Netstat 95th sent:" + ret.getC2sRateNetstat()+"\n");
		sb.append("Netstat max sent: " + NetstatBWStats.getInstance().getFastestUploadBetween(timeBefore,timeAfter).doubleValue()/1000.0 +"\n");
		sb.append(" message: " +ret.getErrorMsg() +"\n");
		sb.append("NETSTAT AFTER: "+ NetstatBWStats.getInstance()+"\n");
		Logging.debug("NDT",sb.toString());
		// A non-null error message marks the result failed even when no exception was thrown.
		if(ret.getErrorMsg()!=null)
			ret.setFailed(true);
		
		// Set only when the server was chosen here and the lookup holds an fqdn.
		if(origAddress.equals("") && donar.containsKey("fqdn"))
			ret.setServerSelectedThroughDonar(true);
		
			// Reported whether or not the test failed.
			reportProbeResult (ret);
		return ret;	
	}
	
	/**
	 * Removing a failed server keeps the random pick from choosing it again; the donar fqdn is
	 * untouched and can still be returned.
	 */
	public void afterUpdateResultQueue(FactNdtProbeResult result){		
		synchronized(servers){
			if (result.failed && servers.contains(result.server))
				servers.remove(result.server);
		}		
	}
	
	
	/**
	 * @return the servers
	 */
	public static LinkedList<String> getServers() {
		
		// Returns the shared list itself; code in this class iterates or changes it only while
		// holding its lock.
		return servers;
	}
	
	/**
	 * Builds the URL as host:port/resource and turns single quotes into double quotes before
	 * parsing. Returns null on any failure, including a response that is not a JSON object.
	 */
	private JSONObject GETJSONData(String host,Integer port,String resource ){
		
		JSONObject  ret=null;
		HttpURLConnection conn =null;
		BufferedReader bufferedReader = null;
		try {			
			Logging.debug("NDT","Contacting %s:%i/%s",host,port,resource);
			URL url = new URL(host+":"+port+"/"+resource);
			conn = (HttpURLConnection) url.openConnection();
			
			InputStream inputStream = conn.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			bufferedReader = new BufferedReader(inputStreamReader);
			String line = null;
			String res = new String();

			while ((line = bufferedReader.readLine()) != null) {
				res = res.concat(line);
			}
			res=res.replace("'", "\"");
			Logging.debug("NDT","Received (%s)"+res);
			JSONParser parser = new JSONParser();					
			ret=(JSONObject)parser.parse(res);
			
		} catch (Exception e) {			
			Logging.warn("ERROR: " + e.getMessage());			
		} finally {
			if (bufferedReader!=null)
				try { bufferedReader.close(); } catch (IOException e) {}
			if (conn!=null)
				conn.disconnect();
		}
		return ret;		
	}
	
	/**
	 * notify wakes only one thread waiting on the queue, after the module has been marked
	 * inactive.
	 */
	public void stopModule() {
		Logging.debug("STOP", "stopping %s...",getName());
		ndtTest.stop_test();
		setActive(false);
		synchronized(toDoTaskList){
			toDoTaskList.notify();
		}
	}
}
