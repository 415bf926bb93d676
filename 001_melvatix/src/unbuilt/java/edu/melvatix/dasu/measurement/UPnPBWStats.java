/*
 * Keeps a bounded, newest-first history of UPnP traffic counter samples in one shared instance and
 * derives transfer rates from it. add puts each sample at the front and drops the oldest once
 * there are more than MAX_NUM_ENTRIES. It also keeps a copy of the very first sample as a
 * baseline, notifies listeners and updates the status text. The rate methods pick the samples in a
 * time window with getDataBetween and turn each pair of neighbouring samples into bytes per
 * second, reported as a percentile or as the maximum. UPnPBWData is the sample record; calculate
 * fills its delta fields against the previous sample.
 */
package edu.melvatix.dasu.measurement;

import com.azureus.plugins.aznetmon.main.DataListener;

import edu.melvatix.dasu.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math.stat.univariate.rank.Percentile;

public class UPnPBWStats {
  public static long INTERVAL = 30000L;
  public static int MAX_NUM_ENTRIES = 100;
  public static final String PLUGIN_MAP_NAME = "plugin.versionserver.data";
  /**
   * Created when the class loads, so getInstance never returns null.
   */
  private static UPnPBWStats instance = new UPnPBWStats(INTERVAL);

  /**
   * Index 0 is the newest sample; after each add the list holds at most MAX_NUM_ENTRIES entries.
   */
  private List<UPnPBWData> bwMeasurementDataList;
  private List dataListeners;
  /**
   * Copy of the first sample ever added; it remains after that sample is trimmed from the list.
   */
  private UPnPBWData baseBWData = null;
  private String status;


  public static synchronized UPnPBWStats getInstance()
  {
    return instance;
  }

  private UPnPBWStats(long interval)
  {
    bwMeasurementDataList = new ArrayList<UPnPBWData>();
    dataListeners = new ArrayList();
    status = "Initial data is zero. Collection is 10 min interval.";
  }

  public void setStatus(String _status) {
    status = _status;
  }

  public String getStatus() {
    return status;
  }

  public void add(UPnPBWData d)  {
    bwMeasurementDataList.add(0, d);
    if (baseBWData == null) {
      // A new object holds the baseline, so later changes to d's fields don't alter it.
      baseBWData = new UPnPBWData(d.timeRecorded, d.totalBytesSent,
          d.totalBytesReceived, 
          d.numberOfActiveConnections,
          d.totalPacketsSent,
          d.totalPacketsReceived,
          d.uptime);
    }
    // Removing one entry is enough because each add grows the list by exactly one.
    if (bwMeasurementDataList.size() > MAX_NUM_ENTRIES) {
      bwMeasurementDataList.remove(bwMeasurementDataList.size() - 1);
    }
    // Listeners run after the list is updated, so getMostRecent already returns the new sample to
    // them.
    update();
    setStatus("Last measurement at "+ Util.currentGMTTime()+". Next update in "+INTERVAL/1000L + " minutes");
  }

  public UPnPBWData getMostRecent() {
    if (bwMeasurementDataList.size() > 0)
      return ((UPnPBWData) bwMeasurementDataList.get(0));
    else
      return null;
  }

  public UPnPBWData getBaseBWData() {
    return baseBWData;
  }

  /**
   * Scans from oldest to newest and returns the first sample within 5 seconds of time. The
   * millisecond gap is integer-divided by 1000, so gaps up to 5999 ms match. Returns null if no
   * sample matches.
   */
  public UPnPBWData getValAroundTime(long time) {
    UPnPBWData bwData = null;
    if (bwMeasurementDataList.size() > 0) {
      for (int i = bwMeasurementDataList.size()-1; i >= 0; i--) {
        if ( (Math.abs(bwMeasurementDataList.get(i).timeRecorded - time )/1000L) <= 5) {
          bwData = bwMeasurementDataList.get(i);
          return bwData;
        }
      }
    }
    return bwData;
  }

