package edu.melvatix.dasu.netstat;

import edu.melvatix.dasu.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math.stat.descriptive.rank.Percentile;

/**
 * Maintains the recent statistics of the system bandwidth usage as measured by Netstat
 */
public class NetstatBWStats {

	public static int MAX_NUM_ENTRIES = 100;	

	private static NetstatBWStats instance = new NetstatBWStats();

	public static synchronized NetstatBWStats getInstance() {
		return instance;
	}

	private NetstatBWStats() {
		bwMeasurementDataList = Collections.synchronizedList(new ArrayList<NetstatBWData>());
	}

	/**
	 * Add a new measurement data bandwidth record at the front of the list, so the list
	 * is kept in reverse time order (i.e., most recent first).
	 * @param d
	 */
	public void add(NetstatBWData d) {
		// Newest records go in at index 0, so the list stays newest-first and every scan below
		// relies on that order.
		bwMeasurementDataList.add( 0, d );
		
		// Set once, from the first record ever added, as a separate object holding that record's
		// time and counters.
		if( baseBWData == null )
			baseBWData = new NetstatBWData(d.timeRecorded, d.bytesSent, d.bytesReceived);

		// remove excessive records
		if( bwMeasurementDataList.size() > MAX_NUM_ENTRIES ) {
			// Only one record is added per call, so dropping the single last (oldest) entry keeps
			// the list at no more than MAX_NUM_ENTRIES.
			bwMeasurementDataList.remove( bwMeasurementDataList.size() - 1 );
		}        
	}

	/**
	 * Gets the most recently recorded bandwidth data
	 * @return
	 */
	public NetstatBWData getMostRecent() {
		// An empty history yields a fresh record stamped now, with counters of -1, never null.
		if( bwMeasurementDataList.size() > 0 )
			return bwMeasurementDataList.get(0);
		else
			return new NetstatBWData();
	}
	
	private NetstatBWData baseBWData = null;
	public NetstatBWData getBaseBWData(){
		return baseBWData;
	}
	
	/*
	 * Returns the oldest record within 5 seconds of the given time, or null if none
	 */
	public NetstatBWData getValAroundTime(long time){
		NetstatBWData bwData = null;
		if(bwMeasurementDataList.size() > 0){
			for(int i = bwMeasurementDataList.size() -1 ; i >= 0 ; i--){
				// Integer division means any gap under 6000 ms matches; for example, 5999 / 1000 =
				// 5. The scan runs from the oldest end, so the oldest match is returned.
				if(Math.abs(bwMeasurementDataList.get(i).timeRecorded - time)/1000 <= 5){
					bwData = bwMeasurementDataList.get( i );
					break;
				}
			}
		}
		return bwData;
	}

	/**
	 * Gets the most recently recorded bandwidth data
	 * @param n the number of most recent, recorded measurements to obtain
	 * @return
	 */	
	public NetstatBWData[] getMostRecent(int n) {
		int size = bwMeasurementDataList.size();
		if( n < size ) size = n;

		// When n is 0 or nothing is recorded, one default record is returned instead of an empty
		// array.
		if( size == 0 ) {
			NetstatBWData[] def = new NetstatBWData[1]; 
			def[0] = new NetstatBWData();
			return def;
		}

		NetstatBWData[] retVal = new NetstatBWData[size];
		for( int i = 0; i < size; i++ )
			retVal[i] = bwMeasurementDataList.get(i);

		return retVal;
	}

	/**
	 * The data is recorded in reverse-time order.  
	 * @param first smallest value of dates
	 * @param last largest value of dates
	 * @return a list of NetstatBWData between the min and maxdates
	 */
	private ArrayList<NetstatBWData> getDataBetween(long first, long last) {
		ArrayList<NetstatBWData> retVal = new ArrayList<NetstatBWData>();
		// Iterating a synchronized list needs the list's own lock held for the whole loop. Both
		// bounds are inclusive, and the result keeps the newest-first order.
		synchronized(bwMeasurementDataList) {
			Iterator<NetstatBWData> iter = bwMeasurementDataList.iterator();
			while( iter.hasNext() ) {
				NetstatBWData data = iter.next();
				if( (data.timeRecorded >= first) && (data.timeRecorded <= last) ) {
					retVal.add( data );
				}
			}
		}
		return retVal;		
	}

	/*
	 * Gets the percentile of the upload between two times
	 */
	public Double getPercentileUploadBetween( long first, long last, float percentile ){
		ArrayList<NetstatBWData> vals = getDataBetween(first, last);
		double v[] = new double[Math.max(0, vals.size() - 1)];
		Double currSent=0.0;
		Long currTimeSpan=1L;
		// Element i is newer than i+1, so each difference is bytes per millisecond over one
		// interval. The final * 1000 turns it into bytes per second: 50000 bytes over 2000 ms is
		// 25 per ms, or 25000 per second.
		for(int i=0; i <vals.size()-1;i++){
			currSent = (double)(vals.get(i).bytesSent-vals.get(i+1).bytesSent);
			currTimeSpan = (vals.get(i).timeRecorded-vals.get(i+1).timeRecorded);
			v[i]=currSent/currTimeSpan;
		}
		Percentile pt = new Percentile();
		pt.setQuantile(percentile);
		return pt.evaluate(v)*(1000.0);
	}

