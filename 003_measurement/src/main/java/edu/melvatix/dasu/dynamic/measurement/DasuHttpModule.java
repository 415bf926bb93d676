/*
 * Measures HTTP download throughput. probeIp checks that a subtask's target URL ends in a file
 * name, then fileUrl streams the whole response, counting the bytes without keeping them. It turns
 * the elapsed time into seconds and kilobits per second. A successful download is reported through
 * reportProbeResult before the result is returned, while a failure only comes back with its error
 * flag set. getData is a separate helper that returns a URL's body as one string, optionally
 * replaying the Set-Cookie value from a first connection.
 */
package edu.melvatix.dasu.dynamic.measurement;

import org.json.simple.JSONObject;
import edu.melvatix.dasu.drools.FactMeasurementSystem;
import edu.melvatix.dasu.dynamic.drools.FactHttpProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.measurement.types.TaskType;
import edu.melvatix.dasu.stats.NetstatSystemStats;
import edu.melvatix.dasu.util.Util;
import edu.melvatix.dasu.util.logging.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class DasuHttpModule extends DasuProbeModule<FactHttpProbeResult>
{
	/**
	 * Created on the first getInstance call; the constructor stays public, so callers can still
	 * build other instances.
	 */
	private static DasuHttpModule sInstance;
	/**
	 * Size of the read buffer in bytes; data read into it is only counted, never kept.
	 */
	private final int chunkSize= 1024;

	public DasuHttpModule() {
		super("DasuHttpModule",2F);
		// As a daemon thread the module does not keep the JVM running on its own.
		setDaemon(true);
	}
	
	/**
	 * Returns the instance of the HTTP Module
	 */
	public synchronized static DasuHttpModule getInstance() {
		if ( sInstance == null){
			sInstance = new DasuHttpModule();
		}
		return sInstance;
	}
	
	public boolean isIdle(){
		return idle;
	}
	
	/**
	 * localFileName is used only in log messages; the returned result carries taskId and target,
	 * plus the error flag if anything in the download threw.
	 */
	public FactHttpProbeResult fileUrl(String fAddress, String localFileName, Integer taskId, String target, Map<String,String> headers) {
		FactHttpProbeResult ret = new FactHttpProbeResult(fAddress);
		ret.setTarget(target);
		URLConnection uCon = null;
		InputStream is = null;
		int bytesWritten = 0;
		Long startTime =0L, endTime=0L;


		try {

			URL url = new URL(fAddress);
            uCon = url.openConnection();
            
            // With headers the connection is opened here, before startTime is taken; without them
            // getInputStream opens it implicitly, so the timed span then includes connecting.
            if(headers!=null){   // if headers are avalaible.
            	
            	//Iterate over all the headers..
            	for (Map.Entry<String,String> e : headers.entrySet()){                		
            		uCon.setRequestProperty(e.getKey(), e.getValue());                	
            	}
            	
            	uCon.connect();
            }
            
			startTime=Util.currentTimeMillis();
            is = uCon.getInputStream();
            
			byte[] buf;
			int bytesRead;

			buf = new byte[chunkSize];

			// read returns -1 only at end of stream, so the whole body is consumed and only its
			// length is kept.
			while ((bytesRead = is.read(buf)) != -1) {

				bytesWritten += bytesRead;
			}

			endTime=Util.currentTimeMillis();
			
    		// Construct a sample result.
			float dldTime=(float)(endTime-startTime)/1000;			
			// Bits per second divided by 1024: 2,560,000 bytes in 2.5 s gives 20,480,000 bits /
			// 2.5 = 8,192,000 bits/s, stored as 8000.
			float dldRate = (float)bytesWritten*8/dldTime/1024;
			
    		// The measured result replaces the one built at entry, so the target has to be set
    		// again.
    		ret= new FactHttpProbeResult(fAddress, dldTime,dldRate,bytesWritten,taskId);
    		ret.setTarget(target);
			
    		// if successfully downloaded, report the probe result!
    		reportProbeResult(ret);
    		
			//Debug message:
			StringBuilder sb=new StringBuilder();
			sb.append("Downloaded Successfully.\n");
			sb.append("File name:\""+ localFileName + "\"\nNo ofbytes: " + bytesWritten + "\n");
			sb.append("File Size: " +  bytesWritten/1024.0f/1024.0f  + " MB\n");
			sb.append("Dld Time: " + (float)(endTime-startTime)/1000  + " seconds\n");				
			// The elapsed time is kept in fractional seconds, so 2500 ms counts as 2.5 s; with a
			// zero elapsed time this divides by 0.0f.
			Float dr = new Float(bytesWritten * 8.0f/((float)(endTime-startTime)/1000));
			sb.append("Dld Speed: " + dr/1024 + " kbps\n");				
			Logging.debug("HTTP", sb.toString());			
			
		} catch (Exception e) {
		    
		    // Mark the result as failed.
            ret.setError(true);
            
			// Any exception reaches here, not only a timeout; the flagged result is the one built
			// at entry unless the failure came after it was replaced.
			Logging.debug("HTTP", "Http Timeout: %s",fAddress);
		}
		finally {
			// Runs whether or not the download succeeded; a failure to close is only logged.
			try {
				if (is != null) {
					is.close();					
				}
			} catch (IOException e1) {			
				Logging.debug("HTTP","File not found!: %s",localFileName);
			}
		}

		return ret;
	}
	
	/**
	 * The cast of the headers parameter is unchecked: whatever is stored under "headers" is
	 * treated as a string-to-string map.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected FactHttpProbeResult probeIp(ProbeTask.ProbeSubTask pst) {
		// Returns null, with no result at all, once the module is inactive.
		if (!isActive())return null;
		//Extract the request headers from the pst.
		
		Map<String,String> headers = null;
		
		//Check to see if there are any headers
		if (pst.getParams()!=null){                		
    		if (pst.getParams().containsKey("headers"))
    			headers = (Map<String,String>) pst.getParams().get("headers");            		
    	}
		
		FactHttpProbeResult ret = new FactHttpProbeResult(pst.getToProbe());
		ret.setTarget(pst.getTarget());
		int slashIndex = pst.getToProbe().lastIndexOf('/');
		int periodIndex= pst.getToProbe().lastIndexOf('.');
		String fileName = pst.getToProbe().substring(slashIndex+1);
		if (periodIndex < 1 || slashIndex < 0 || slashIndex >=pst.getToProbe().length()-1) {
			ret.setError(true);
			Logging.warn("ERROR: path or file name");
		}
		else{				
			ret = fileUrl(pst.getToProbe(), fileName,pst.getTaskId(),pst.getTarget(),headers); // start the download.
		}
		
		// The subtask is attached on both paths, including a rejected name, which is neither
		// downloaded nor reported.
		ret.setPst(pst);
		
		return ret;
	}
	
	
	
	/**
	 * Returns the body with its line breaks dropped, since readLine strips them and the lines are
	 * concatenated, or null on any exception.
	 */
	public String getData(String urls,boolean setCookie) {

		// The default SSL socket factory is saved here and put back in the finally block.
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		BufferedReader bufferedReader = null;
		try {
			URL url = new URL(urls);
			HttpURLConnection conn =null;
			if ("https".equalsIgnoreCase(url.getProtocol())){
				conn = (HttpsURLConnection) url.openConnection();
			}
			else // http only
				conn = (HttpURLConnection) url.openConnection();
			if (setCookie)
			{
				// Reading a header makes the first connection send its request; its Set-Cookie
				// value is then sent as Cookie on a fresh connection to the same URL.
				String cookie= conn.getHeaderField("Set-Cookie");
				if ("https".equalsIgnoreCase(url.getProtocol())){
					conn= (HttpsURLConnection) url.openConnection();}
				else
					conn = (HttpURLConnection) url.openConnection();
				 
		        conn.setRequestProperty("Cookie", cookie);
								
			}					
			conn.connect();

			InputStream inputStream = conn.getInputStream();

			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
		
			bufferedReader = new BufferedReader(
					inputStreamReader);

			String line = null;
			String res = new String();

			while ((line = bufferedReader.readLine()) != null) {
				res = res.concat(line);
			}
			return res;
		} catch (Exception e) {

			return null;

		}finally{		
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
				}
			}
		}
		
	}
	
	/**
	 * Builds a sample HTTP subtask and prints the JSON of a result bound to it, then that of a
	 * system fact; nothing is downloaded.
	 */
	public static void main(String arg[]){
		
		
		int taskId = -1;
		int priority = 0;
		
		long startTime = -1;
		long endTime = -1;
		List<String> hashList = new ArrayList<String> (Arrays.asList("12456b9fb6d3e36fcfb0b07c32d82ba2a0db27fa"));
		HashMap<String, Object> params = new HashMap<String,Object>();
		params.put("trackerUrl","http://torrent.unix-ag.uni-kl.de/announce");
		params.put("type","TRACKER_SCRAPE");
		
		FactHttpProbeResult ret = new FactHttpProbeResult("10.0.0.1");
		ProbeTask task = new ProbeTask( taskId, priority, endTime-startTime, hashList,  ProbeType.valueOf("HTTP"), 
    			TaskType.BULK, SourceType.RE,params);
		 Iterator<ProbeTask.ProbeSubTask> iter = task.getSubTasks().iterator();
		  
		 ret.setTarget("target");
		 ret.setPst(iter.next());
		 JSONObject j = ret.toJSON();
		 System.out.println(j);
		 
		FactMeasurementSystem systemFact = new FactMeasurementSystem(new NetstatSystemStats());
		System.out.println(systemFact.toJSON());
	}
}