  /**
   * Returns up to n samples, newest first. With no samples, or with n of 0, it returns a
   * one-element array holding a fresh sample stamped now with -1 counters.
   */
  public UPnPBWData[] getMostRecent(int n) {
    int size = bwMeasurementDataList.size();
    if (n < size) {
      size = n;
    }
    if (size == 0) {
      UPnPBWData[] def = new UPnPBWData[1];
      def[0] = new UPnPBWData();
      return def;
    }

    UPnPBWData[] retVal = new UPnPBWData[size];
    for (int i = 0; i < size; i++) {
      retVal[i] = ((UPnPBWData) (bwMeasurementDataList.get(i)));
    }

    return retVal;
  }

  /**
   * Keeps the samples whose timeRecorded lies between first and last, both ends included, in the
   * list's newest-first order.
   */
  private ArrayList<UPnPBWData> getDataBetween(long first, long last) {
    ArrayList<UPnPBWData> retVal = new ArrayList<UPnPBWData>();
    UPnPBWData data;

    Iterator<UPnPBWData> iter = bwMeasurementDataList.iterator();
    while (iter.hasNext()) {
      data = iter.next();
      if ( (data.timeRecorded >= first) && (data.timeRecorded <= last)) {
        retVal.add(data);
      }
    }

    return retVal;
  }

  /**
   * Each neighbouring pair gives the newer bytes sent minus the older, divided by the millisecond
   * gap. The percentile of these rates, on Percentile's 0-100 scale, is multiplied by 1000 to give
   * bytes per second. Example: 600000 bytes over 30000 ms is 20 bytes/ms, reported as 20000.
   */
  public Double getPercentileUploadBetween(long first, long last, float percentile) {
    ArrayList<UPnPBWData> vals = getDataBetween(first, last);
    // n samples give n-1 rates; Math.max keeps the length at 0 when the window is empty.
    double v[] = new double[Math.max(0, vals.size() - 1)];
    Double currSent = 0D;
    Long currTimeSpan = 1L;

    for (int i = 0; i < vals.size()-1; i++) {
      currSent = (double) (vals.get(i).totalBytesSent - vals.get(i+1).totalBytesSent);
      currTimeSpan = vals.get(i).timeRecorded - vals.get(i+1).timeRecorded;
      v[i] = (currSent/currTimeSpan);
    }

    Percentile pt = new Percentile();
    pt.setPercentile(percentile);
    return (pt.evaluate(v)*1000);
  }

  /**
   * Same calculation as getPercentileUploadBetween, using bytes received.
   */
  public Double getPercentileDownloadBetween(long first, long last, float percentile) {
    ArrayList<UPnPBWData> vals = getDataBetween(first, last);
    double v[] = new double[Math.max(0, vals.size() - 1)];
    Double currReceived = 0D;
    Long currTimeSpan = 1L;

    for (int i = 0; i < vals.size()-1; i++) {
      currReceived = (double) (vals.get(i).totalBytesReceived - vals.get(i+1).totalBytesReceived);
      currTimeSpan = vals.get(i).timeRecorded - vals.get(i+1).timeRecorded;
      v[i] = (currReceived/currTimeSpan);
    }

    Percentile pt = new Percentile();
    pt.setPercentile(percentile);
    return (pt.evaluate(v)*1000);
  }


  /**
   * Returns the largest pair rate in bytes per second, skipping pairs with no time between them.
   * With fewer than two samples, or no rate above -1, the start value remains, so the result is
   * -1000.
   */
  public Double getFastestUploadBetween(long first, long last) {
    ArrayList<UPnPBWData> vals = getDataBetween(first, last);
    Long timeSpan = 1L;
    Double currSent = 0D;
    Long currTimeSpan = 1L;
    Double ret = new Double(-1);

    for (int i = 0; i < vals.size()-1; i++) {
      currSent = (double) (vals.get(i).totalBytesSent - vals.get(i+1).totalBytesSent);
      currTimeSpan = vals.get(i).timeRecorded - vals.get(i+1).timeRecorded;
      if (currTimeSpan != 0 && timeSpan != 0) {
        if (currSent/currTimeSpan > ret) {
          ret = (currSent/currTimeSpan);
        }
      }
    }
    return ret*1000;
  }

