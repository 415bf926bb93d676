/*
 * Declares the coordinator operations that measurement code calls: submitting probe tasks and
 * timer jobs, querying DNS servers, public IP, plugin version and environment details, reporting
 * facts and fetching JSON from a server. Every method declares Exception, so callers must catch or
 * pass on any failure.
 */
package edu.melvatix.dasu.measurement;

import org.json.simple.JSONObject;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;

import java.util.ArrayList;
import java.util.Map;

public interface AMCoordinatorV2Interface {
  public boolean addProbeTask(ProbeTask pt) throws Exception;

  public ArrayList<ArrayList<String>> getMyDnsServers() throws Exception;

  public String getMyPublicIp() throws Exception;

  public float getPluginVersion() throws Exception;

  public Map<String, Object> getEnvInfo() throws Exception;

  @Deprecated
  public void commitFeedback(
      String id,
      String name,
      String email,
      String text,
      String userHandle) throws Exception;

  public void commitReportableFact(
      String factType,
      Map<String, Object> fields) throws Exception;

  public JSONObject getJSONObjectFromServer(
      Integer pid,
      String requestString) throws Exception;

  public boolean addTimerJob(
      String timerType,
      FactFireAction fact,
      long time) throws Exception;
}
