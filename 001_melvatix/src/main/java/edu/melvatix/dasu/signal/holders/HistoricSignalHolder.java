/*
 * Keeps a fixed set of time slots for one or more named float signals that share one time span and
 * one slot width, such as the months of a year or the minutes of an hour. The constructor checks
 * the span and interval pair and sizes the shared timeStamps list. The first set for a signal
 * creates a value list of that same size. Every read and write maps a millisecond time to a slot
 * through toInterval, so a time one span later lands in the same slot and overwrites it.
 * timeStamps is shared by all signals and records the time of the latest write to each slot.
 */
package edu.melvatix.dasu.signal.holders;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.measurement.types.TimeType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class HistoricSignalHolder implements Serializable{
	private static final long serialVersionUID = 1221642255540144145L;
	private String name;
	private TimeType timeSpanType;
	private TimeType intervalType;
	private int intervalLength;
	/**
	 * Number of slots, fixed in the constructor; each signal's value list is created with exactly
	 * this many entries.
	 */
	private int size;
	/**
	 * Signal name to its slot values, in the order the signals were first set; toString prints
	 * them in that order.
	 */
	private LinkedHashMap<String, ArrayList<Float>> signalsValues;
	/**
	 * Per slot, the time passed to the latest set for any signal, or 0 if the slot was never
	 * written.
	 */
	private ArrayList<Long> timeStamps;
	/**
	 * Unit per signal, replaced by each set call for that signal.
	 */
	private HashMap<String, String> units;
	
	private static boolean DEBUG = false;
	
	public HistoricSignalHolder(String signalName, TimeType timeSpanType, TimeType intervalType, int intervalLength) 
	throws Exception{
		if (DEBUG){
			System.out.println("DEBUG: New SignalSample(): " );
			System.out.println("timeSpanType: " + timeSpanType);
			System.out.println("intervalType: " + intervalType);
			System.out.println("intervalLength: " + intervalLength);
		}
		this.name = signalName;		
		// Three checks, in order: the span type must be strictly larger than the interval type,
		// one interval of intervalLength units must fit in the span, and the resulting slot count
		// must not exceed the configured per-signal maximum.
		if (timeSpanType.getVal() <= intervalType.getVal())
			throw new Exception("Interval length must be great than intervalType");
		if (intervalType.getVal() * intervalLength > timeSpanType.getVal())
			throw new Exception("The number of intervals of the specified type exceed the specified time span");
		if (timeSpanType.getVal()/(intervalType.getVal() * intervalLength)> 
		    DasuConfiguration.getInstance().getMaxNumEntriesPerHistoricSignal())
			throw new Exception("The number of samples per timeSpan is too large");
		this.timeSpanType = timeSpanType;
		this.intervalType = intervalType;
		this.intervalLength = intervalLength;
		this.units = new HashMap<String, String>();
		this.signalsValues = new LinkedHashMap<String, ArrayList<Float>>();			
	    timeStamps = new ArrayList<Long>();
	    	    
	    // A year span counts calendar fields instead of fixed divisions, because months and years
	    // vary in length; a year span with any interval type other than month, week or day is
	    // rejected.
	    if (timeSpanType.equals(TimeType.YEAR)){
	    	if (intervalType.equals(TimeType.MONTH)){
	    		// Slots start at multiples of intervalLength up to the calendar's largest month
	    		// index; with a Gregorian maximum of 11 and intervalLength 3, i runs 0, 3, 6, 9
	    		// and four slots are added at positions 0 to 3.
	    		for (int i =0;i <= Calendar.getInstance().getMaximum(Calendar.MONTH); i+=intervalLength){
	    			timeStamps.add(i/intervalLength,(long) 0); 	    	
	    		}
	    	}else if (intervalType.equals(TimeType.WEEK)){
	    		// Week numbers start at 1 while i starts at 0; toInterval subtracts 1 from the
	    		// week before dividing, so week 1 falls in slot 0.
	    		for (int i =0;i <= Calendar.getInstance().getMaximum(Calendar.WEEK_OF_YEAR); i+=intervalLength){
	    			timeStamps.add(i/intervalLength,(long) 0); 	    	
	    		}	    	
	    	}else if (intervalType.equals(TimeType.DAY)){
	    		for (int i =0;i <= Calendar.getInstance().getMaximum(Calendar.DAY_OF_YEAR); i+=intervalLength){
	    			timeStamps.add(i/intervalLength,(long) 0); 	    	
	    		}
	    	}
	    	else{
				throw new Exception("The number of samples per timeSpan is too large");
	    	}
	    }else
	    {
		    // For fixed-length spans the loop steps by one slot width in getVal units; with a span
		    // value of 3600, an interval value of 60 and intervalLength 5, the step is 300 and
		    // twelve slots are added, indexed 0 to 11.
		    for (int i =0;i < timeSpanType.getVal(); i+=intervalLength*intervalType.getVal()){
		    	timeStamps.add(i/intervalLength/intervalType.getVal(),(long) 0); 
		    }
	    }
	    // size is fixed here; set relies on it to allocate each signal's list.
	    size = timeStamps.size();
	}
	
	public String getName(){
		return name;
	}
	
	public String getUnits(String signalName){
		return units.get(signalName);
	}
	
	/**
	 * Returns the time of the latest write to the slot that time maps to, not time itself; 0 if
	 * nothing was written there.
	 */
	public long getTimeStamp(long time){
		return timeStamps.get(toInterval(time));
	}
	
	public LinkedHashMap<Integer,Long> getTimeStampsHash(){
		LinkedHashMap<Integer, Long> ret = new LinkedHashMap<Integer,Long>();
		for (int i=0; i< timeStamps.size();i++)
			ret.put(i, timeStamps.get(i));
		return ret;
	}
	
	/**
	 * An unknown signal gives an empty map rather than null.
	 */
	public LinkedHashMap<Integer, Float> getValuesHash(String signalName){
		LinkedHashMap<Integer, Float> ret = new LinkedHashMap<Integer, Float>();
		if (!signalsValues.containsKey(signalName)){
			return ret;
		}
		ArrayList<Float> signal = signalsValues.get(signalName);
		for (int i=0; i< signal.size();i++)
			ret.put(i, signal.get(i));
		return ret;
	}
   	
	/**
	 * Unknown signals read as 0; a known signal's unwritten slot reads as the -0.0f filler from
	 * set.
	 */
	public float get(String signalName, long time){
		
		if (signalsValues.containsKey(signalName))
			return signalsValues.get(signalName).get(toInterval(time));
		
		return 0f;
	}
	
	public String toString(){
		String ret = "SingnalSample: " + name +" timeSpanType: " + timeSpanType + 
		" intervalType: " + intervalType + " invervalLength: " + intervalLength + 
		" units: " + units + "\n"; 
		ret += "timeStamps: [";
		for (int i=0; i< timeStamps.size( ); i++)
			ret += i + "=" + timeStamps.get(i)+ ", ";  
		ret += "]\n";
		for (String signal : signalsValues.keySet() ){
			 ret += signal + ": [";
			 for (int i=0;i < signalsValues.get(signal).size(); i++)
				ret += i+"=" + signalsValues.get(signal).get(i) + ", ";
			 ret += "]\n";
		 }	
		return ret;
	}
	
	/**
	 * numIntervals counts interval-type units, so it is divided by intervalLength to get a slot
	 * count, and the current slot is left out. With index 5, numIntervals 6 and intervalLength 2,
	 * the start is 2 and slots 2 to 4 are returned; a start below 0 is clamped to slot 0. The
	 * result is a new list, so callers cannot change the stored one through it.
	 */
	public Collection<Float> getValuesSubsetPast(String signalName, Long time, int numIntervals){	    
		if (signalsValues.containsKey(signalName)){
			int index = toInterval(time);
			if (index - numIntervals/intervalLength < 0)
				return new ArrayList<Float>(signalsValues.get(signalName).subList(0, index));
			return new ArrayList<Float>(signalsValues.get(signalName).subList(index - numIntervals/intervalLength, index));	    
		}
	    else
	    	return new ArrayList<Float>();
	}
	
	/**
	 * Same slot window as getValuesSubsetPast, applied to the shared timestamps.
	 */
	public Collection<Long> getTimeStampSubsetPast(Long time, int numIntervals){
		int index = toInterval(time);	    
	    if (index - numIntervals/intervalLength < 0)
			return new ArrayList<Long>(timeStamps.subList(0, index));
		return new ArrayList<Long>(timeStamps.subList(index - numIntervals/intervalLength, index));
	}
	
	/**
	 * The first write to a signal fills all size slots with -0.0f, which isSet treats as unset
	 * because -0.0f compares equal to 0.
	 */
	public boolean set(String signalName,Long time,float val, String unit){
		int key = toInterval(time);
		if (!signalsValues.containsKey(signalName)){
			signalsValues.put(signalName, new ArrayList<Float>(size));
			for (int i=0;i< size;i++){
				signalsValues.get(signalName).add(-0.0f);
			}
		}
		ArrayList<Float> values = signalsValues.get(signalName);
		// A slot index at or past the list length cannot be stored; the call prints a message and
		// returns false without touching timeStamps or units.
		if (values.size() <= key){
			System.out.println("There's something wrong with the timeline!!");
			return false;
		}
		values.set(key, val);
		// The timestamp slot is shared, so writing one signal also changes the timestamp seen for
		// every other signal in this slot.
		timeStamps.set(key,time);
		units.put(signalName, unit);
		return true;
	}
	
	/**
	 * Has this signal been written to?
	 */
	public boolean exists(String signalName){
		return signalsValues.containsKey(signalName);
	}

	/**
	 * A copy of every slot of the signal, oldest first; null for an unknown signal.
	 */
	public Collection<Float> getValues(String signalName){
		if (!signalsValues.containsKey(signalName))
			return null;
		return new ArrayList<Float>(signalsValues.get(signalName));
	}

	/**
	 * A slot counts as set only if its value is nonzero, so a stored 0 reads the same as a
	 * never-written slot.
	 */
	public boolean isSet(String signalName, long time){
		if (signalsValues.containsKey(signalName)){
			float status = signalsValues.get(signalName).get(toInterval(time));
			if (status != 0)
				return true;
			return false;
		}
		return false;
	}
	
	/**
	 * Year spans divide the calendar month, week or day directly. Every other span builds an
	 * offset in seconds from the start of the span, read through Calendar.getInstance in its
	 * default time zone, then divides by intervalLength * intervalType.getVal() and floors the
	 * result.
	 */
	private int toInterval(long timeRecorded){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeRecorded);
		int interval = 0;
		if (timeSpanType.equals(TimeType.YEAR)){
			if (intervalType.equals(TimeType.MONTH)){
				Double result = 
					Math.floor((double)c.get(Calendar.MONTH)/intervalLength);
				return result.intValue();
			}else if (intervalType.equals(TimeType.WEEK)){
				Double result = 
					Math.floor((double)(c.get(Calendar.WEEK_OF_YEAR) -1)/intervalLength);
				return result.intValue();
			}else if (intervalType.equals(TimeType.DAY)){
				Double result = 
					Math.floor((double)(c.get(Calendar.DAY_OF_YEAR) - 1)/intervalLength);
				return result.intValue();
			}
		} 
		if (timeSpanType.equals(TimeType.MONTH)){
			if (intervalType.equals(TimeType.WEEK)){
				// Weeks within a month are counted as 7-day blocks from day 1, not as calendar
				// weeks: day 15 gives week 2.
				int week = (c.get(Calendar.DAY_OF_MONTH) - 1) / 7;
				interval =  week * 7 * 24 * 60 * 60; 
		    }else if (intervalType.equals(TimeType.DAY)){
		    	int day = c.get(Calendar.DAY_OF_MONTH) - 1; 
		    	interval = day    * 24 * 60 * 60; 
			}else if (intervalType.equals(TimeType.HOUR)){
		    	int day = c.get(Calendar.DAY_OF_MONTH) - 1; 
		    	int hour = c.get(Calendar.HOUR_OF_DAY);
				interval = day    *       24 * 60 * 60 +
		    	hour *        60 * 60 ; 	    	
			}else if (intervalType.equals(TimeType.MINUTE)){
				int day = c.get(Calendar.DAY_OF_MONTH) - 1; 
				int hour = c.get(Calendar.HOUR_OF_DAY) ;
				int min = c.get(Calendar.MINUTE);
				interval = day    *       24 * 60 * 60 +
					hour *        60 * 60 +
			    	min  *        60 ; 	
			}else if (intervalType.equals(TimeType.SECOND)){
		    	int day = c.get(Calendar.DAY_OF_MONTH) - 1;
		    	int hour = c.get(Calendar.HOUR_OF_DAY) ;
		    	int min = c.get(Calendar.MINUTE) ;
		    	int sec = c.get(Calendar.SECOND) ;   
		    	interval = day  *       24 * 60 * 60 +
		    	hour *       60 * 60 +
		    	min  *       60           +
		    	sec;
			}
		}else if (timeSpanType.equals(TimeType.WEEK)){
			if (intervalType.equals(TimeType.DAY)){
				// DAY_OF_WEEK is 1 for Sunday, so the week span starts on Sunday.
				int day = c.get(Calendar.DAY_OF_WEEK) - 1;
				interval =  day    * 24 * 60 * 60; 
		    }else if (intervalType.equals(TimeType.HOUR)){
		    	int day = c.get(Calendar.DAY_OF_WEEK) - 1;
		    	int hour = c.get(Calendar.HOUR_OF_DAY);
				interval =  day    *       24 * 60 * 60 +
		    	hour *        60 * 60 ;
			}else if (intervalType.equals(TimeType.MINUTE)){
				int day = c.get(Calendar.DAY_OF_WEEK) - 1;
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE);
				interval =  day    *       24 * 60 * 60 +
					hour *        60 * 60 +
			    	min  *        60 ;
			}else if (intervalType.equals(TimeType.SECOND)){
				int day = c.get(Calendar.DAY_OF_WEEK) - 1;
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int min = c.get(Calendar.MINUTE) ;
		    	int sec = c.get(Calendar.SECOND) ;
				interval = day    *       24 * 60 * 60 +
		    	hour *        60 * 60 +
		    	min  *        60           +
		    	sec;
			}							 
		} else if (timeSpanType.equals(TimeType.DAY)){
			if (intervalType.equals(TimeType.HOUR)){
		    	int hour = c.get(Calendar.HOUR_OF_DAY) ;
				interval =  hour * 60 * 60 ; 
		    }else if (intervalType.equals(TimeType.MINUTE)){
				int hour = c.get(Calendar.HOUR_OF_DAY) ;
				int min = c.get(Calendar.MINUTE);
				interval = hour *        60 * 60 +
			    	min  *        60 ;
			}else if (intervalType.equals(TimeType.SECOND)){
				int hour = c.get(Calendar.HOUR_OF_DAY) ;
				int min = c.get(Calendar.MINUTE) ;
		    	int sec = c.get(Calendar.SECOND) ;
				interval =    hour *       60 * 60 +
		    	min  *        60           +
		    	sec;
			}							 
		}else if (timeSpanType.equals(TimeType.HOUR)){
			if (intervalType.equals(TimeType.MINUTE)){
				int min = c.get(Calendar.MINUTE);
				interval =  min  *        60 ;
			}else if (intervalType.equals(TimeType.SECOND)){
				int min = c.get(Calendar.MINUTE) ;
		    	int sec = c.get(Calendar.SECOND) ;
				interval =    
		    	min  *        60           +
		    	sec;
			}	
		} else if (timeSpanType.equals(TimeType.MINUTE)){
			if (intervalType.equals(TimeType.SECOND)){
		    	int sec = c.get(Calendar.SECOND) ;
				interval = sec;						
			}
		}
		if (DEBUG){
			System.out.println("interval: " + interval);
			System.out.println("divisor: " + intervalLength*intervalType.getVal());
		}
		// With a day span, minute intervals, intervalLength 15 and a time of 10:37, interval is
		// 38220; if intervalType.getVal() were 60 the divisor is 900 and the slot is 42. A span
		// and interval pair not handled above leaves interval at 0 and maps to slot 0.
		Double result = (double)interval/(intervalLength*intervalType.getVal());
		result = Math.floor(result);
		return result.intValue();
	}
}
