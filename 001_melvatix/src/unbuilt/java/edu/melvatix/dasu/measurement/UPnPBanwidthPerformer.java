/*
 * Polls a UPnP network device's traffic counters on a plugin timer and feeds each reading into the
 * shared UPnPBWStats history. loop schedules perform periodically, and runOnce schedules it a
 * single time. Each run calls update, which reads the counters through getData, fills the sample's
 * deltas against the newest stored sample and adds it. When the device returns no data, only the
 * stats status text changes.
 */
package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.measurement.UPnPBWStats.UPnPBWData;
import edu.melvatix.dasu.upnp.UPNPDeviceHandler;

import java.util.HashMap;
import java.util.logging.Logger;

import org.gudy.azureus2.plugins.utils.UTTimer;
import org.gudy.azureus2.plugins.utils.UTTimerEvent;
import org.gudy.azureus2.plugins.utils.UTTimerEventPerformer;

public class UPnPBanwidthPerformer implements UTTimerEventPerformer {
  private static final Logger LOGGER = Logger.getLogger(UPnPBanwidthPerformer.class.getName());
  private String platform;
  private String eth;
  private String name;

  public UTTimer timer = null;
  /**
   * The event cancelTimer cancels; loop sets it, and each perform replaces it.
   */
  UTTimerEvent timerEvent = null;

  public UPnPBanwidthPerformer(String eth, String name) {
    this.name = name;
    this.eth = eth;

    platform = Main.getPlatform();
  }

  public void loop(long interval) {
    // Each call creates a new timer, so the timer field holds only the latest one.
    timer = Main.getPluginInterface().getUtilities().createTimer(name, true);
    timerEvent = timer.addPeriodicEvent(interval, this);
  }

  public void runOnce(long interval) {
    timer = Main.getPluginInterface().getUtilities().createTimer(name, true);
    // The one-shot event is not stored, so timerEvent keeps its old value until perform runs.
    timer.addEvent(interval, this);
  }

  public void cancelTimer() {
    LOGGER.info("Cancelling timeEvent!");
    if (timerEvent != null) {
      timerEvent.cancel();
    }
    if (timerEvent != null) {
      timerEvent.cancel();
    }
  }

  public void perform(UTTimerEvent utTimerEvent) {
    // Keeps the latest event so that cancelTimer can cancel it. Before the first run the event
    // stored by loop is used.
    timerEvent = utTimerEvent;
    LOGGER.info("UPNP PERFORM!: " + utTimerEvent.toString());
    update();
  }

  // get UPnP data. If UPnP is not supported return null
  public UPnPBWData getData() {
    UPnPBWData bwData = null;
    // A null map means the device gave no answer, and getData then returns null.
    HashMap<String, String> res = UPNPDeviceHandler.getUPNPDynamicInfo(eth);
    if (res != null) {
      // A counter missing from the map becomes -1. A value that Long.parseLong cannot read throws
      // NumberFormatException out of this method.
      long totalBytesSent = res.containsKey("TotalBytesSent") ?
                            Long.parseLong((String)res.get("TotalBytesSent")) :
                            -1;

      long totalBytesReceived = res.containsKey("TotalBytesReceived") ?
                                Long.parseLong((String)res.get("TotalBytesReceived")) :
                                -1;
      long numberOfActiveConnections = res.containsKey("NumberOfActiveConnections") ?
                                       Long.parseLong((String)res.get("NumberOfActiveConnections")) :
                                       -1;
      long totalPacketsSent = res.containsKey("TotalPacketsSent") ?
                              Long.parseLong((String)res.get("TotalPacketsSent")) :
                              -1;
      long totalPacketsReceived = res.containsKey("TotalPacketsReceived") ?
                                  Long.parseLong((String)res.get("TotalPacketsReceived")) :
                                  -1;
      long uptime = res.containsKey("Uptime") ?
                    Long.parseLong((String)res.get("Uptime")) :
                    -1;
      bwData = new UPnPBWData(totalBytesSent, totalBytesReceived, numberOfActiveConnections,
                              totalPacketsSent, totalPacketsReceived, uptime);
    }
    return bwData;
  }

  public void update() {
    UPnPBWData bwData = getData();
    UPnPBWStats stats = UPnPBWStats.getInstance();

    if (bwData != null) {
      try   {
        // Deltas must be computed before add, because add puts bwData at the front and
        // getMostRecent would then return bwData itself.
        UPnPBWData recent = stats.getMostRecent();
        if (recent != null) {
          bwData.calculate(recent);
        }
        stats.add(bwData);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      stats.setStatus("network device not upnp-capable");
    }
  }

  // local tester
  public static void main(String[] args) {
    String eth = "en1";
    UPnPBanwidthPerformer bwperf = new UPnPBanwidthPerformer(null, eth);
    // A no-op event lets perform run without a plugin timer.
    UTTimerEvent empty = new UTTimerEvent() {
        public void cancel() {}
      };
    bwperf.perform(empty);
    try {
      Thread.sleep(5000);
    } catch (Exception e) {
    }
    bwperf.perform(empty);
    System.out.println(NetstatBWStats.getInstance().getMostRecent().bytesReceived);
  }

}