	/*
	 * Gets the percentile of the download between two times
	 */
	public Double getPercentileDownloadBetween( long first, long last, float percentile ){
		ArrayList<NetstatBWData> vals = getDataBetween(first, last);
		double v[] = new double[Math.max(0, vals.size() - 1)];
		Double currReceived=0.0;
		Long currTimeSpan=1L;
		for(int i=0; i <vals.size()-1;i++){
			currReceived = (double)(vals.get(i).bytesReceived-vals.get(i+1).bytesReceived);
			currTimeSpan = (vals.get(i).timeRecorded-vals.get(i+1).timeRecorded);
			v[i]=currReceived/currTimeSpan;
		}
		Percentile pt = new Percentile();
		pt.setQuantile(percentile);
		return pt.evaluate(v)*(1000.0);
	}

	public Double getFastestUploadBetween( long first, long last ){
		ArrayList<NetstatBWData> vals = getDataBetween(first, last);
		Long timeSpan=1L;
		Double currSent=0.0;
		Long currTimeSpan=1L;
		// The start value of -1 is what comes back, as -1000.0, when fewer than two records fall
		// in the window or every interval has zero length.
		Double ret = new Double(-1);
		for(int i=0; i <vals.size()-1;i++){			
			currSent = (double)(vals.get(i).bytesSent-vals.get(i+1).bytesSent);
			currTimeSpan = (vals.get(i).timeRecorded-vals.get(i+1).timeRecorded);
			if(currTimeSpan!=0 && timeSpan!=0 && (currSent/currTimeSpan) > ret)
				ret = currSent/currTimeSpan; 
		}
		return ret*(1000.0);
	}

	public Double getFastestDownloadBetween( long first, long last ){
		ArrayList<NetstatBWData> vals = getDataBetween(first, last);
		Long timeSpan=1L;
		Double currReceived=0.0;
		Long currTimeSpan=1L;
		Double ret = new Double(-1);
		for(int i=0; i <vals.size()-1;i++){			
			currReceived = (double)(vals.get(i).bytesReceived-vals.get(i+1).bytesReceived);
			currTimeSpan = (vals.get(i).timeRecorded-vals.get(i+1).timeRecorded);
			if(currTimeSpan!=0 && timeSpan!=0 && (currReceived/currTimeSpan) > ret)
				ret = currReceived/currTimeSpan; 
		}
		return ret*(1000.0);
	}

	@Override
	public String toString() {
		String ret = new String();

		synchronized(bwMeasurementDataList) {
			Iterator<NetstatBWData> iter = bwMeasurementDataList.iterator();
			while( iter.hasNext() ) {
				NetstatBWData data = iter.next();
				ret = ret.concat( data.toString() );
			}
			return ret;
		}
	}


	private List<NetstatBWData> bwMeasurementDataList;



	/**
	 * NetstatBWData represents a single bandwidth usage record
	 */
	public static class NetstatBWData {

		public long timeRecorded = 0;
		public String msg = "";
		/**
		 * -1 marks a counter that has not been measured.
		 */
		public long bytesSent = -1;
		public long bytesReceived  = -1;		

		public long deltaTime = 0;
		public long deltaBytesSent = 0; 
		public long deltaBytesReceived = 0; 

		public boolean isDebugMode = false;
		public String debugLines[] = null;

		public NetstatBWData() {
			timeRecorded = Util.currentGMTTime();
		}

		public NetstatBWData(long sent, long received ){
			timeRecorded = Util.currentGMTTime();
			bytesSent = sent;
			bytesReceived = received;
		}

		public NetstatBWData(long timeRecorded,long sent, long received ){
			this.timeRecorded = timeRecorded;
			bytesSent = sent;
			bytesReceived = received;
		}
		/**
		 * This constructor leaves timeRecorded at 0.
		 */
		public NetstatBWData(String _msg) {
			msg = _msg;
		}

		/**
		 * Calculates the changes since the given previous record
		 */
		public void calculate( NetstatBWData prev ) {
			// With no previous record, every delta stays at 0.
			if( prev == null ) return;  // nothing to compare against

			// Calculate the delta info
			deltaTime = timeRecorded - prev.timeRecorded;
			deltaBytesSent = bytesSent - prev.bytesSent;
			deltaBytesReceived = bytesReceived - prev.bytesReceived;
		}  	


		@Override
		public String toString() {
			String ret = "NetstatBWData: <";
			try {    		
				// Only public fields are listed, and null ones are skipped; debugLines prints as
				// an array reference, not its contents.
				for( Field f : getClass().getFields() ) {
					if( f.get(this) != null ) {
						ret = ret.concat( f.getName() + ": " + f.get(this).toString() + " "  );
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			ret = ret.concat(">");
			return ret;
		}
	}    
}
