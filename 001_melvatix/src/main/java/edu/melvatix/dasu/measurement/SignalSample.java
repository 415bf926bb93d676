/*
 * Holds one reading per fixed-width time slot of a repeating span, such as six-hour slots of a day
 * or four-month slots of a year. The constructor checks the span, the interval type and the length
 * against each other and against the configured entry limit. It then pre-fills every slot with -1
 * in two parallel maps keyed by slot index. set, get, isSet and getTimeStamp all map a millisecond
 * time to a slot through toInterval, which reads calendar fields in the default time zone. A slot
 * therefore keeps only the latest reading taken at that point of any span.
 */
package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.measurement.types.TimeType;
import edu.melvatix.dasu.DasuConfiguration;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SignalSample implements Serializable {
  private static final long serialVersionUID = 1221642255540144145L;
  private String name;
  private TimeType timeSpanType;
  private TimeType intervalType;
  private int intervalLength;
  /**
   * Slot index to latest value; -1 marks a slot not yet set, and insertion order keeps the keys
   * ascending from 0.
   */
  private LinkedHashMap<Integer, Float> values;
  /**
   * Slot index to the millisecond time of the reading held in values, or -1; built with the same
   * keys as values.
   */
  private LinkedHashMap<Integer, Long> timeStamps;
  /**
   * When true, the constructor and toInterval print their inputs and intermediate numbers to
   * standard output.
   */
  private static boolean DEBUG = false;
  private String units;

  public SignalSample(String signalName, TimeType timeSpanType, TimeType intervalType,
      int intervalLength, String units) throws Exception {
    if (DEBUG) {
      System.out.println("DEBUG: New SignalSample(): ");
      System.out.println("timeSpanType: " + timeSpanType);
      System.out.println("intervalType: " + intervalType);
      System.out.println("intervalLength: " + intervalLength);
    }
    this.name = signalName;

    // check if timespan is greater than intervalType
    if (timeSpanType.getVal() <= intervalType.getVal()) {
      // The span must be strictly longer than one unit of the interval type, so a DAY span with a
      // DAY interval is rejected.
      throw new Exception("Interval length must be great than intervalType");
    }

    // check if intervalType*intervalLength is greater than timeSpan
    if (intervalType.getVal() * intervalLength > timeSpanType.getVal()) {
      throw new Exception("The number of intervals of the specified type exceed the specified time span");
    }

    // check if the number of samples per timeSpan is within the configured max,
    // so the number of elements in the hashmap does not get very large
    if ((timeSpanType.getVal() / (intervalType.getVal() * intervalLength)) > DasuConfiguration
        .getInstance().getMaxNumEntriesPerHistoricSignal()) {
      // With a DAY span and one-minute intervals the ratio is 86400/60 = 1440 slots, which must
      // not exceed the configured maximum.
      throw new Exception("The number of samples per timeSpan is too large");
    }

    // If things checked out, fill in the other variables
    this.timeSpanType = timeSpanType;
    this.intervalType = intervalType;
    this.intervalLength = intervalLength;
    this.units = units;

    this.values = new LinkedHashMap<Integer, Float>();
    this.timeStamps = new LinkedHashMap<Integer, Long>();

    // Create the hashmap for values and timeRecorded (Time since epoch in ms).
    // The key of the hashmap is the
    // interval in timeSpanType this Signal is measured at.
    // For example, for a timeSpan of Year, intervalType of Month, and
    // intervalLength of 4 months, the key
    // values will be Jan = 0, May = 1 Sept = 2
    if (timeSpanType.equals(TimeType.YEAR)) {
      // to be more precise, add code that checks the intervalType (if Month
      // must fit within a quarter); (if Day must fit within month)
      if (intervalType.equals(TimeType.MONTH)) {
        // Keys run from 0 up to the calendar's largest month index divided by intervalLength, one
        // key per group of intervalLength months.
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i <= cal.getMaximum(Calendar.MONTH); i = i + intervalLength) {
          values.put(i / intervalLength, -1f);
          timeStamps.put(i / intervalLength, -1L);
        }
      } else if (intervalType.equals(TimeType.WEEK)) {
        // Is this exactly correct for all timezones/Locales?
        Calendar cal = Calendar.getInstance();
        // Slot k covers weeks k*intervalLength+1 to (k+1)*intervalLength, which matches toInterval
        // subtracting one from WEEK_OF_YEAR.
        for (int i = 0; i <= cal.getMaximum(Calendar.WEEK_OF_YEAR); i = i + intervalLength) {
          values.put(i / intervalLength, -1f);
          timeStamps.put(i / intervalLength, -1L);
        }
      } else if (intervalType.equals(TimeType.DAY)) {
        Calendar cal = Calendar.getInstance();
        // Days use the same stepping; with intervalLength 7, day 100 of the year falls in slot
        // 99/7 = 14.
        for (int i = 0; i <= cal.getMaximum(Calendar.DAY_OF_YEAR); i = i + intervalLength) {
          values.put(i / intervalLength, -1f);
          timeStamps.put(i / intervalLength, -1L);
        }
      } else {
        // Any interval type other than MONTH, WEEK or DAY under a YEAR span is rejected here.
        throw new Exception("The number of samples per timeSpan is too large");
      }
    } else {
      // Other spans are cut into slots of intervalLength*intervalType seconds. For a DAY span with
      // HOUR intervals of length 6 the width is 21600, so i takes 0, 21600, 43200 and 64800, and
      // keys 0 to 3 are created.
      for (int i = 0; i < timeSpanType.getVal(); i = i + (intervalLength * intervalType.getVal())) {
        values.put(i / (intervalLength * intervalType.getVal()), -1f);
        timeStamps.put(i / (intervalLength * intervalType.getVal()), -1L);
      }
    }
    // Prints each created slot key to standard output, whatever DEBUG is set to.
    for (int k : values.keySet()) {
      System.out.println("index: " + k);
    }

  }

  public String getName() {
    return this.name;
  }

  public String getUnits() {
    return this.units;
  }

  /**
   * Returns the stored time of the slot that time falls in, or -1 if unset. If the slot is missing
   * from the map, unboxing the null result throws NullPointerException.
   */
  public long getTimeStamp(long time) {
    return this.timeStamps.get(toInterval(time));
  }
  
  /**
   * Returns the internal map itself, so changes made by a caller alter this sample.
   */
  public HashMap<Integer,Long> getTimeStampsHash() {
    return this.timeStamps;
  }

  /**
   * Also the live internal map, not a copy.
   */
  public HashMap<Integer,Float> getValuesHash() {
    return this.values;
  }

  /**
   * Returns -1 for an unset slot, and throws NullPointerException for a slot missing from the map,
   * as getTimeStamp does.
   */
  public float get(long time) {
    return this.values.get(toInterval(time));
  }

  @Override
  public String toString() {
    String ret;
    ret = "SingnalSample: " + this.name + " timeSpanType: " + this.timeSpanType + " intervalType: "
        + this.intervalType + " invervalLength: " + this.intervalLength + " units: " + this.units
        + "\n";
    ret = ret + this.values + "\n";
    ret = ret + this.timeStamps + "\n";
    return ret;
  }

  /**
   * Stores val and time in the slot for time, overwriting whatever an earlier span left there.
   * Returns false and changes nothing when toInterval yields a key the constructor did not create.
   */
  public boolean set(long time, float val) {

    int key = toInterval(time);

    if (!this.values.containsKey(key)) {
      System.out.println("There's something wrong with the timeline!!");
      return false;
    } else {
      this.values.put(key, val);
      this.timeStamps.put(key, time);
      return true;
    }
  }

  /**
   * Treats -1 as empty, so a stored reading of exactly -1 also counts as unset.
   */
  public boolean isSet(long time) {
    int key = toInterval(time);
    if (this.values.containsKey(key) && this.values.get(key) != -1f) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Maps a millisecond time to a slot index using the default time zone. YEAR spans divide the
   * zero-based month, week or day of the year directly by intervalLength. Every other span first
   * turns the calendar fields into seconds since the start of the span, then floor-divides by the
   * slot width.
   */
  private int toInterval(long timeRecorded) {

    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(timeRecorded);

    int interval = 0;

    if (timeSpanType.equals(TimeType.YEAR)) {
      if (intervalType.equals(TimeType.MONTH)) {
        Double result = Math.floor((c.get(Calendar.MONTH)) / (double) intervalLength);
        return result.intValue();
      } else if (intervalType.equals(TimeType.WEEK)) {
        Double result = Math.floor((c.get(Calendar.WEEK_OF_YEAR) - 1) / (double) intervalLength);
        return result.intValue();
      } else if (intervalType.equals(TimeType.DAY)) {
        Double result = Math.floor((c.get(Calendar.DAY_OF_YEAR) - 1) / (double) intervalLength);
        return result.intValue();
      }
    }

    if (timeSpanType.equals(TimeType.MONTH)) {
      if (intervalType.equals(TimeType.WEEK)) {
        // Days 1-7 are week 0, days 8-14 are week 1, and so on. Day 15 gives week 2 and 1209600
        // seconds, which is slot 2 for a one-week interval.
        int week = (c.get(Calendar.DAY_OF_MONTH) - 1) / 7;
        interval = week * 7 * 24 * 60 * 60;
      } else if (intervalType.equals(TimeType.DAY)) {
        int day = c.get(Calendar.DAY_OF_MONTH) - 1;
        interval = day * 24 * 60 * 60;
      } else if (intervalType.equals(TimeType.HOUR)) {
        int day = c.get(Calendar.DAY_OF_MONTH) - 1;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        interval = day * 24 * 60 * 60 + hour * 60 * 60;
      } else if (intervalType.equals(TimeType.MINUTE)) {
        int day = c.get(Calendar.DAY_OF_MONTH) - 1;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        interval = day * 24 * 60 * 60 + hour * 60 * 60 + min * 60;
      } else if (intervalType.equals(TimeType.SECOND)) {
        int day = c.get(Calendar.DAY_OF_MONTH) - 1;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        interval = day * 24 * 60 * 60 + hour * 60 * 60 + min * 60 + sec;
      }
    } else if (timeSpanType.equals(TimeType.WEEK)) {
      if (intervalType.equals(TimeType.DAY)) {
        // DAY_OF_WEEK is 1 for Sunday, so Sunday is day 0 of a week span.
        int day = c.get(Calendar.DAY_OF_WEEK) - 1;
        interval = day * 24 * 60 * 60;
      } else if (intervalType.equals(TimeType.HOUR)) {
        int day = c.get(Calendar.DAY_OF_WEEK) - 1;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        interval = day * 24 * 60 * 60 + hour * 60 * 60;
      } else if (intervalType.equals(TimeType.MINUTE)) {
        int day = c.get(Calendar.DAY_OF_WEEK) - 1;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        interval = day * 24 * 60 * 60 + hour * 60 * 60 + min * 60;
      } else if (intervalType.equals(TimeType.SECOND)) {
        int day = c.get(Calendar.DAY_OF_WEEK) - 1;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        interval = day * 24 * 60 * 60 + hour * 60 * 60 + min * 60 + sec;
      }
    } else if (timeSpanType.equals(TimeType.DAY)) {
      if (intervalType.equals(TimeType.HOUR)) {
        int hour = c.get(Calendar.HOUR_OF_DAY);
        interval = hour * 60 * 60;
      } else if (intervalType.equals(TimeType.MINUTE)) {
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        interval = hour * 60 * 60 + min * 60;
      } else if (intervalType.equals(TimeType.SECOND)) {
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        interval = hour * 60 * 60 + min * 60 + sec;
      }
    } else if (timeSpanType.equals(TimeType.HOUR)) {
      if (intervalType.equals(TimeType.MINUTE)) {
        int min = c.get(Calendar.MINUTE);
        interval = min * 60;
      } else if (intervalType.equals(TimeType.SECOND)) {
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);
        interval = min * 60 + sec;
      }
    } else if (timeSpanType.equals(TimeType.MINUTE)) {
      if (intervalType.equals(TimeType.SECOND)) {
        int sec = c.get(Calendar.SECOND);
        interval = sec;
      }
    }

    if (DEBUG) {
      System.out.println("interval: " + interval);
      System.out.println("divisor: " + (intervalLength * intervalType.getVal()));
    }
    // A span and interval pair with no branch above leaves interval at 0, which maps to slot 0.
    // Example: a DAY span with HOUR intervals of length 6 at 14:30 gives interval 52200, and
    // 52200/21600 floors to slot 2.
    Double result = Math.floor((double) interval / (intervalLength * intervalType.getVal()));
    return result.intValue();
  }
}