  /**
   * Counterpart of getFastestUploadBetween for bytes received, with the same -1000 result when no
   * pair qualifies.
   */
  public Double getFastestDownloadBetween(long first, long last) {
    ArrayList<UPnPBWData> vals = getDataBetween(first, last);
    Long timeSpan = 1L;
    Double currReceived = 0D;
    Long currTimeSpan = 1L;
    Double ret = new Double(-1);

    for (int i = 0; i < vals.size()-1; i++) {
      currReceived = (double) (vals.get(i).totalBytesReceived - vals.get(i+1).totalBytesReceived);
      currTimeSpan = vals.get(i).timeRecorded - vals.get(i+1).timeRecorded;
      if (currTimeSpan != 0 && timeSpan != 0) {
        if (currReceived/currTimeSpan > ret) {
          ret = (currReceived/currTimeSpan);
        }
      }
    }
    return ret*1000;
  }

  /**
   * Calls update on each DataListener in the list, in list order.
   */
  public synchronized void update()   {
    int size = dataListeners.size();
    for (int i = 0; i < size; i++) {
      DataListener dl = (DataListener)dataListeners.get(i);
      dl.update();
    }
  }

  public String toString() {
    String ret = new String();
    UPnPBWData data;

    Iterator<UPnPBWData> iter = bwMeasurementDataList.iterator();
    while (iter.hasNext()) {
      data = iter.next();
      ret = ret.concat(data.toString());
    }

    return ret;
  }

  //nested static class for data
  public static class UPnPBWData {
    public long timeRecorded = 0L;
    public String msg = "";
    /**
     * Counters start at -1, meaning not reported; the delta fields stay 0 until calculate runs.
     */
    public long totalBytesSent = -1L;
    public long totalBytesReceived = -1L;
    public long numberOfActiveConnections = -1L;
    public long totalPacketsSent = -1L;
    public long totalPacketsReceived = -1L;
    public long uptime = -1L;
    public long deltaTime = 0L;
    public long deltaBytesSent = 0L;
    public long deltaBytesReceived = 0L;
    public boolean isDebugMode = false;
    public String[] debugLines = null;

    public UPnPBWData() {
      timeRecorded = Util.currentGMTTime();
    }

    /**
     * Stamps the sample with the current time from Util.
     */
    public UPnPBWData(long sent, long received, long numberOfActiveConnections, long totalPacketsSent, long totalPacketsReceived, long uptime) {
      timeRecorded = Util.currentGMTTime();
      totalBytesSent = sent;
      totalBytesReceived = received;
      this.numberOfActiveConnections = numberOfActiveConnections;
      this.totalPacketsSent = totalPacketsSent;
      this.totalPacketsReceived = totalPacketsReceived;
      this.uptime = uptime;
    }

    /**
     * Keeps the given timestamp, which lets add copy a sample without changing its time.
     */
    public UPnPBWData(long timeRecorded, long sent, long received, long numberOfActiveConnections, long totalPacketsSent, long totalPacketsReceived, long uptime) {
      this.timeRecorded = timeRecorded;
      totalBytesSent = sent;
      totalBytesReceived = received;
      totalBytesReceived = received;
      this.numberOfActiveConnections = numberOfActiveConnections;
      this.totalPacketsSent = totalPacketsSent;
      this.totalPacketsReceived = totalPacketsReceived;
      this.uptime = uptime;
    }

    /**
     * Sets only msg, leaving timeRecorded at 0 and every counter at -1.
     */
    public UPnPBWData(String _msg) {
      msg = _msg;
    }

    /**
     * Fills the deltas against prev: if prev sent 1000 bytes and this sample 4000, deltaBytesSent
     * is 3000. A null prev throws NullPointerException.
     */
    public void calculate(UPnPBWData prev) {
      this.deltaTime = this.timeRecorded - prev.timeRecorded;
      this.deltaBytesSent = this.totalBytesSent - prev.totalBytesSent;
      this.deltaBytesReceived = this.totalBytesReceived - prev.totalBytesReceived;
    }

    public String toString() {
      return (new String("timeRecorded: " + this.timeRecorded + 
          " bytesSent: " + this.totalBytesSent + 
          " bytesReceived: " + this.totalBytesReceived) + "\n");
    }
  }

}
