package edu.melvatix.dasu.measurement;

import org.json.simple.JSONObject;
import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.asn.AutonomousSystemLookup;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.drools.FactTestResult;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.drools.RuleBasedEngineInterface;
import edu.melvatix.dasu.measurement.ame.AMEManager;
import edu.melvatix.dasu.measurement.scheduler.LimitedQuotaQueue;
import edu.melvatix.dasu.measurement.scheduler.Scheduler;
import edu.melvatix.dasu.measurement.scheduler.SchedulerAggregator;
import edu.melvatix.dasu.measurement.scheduler.UnlimitedQueue;
import edu.melvatix.dasu.measurement.tasks.DasuSubTask;
import edu.melvatix.dasu.measurement.tasks.DasuTask;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.tasks.TestTask;
import edu.melvatix.dasu.measurement.tests.DasuTestModule;
import edu.melvatix.dasu.measurement.types.AlternateType;
import edu.melvatix.dasu.measurement.types.CronjobType;
import edu.melvatix.dasu.measurement.types.DynamicEnumFactory;
import edu.melvatix.dasu.measurement.types.EventType;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.measurement.types.TaskType;
import edu.melvatix.dasu.measurement.types.TestType;
import edu.melvatix.dasu.measurement.types.TimeType;
import edu.melvatix.dasu.netinterface.NetInterfaceClassifier;
import edu.melvatix.dasu.profilers.Profiler;
import edu.melvatix.dasu.signal.holders.HistoricSignalHolder;
import edu.melvatix.dasu.signal.holders.SessionSignalHolder;
import edu.melvatix.dasu.signal.statistics.SignalManipulation;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.timer.CronjobEntry;
import edu.melvatix.dasu.timer.DasuCronScheduler;
import edu.melvatix.dasu.timer.DasuTimerManager;
import edu.melvatix.dasu.util.NetUtils;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;
import edu.melvatix.dasu.util.logging.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * This class implements the Active Measurement Coordinator (AMC) in the Dasu
 * architecture. It manages and schedules measurement module requests to be
 * performed dynamically or based on scheduled intervals.
 * 
 */
public class AMCoordinatorV2 implements Runnable {

  private static boolean active           = false;
  private static boolean pause            = false;
  /**
   * Created on the first getInstance call. stop() resets it, so the next call builds a fresh
   * instance that re-reads the interval and the historic samples.
   */
  private static AMCoordinatorV2 self     = null;
  private static int sleepInterval        = -1;

  /**
   * Filled only by initialize(), which run() calls. Callers that read it earlier see null.
   */
  public static Hashtable<ProbeType, DasuProbeModule<FactProbeResult>> probeModules = null;
  public static Hashtable<TestType, DasuTestModule<? extends FactTestResult>> testModules = null;
  private static HashMap<String, Scheduler> schedulers = new HashMap<String, Scheduler>();
  /**
   * Request markers go to the head and HALT to the tail, and the run loop polls from the head. The
   * deque is also the monitor for wait and notify.
   */
  public static LinkedBlockingDeque<EventType> events     = null;
  /**
   * Event types launched but not yet processed, guarded by synchronizing on the set itself. Two
   * launches of one type share one entry, so the first processed result of that type clears it.
   */
  private static Set<EventType> dispatchedEvents           = null;
  private static Map<String, HistoricSignalHolder> historicSamples = null;
  /**
   * Kept in memory only, one holder per name. Lost when Dasu restarts.
   */
  private static Map<String, SessionSignalHolder> sessionSamples = new Hashtable<String, SessionSignalHolder>();
  public static Profiler profiler = null;

  /**
   * Constructor.
   */
  private AMCoordinatorV2() {
    Logging.debug("START","starting Probe modules");
    // Read once per instance. run() uses it in seconds, as sleepInterval * 1000 ms.
    sleepInterval = DasuConfiguration.getInstance().getAMCSleepInterval();
    // The historic sample methods below use this map, so the instance must be constructed before
    // they are called.
    historicSamples = DasuManager.getPersistentDataManager().getHistoricSamplesV2();
  }

  /**
   * Returns the singleton instance of the AMCoordinator class.
   * 
   * @return The instance of the class.
   */
  public static AMCoordinatorV2 getInstance() {
    if (self == null) {
      self = new AMCoordinatorV2();
    }
    return self;
  }

  public static void profile(Profiler p){
    // Passing null turns profiling off, since every hook checks for null.
    profiler = p;
  }

  /**
   * Initializes the entire measurement module infrastructure before it can perform
   * tests, including modules for different test types (HTTP, Ping, etc.), scheduling
   * and execution mechanisms.
   */
  private static void initialize() {
    // Init data structure
    probeModules = new Hashtable<ProbeType, DasuProbeModule<FactProbeResult>>();
    testModules = new Hashtable<TestType, DasuTestModule<? extends FactTestResult>>();
    events = new LinkedBlockingDeque<EventType>();
    dispatchedEvents = new HashSet<EventType>();

    // Only failures that escape module loading (such as reading the default properties file) or
    // scheduler setup reach this catch. On failure Dasu is unloaded and active stays false, so the
    // run loop exits at once.
    try {
      startDasuAmProbeModules();
      // Must run after the probe modules are loaded, because one queue is built per loaded probe
      // type.
      initSchedulers();
    } catch (Exception e) {
      Logging.error("STOP: Probe Modules could not be loaded.. abort loading dasu...");
      Main.dasuUnload();
      return;
    }
    // Set only on success. run() loops only while this is true.
    setActive(true);
  }

  /**
   * This method is responsible for loading and starting all of the probe modules that Dasu uses.
   * It retrieves a list of available modules, the classes they are defined in, and additional 
   * parameters they may require, and loads them with appropriate configurations.
   * 
   * @throws IOException Thrown if the properties file cannot be loaded.
   */
  private static void startDasuAmProbeModules() throws IOException {
    Properties map = DasuConfiguration.getInstance().getProbeModulesProperties();
    // The bundled probe.modules.properties is used only when the configuration supplies no
    // entries.
    if (map.size() == 0) {
      InputStream in = DasuManager.getDasuClassLoader().getResourceAsStream("probe.modules.properties");
      try {
        map.load(in);
      } finally {
        in.close();
      }
    }
    Logging.info("loading modules: " + map);
    try {
      // First pass: values that contain a comma define probe types that may not be in the enum
      // yet. They must be registered here, before the second loop reads ProbeType.values(), or
      // their modules would never load.
      for (Object probeType : map.keySet()) {
        // A malformed entry, such as one with no ':' or with non-numeric limits, is logged and
        // skipped. The other entries still load.
        try {
          // this is a new probeType, we create dynamically
          if (map.getProperty(probeType.toString()).contains(",")) {                       
            // The expected value format is "<module class>:<max per hour>,<max per minute>". For
            // example, "pkg.SomeModule:60,5" gives 60 per hour and 5 per minute.
            String[] maxVals = map.getProperty(probeType.toString()).split(":")[1].split(",");
            int maxProbesPerHour = Integer.parseInt(maxVals[0]);
            int maxProbesPerMin = Integer.parseInt(maxVals[1]);
            // An existing constant keeps its own limits. The numbers in the file are only used
            // when a new constant is created.
            if (!Util.probeTypeExists(probeType.toString())) {
              Logging.debug("DYNAMIC", "adding a new probeType: %s %i %d", 
                  probeType.toString(), maxProbesPerHour, maxProbesPerMin);
              DynamicEnumFactory.addEnum(ProbeType.class, probeType.toString(), new Class[]{Integer.TYPE, Integer.TYPE}, new Object[]{maxProbesPerHour, maxProbesPerMin});
            }
          }
        }catch(Exception e){
          e.printStackTrace();
          Logging.debug("DYNAMIC", "malformed new probeType, skipping: %s %s", 
              probeType.toString(),
              map.getProperty(probeType.toString()));
        }
      }

      // Module classes are resolved through the system class loader. The default properties file
      // above comes from the Dasu class loader instead.
      ClassLoader cl = ClassLoader.getSystemClassLoader();      
      // A module is created only for enum constants that also have a properties entry. A failure
      // loading one class skips only that probe type.
      for ( ProbeType pt : ProbeType.values() ) {
        try {
          if ( map.containsKey(pt.toString())) {
            Logging.debug("DYNAMIC", "adding: %s", map.getProperty(pt.toString()));
            // The class name is the text before ':'. A value without ':' is used whole as the
            // class name. The class needs a public no-argument constructor for newInstance.
            String probeType = map.getProperty(pt.toString()).split(":")[0];
            probeModules.put(pt, (DasuProbeModule<FactProbeResult>)cl.loadClass(probeType).newInstance());
            Logging.debug("DYNAMIC", "Probe Type: %s", pt.toString());
            Logging.debug("DYNAMIC", "Probe Path: %s", probeType.toString());     
            // Modules are threads. They start as daemons so they do not keep the JVM alive, and a
            // module that is already running is not started again.
            if (!probeModules.get(pt).isAlive()) {
              probeModules.get(pt).setDaemon(true);
              probeModules.get(pt).start();
              Logging.debug("DYNAMIC", "starting: %s version: %f", probeType, probeModules.get(pt).getVersion());
            }
          }          
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stops the execution of all dasu measurement modules.  Interrupts
   * the NDT module unless it is in a timed wait, then instructs all modules to 
   * shutdown.
   */
  private static void stopDasuAmModules() {
    // The null check lets stop() work before initialize() has created the table.
    for (ProbeType pt : ProbeType.values()) {
      if (probeModules != null && probeModules.get(pt) != null 
          && probeModules.get(pt).isAlive()) {
        // NDT is interrupted only when it is not in a timed wait. Every live module is then asked
        // to stop.
        if (pt.equals(ProbeType.NDT) 
            && !probeModules.get(pt).getState().equals(Thread.State.TIMED_WAITING)) {
          probeModules.get(pt).interrupt();
        }
        Logging.debug("STOP", "%s %s", pt.toString(), probeModules.get(pt).getName());
        probeModules.get(pt).stopModule();              
      }
    }
  }

  /**
   * Adds a new Test task to the Active Measurement Coordinator.
   * 
   * @param testType Type of test task to add.
   * @return True if the task was added successfully.
   */
  public static boolean addTestTask(TestType testType) {
    return addTestTask(testType, SourceType.RE, null);
  }

  /**
   * Adds a new Test task to the Active Measurement Coordinator.
   * 
   * @param testType Type of test task to add.
   * @param params Array of parameters for new test task. 
   * @return True if the task was added successfully.
   */
  public static boolean addTestTask(TestType testType, Object[] params) {
    return addTestTask(testType, SourceType.RE, params);
  }

  /**
   * Adds a new Test task to the Active Measurement Coordinator.
   * 
   * @param testType Type of test task to add.
   * @param param Single parameter for new test task. 
   * @return True if the task was added successfully.
   */
  public static boolean addTestTask(TestType testType, Object param) {
    return addTestTask(testType, SourceType.RE, new Object[]{param});
  }

  public static boolean addTestTask(TestType testType, SourceType sourceType, Object[] params) {
    // These two test types are always accepted. All other test types need the Azureus speed test
    // enabled in the configuration, or the call returns false.
    if(testType.equals(TestType.AZUREUS_UPNP) || testType.equals(TestType.FORCE_SEEDING_THROUGH_PORT) 
        || DasuConfiguration.getInstance().isEnableAzureusSpeedTest()) {
      TestTask tt = new TestTask(testType, params, sourceType);
      return addDasuTask(tt);
    } else {
      Logging.warn("DROP: Azureus Speed test disabled at this time...");      
    }
    return false;
  }

  private static void initSchedulers(){
    // The scheduler map is static and survives stop(), so a later run reuses the existing
    // schedulers and queues.
    if (schedulers.size() > 0){
      return;
    }

    // RE scheduler: probe types get unlimited queues; test types get per-minute and per-hour quota
    // queues.
    Scheduler<EventType, DasuTask<DasuSubTask<EventType>>, DasuSubTask<EventType>> reSched = 
        new Scheduler<EventType, DasuTask<DasuSubTask<EventType>>, DasuSubTask<EventType>>();

    // Scheduler for other sources: bounded by the configured maximum bandwidth units, with a quota
    // queue per probe type.
    Scheduler<ProbeType, ProbeTask, ProbeTask.ProbeSubTask> ameSched = 
        new Scheduler<ProbeType, ProbeTask, ProbeTask.ProbeSubTask>(DasuConfiguration.getInstance().getMaxBWUnitConsumption());

    for(ProbeType pt : probeModules.keySet()){
      reSched.addQueue(pt, new UnlimitedQueue<DasuTask<DasuSubTask<EventType>>, DasuSubTask<EventType>>());
      ameSched.addQueue(pt, new LimitedQuotaQueue<ProbeTask, ProbeTask.ProbeSubTask>(pt.getMaxPerMin(), pt.getMaxPerHour()));
    }

    for(TestType tt : testModules.keySet()){
      reSched.addQueue(tt, new LimitedQuotaQueue<DasuTask<DasuSubTask<EventType>>, DasuSubTask<EventType>>(tt.getMaxPerMin(), tt.getMaxPerHour()));
    }

    schedulers.put("RE", reSched);
    schedulers.put("not-RE", ameSched);
    // NULL-source tasks share the RE scheduler's queues.
    schedulers.put("NULL", reSched);

    Logging.debug("AMC", schedulers.get("RE").getQueues().toString());
  }

  /**
   * RE maps to "RE", NULL to "NULL" (the same scheduler object as "RE"), and any other source to
   * "not-RE". Returns null until initSchedulers has run.
   */
  private static Scheduler getScheduler(SourceType st){
    String source = st.equals(SourceType.RE) ? "RE" : "not-RE";
    if(st.equals(SourceType.NULL))
      source = "NULL";
    return schedulers.get(source);
  }

  static boolean disabledMessage = false;

  @SuppressWarnings("unchecked")
  public static boolean addProbeTask(ProbeTask pt){
    Logging.debug("AMC", pt.toJSON().toJSONString());
    return addDasuTask(pt);
  }

  @SuppressWarnings("unchecked")
  public static boolean addProbeTaskUnitTest(ProbeTask pt){
    Logging.debug("AMC", "probe %s", pt.toJSON());
    return addDasuTask(pt);
  }




  /**
   * Returns false for a null task or a source with no scheduler. Otherwise returns whether the
   * scheduler accepted the task, which is false when it refuses the push.
   */
  public static boolean addDasuTask(DasuTask<? extends EventType> dt){

    if(dt==null)
      return false;

    Scheduler sched = getScheduler(dt.getSourceType());

    if(sched==null){
      Logging.error("Queue does not exist " + dt.getSourceType());
      return false;
    }

    // Every source other than RE, including NULL, is forced to priority 0. Only RE tasks keep
    // their own priority.
    if(!dt.getSourceType().equals(SourceType.RE)){
      dt.setPriority(0);
    }

    boolean success = sched.push(dt);

    //update the profiler
    if(profiler!=null && dt instanceof ProbeTask){
      if(success)
        profiler.probeQueued((ProbeTask)dt);
      else
        profiler.probeDenied((ProbeTask)dt);
    }

    if(success){
      // Pushing the marker under the events lock and calling notifyAll wakes a run loop blocked in
      // events.wait.
      synchronized(events){
        Logging.debug("SCHEDULER", "append to events: %s", dt.toJSON());
        // Place the probe request at the front of the event queue
        if(dt.getSourceType().equals(SourceType.RE))
          events.offerFirst(AlternateType.RE_REQUEST);
        else
          events.offerFirst(AlternateType.AME_REQUEST);
        events.notifyAll();
      }
    }
    return success;
  }

  /**
   * Queues a single-address bulk task for the given source. Unless the source is RE, addDasuTask
   * sets its priority to 0.
   */
  public static boolean addLowPriorityProbe(String ip, ProbeType pt, SourceType st){
    ArrayList<String> ipList = new ArrayList<String>();
    ipList.add(ip);
    ProbeTask task = new ProbeTask(-1, -1, 0L, ipList, pt, TaskType.BULK, st);    
    task.sourceType = st;
    return addProbeTask(task);
  }

  public static boolean addPriorityProbe(String ip, ProbeType pt){
    return addPriorityProbe(ip, pt, null);
  }

  public static boolean addPriorityProbe(String ip, ProbeType pt, String target){
    ArrayList<String> ipList = new ArrayList<String>();
    ipList.add(ip);
    ProbeTask task = new ProbeTask(-1, -1, -1L, ipList, pt, TaskType.BULK, SourceType.RE);    
    task.setTarget(target);
    return addPriorityProbe(task);
  }

  /**
   * Forces source RE, whatever the task carried, so it uses the RE scheduler and keeps its
   * priority.
   */
  public static boolean addPriorityProbe(ProbeTask task){
    task.setSourceType(SourceType.RE);
    boolean ret = addProbeTask(task);
    return ret;
  }
  /**
   * Pauses all probe modules other than the given one, and waits for them to confirm.
   * Gives up and attempts a resume after 10 tries.
   */
  private static boolean pauseProbeModulesAndWait(ProbeType except) {
    boolean allPaused = true;
    ProbeType pt = except;
    for (ProbeType probetype : probeModules.keySet()) {
      if(pt==null || !probetype.equals(pt)){
        probeModules.get(probetype).setPause(true);
      }
    }
    // Each round checks the other modules and sleeps 6 s if any is still running. The loop ends
    // after the round where i reaches 10, so there are at most 11 checks.
    int i = 0;
    while(true) {
      allPaused = true;

      for (ProbeType probetype : probeModules.keySet()) {
        if(pt==null || !probetype.equals(pt)){
          allPaused &= probeModules.get(probetype).isPaused();
        }
      }

      if (!allPaused) {
        Logging.debug("AMC", "AMCoordinatorV2.class: Waiting for ProbeModules to pause...");
        try {
          Thread.sleep(6000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      if (i++ >= 10 || allPaused)
        break;
    }

    // if finished w/o all modules paused then resume
    if (!allPaused) {
      Logging.warn("AMC: Not every other probe modules paused within 60 seconds, aborting...");
      resumeProbeModules();
    }
    // The excepted module is always left un-paused so it can run the subtask.
    if(pt!=null){
      probeModules.get(pt).setPause(false);
    }
    return allPaused;
  }

  private static void resumeProbeModules() {
    Logging.warn("AMC: Restarting probe modules...");
    for (ProbeType probetype : probeModules.keySet())
      probeModules.get(probetype).setPause(false);
  }

  /**
   * Launches the given subtask on its probe or test module, pausing the other
   * modules first if its event type requires it.
   * 
   * @param dst The subtask to launch.
   */

  private static void launchEvent(DasuSubTask<? extends EventType> dst){  
    EventType et = dst.getType();
    Logging.debug("AMC", "launching... %s", dst.toString());
    if(et instanceof ProbeType && profiler!=null)
      profiler.probeScheduled((ProbeTask.ProbeSubTask) dst);

    // The subtask has already been polled from its scheduler. If the other modules fail to pause,
    // it is not launched and not recorded as dispatched.
    if(et.isPauseOtherModules()){
      boolean allPaused = true;

      if (et instanceof ProbeType) {
        allPaused = pauseProbeModulesAndWait((ProbeType) et);
      } else {
        allPaused = pauseProbeModulesAndWait(null);
      }

      if(allPaused){
        if (et instanceof ProbeType) {
          probeModules.get((ProbeType)et).probe((ProbeTask.ProbeSubTask) dst);
        } else {
          testModules.get((TestType) et).runTest((TestTask.TestSubTask) dst);
        }

        // While an event that pauses other modules is recorded here, run() skips the
        // scheduled-probe passes. processResult removes the entry.
        synchronized(dispatchedEvents){
          dispatchedEvents.add(et);
        }
      }
    } else {
      if (et instanceof ProbeType) {
        Logging.debug("AMC", et+" "+dst);
        probeModules.get((ProbeType) et).probe((ProbeTask.ProbeSubTask) dst);
      } else {
        testModules.get((TestType)et).runTest((TestTask.TestSubTask) dst);
      }

      synchronized(dispatchedEvents){
        dispatchedEvents.add(et);
      }
    }
  }

  /**
   * Throttling applies only when both the weekly baseline sample "speed_baseline_week_hour_1" and
   * the session sample "netstat_download_hour" exist. Without them the limit never trips.
   */
  private boolean bwLimitExceeded() {

    if (historicSampleExists("speed_baseline_week_hour_1") && 
        historicSampleGetSignalHolder("speed_baseline_week_hour_1").getValues("downloadRate")!=null && 
        historicSampleGetSignalHolder("speed_baseline_week_hour_1").getValues("downloadRateNetstat")!=null && 
        sessionSampleExists("netstat_download_hour") &&
        sessionSampleGetValues("netstat_download_hour")!=null &&
        !sessionSampleGetValues("netstat_download_hour").isEmpty()) {

      Collection<Float> downloadRate = historicSampleGetSignalHolder("speed_baseline_week_hour_1").getValues("downloadRate");
      // Float.equals tells -0.0f from 0.0f, so both zeros are removed from the samples used for
      // the percentile.
      downloadRate.removeAll(Arrays.asList(0.0f, -0.0f));
      Collection<Float> downloadRateNetstat = historicSampleGetSignalHolder("speed_baseline_week_hour_1").getValues("downloadRateNetstat");
      downloadRateNetstat.removeAll(Arrays.asList(0.0f, -0.0f));
      Collection<Float> downloadRateNow = (Collection<Float>)(Collection<?>)sessionSampleGetValues("netstat_download_hour");
      Float downloadRate95 = SignalManipulation.getPercentile(downloadRate, 95);
      Float downloadRateNetstat95 = SignalManipulation.getPercentile(downloadRateNetstat, 95);
      // Only the most recent hourly netstat reading is compared. A reading at or below zero is
      // taken as netstat failing, and the check is skipped.
      Float downloadRateNowLast = downloadRateNow.toArray(new Float[0])[downloadRateNow.size()-1];
      Logging.warn("SCHEDULER: downloadRate95: " + downloadRate95 +
                   " downloadRate95 " + downloadRate95 + 
                   " downloadRateNowLast " + downloadRateNowLast);

      // Sometimes, netstat does not work and defaults to 0, we then skip the bandwidth check
      // Use the larger of the two 95th percentiles as the baseline

      if (downloadRateNowLast <= 0) 
        return false;

      if (downloadRateNetstat95 > downloadRate95)
        downloadRate95 = downloadRateNetstat95;

      // The baseline is the larger of the two 95th percentiles, and the limit trips above 80% of
      // it. Example: percentiles 1000 and 1200 give a baseline of 1200 and a threshold of 960, so
      // a latest reading of 1000 delays probes and 900 does not.
      if (downloadRateNowLast > (downloadRate95 * 0.8)) {
        return true;
      }
    }

    return false;
  }

  private boolean isDispachedStopOtherModulesEvent() {
    boolean stopOtherModulesRequestDispatched = false;
    synchronized(dispatchedEvents){
      for(Iterator<EventType> iter = dispatchedEvents.iterator(); iter.hasNext();){
        EventType et = iter.next();
        if(et.isPauseOtherModules()){
          stopOtherModulesRequestDispatched = true;
        }
      }

      return stopOtherModulesRequestDispatched;

    }
  }

  /**
   * For sources other than RE and NULL, the scheduler polls with an aggregator built from every
   * AME engine. RE and NULL poll without one.
   */
  private void launchScheduledProbes(SourceType sourceType, ProbeType probeType){
    Scheduler sched = getScheduler(sourceType);
    SchedulerAggregator AMEScheds = null;

    if(!sourceType.equals(SourceType.RE) && !sourceType.equals(SourceType.NULL)){
      AMEScheds = new SchedulerAggregator();
      //add the AME schedulers to the aggregator
      for(SourceType st : AMEManager.AMEngines.keySet()){
        AMEScheds.addScheduler(st, AMEManager.AMEngines.get(st));
      }
    }

    Set<ProbeType> probeTypes = new HashSet<ProbeType>();
    // A null probeType means one attempt for every loaded probe type.
    if(probeType==null){
      probeTypes.addAll(probeModules.keySet());
    } else {
      probeTypes.add(probeType);
    }

    StringBuilder sb = new StringBuilder();
    for(ProbeType pt : probeTypes){
      // When the limit trips, the whole pass ends. The remaining types wait for a later round, and
      // the summary log is skipped.
      if (bwLimitExceeded()) {
        Logging.warn("AMC: BW limit exceeded! Delay probe");
        return;
      }

      sb.append("AMC: " + sourceType + " looking for scheduled probe of type: " + 
          pt + " available: " + sched.getQueueSize(pt) + " module idle: " + 
          probeModules.get(pt).isIdle() + " module paused: " + 
          probeModules.get(pt).isPaused() + " minutely allocated: " + 
          sched.getMinutelyAllocated() + "\n");
      // Only an idle, unpaused module gets work, and at most one subtask per type per pass.
      if (probeModules.get(pt).isIdle() && !probeModules.get(pt).isPaused()) {
        ProbeTask.ProbeSubTask pst = 
            (ProbeTask.ProbeSubTask) sched.poll(pt, AMEScheds);
        if(pst!=null){
          Logging.debug("AMC", "from run! launch %s", pst.toJSON());
          launchEvent(pst);
        } else {
          // When nothing is ready, delayed tasks are drained. They are reported to the profiler
          // and counted per type only when a profiler is set.
          Set<Pair<Long, ProbeTask.ProbeSubTask>> delayed = sched.pollDelayedTasks();
          if(delayed.size()>0){
            HashMap<ProbeType, Integer> delayedProbes = new HashMap<ProbeType, Integer>();
            for(Pair<Long, ProbeTask.ProbeSubTask> pp : delayed){
              if(profiler!=null){
                profiler.probeDelayed(pp.getValue());
                if(!delayedProbes.containsKey(pp.getValue().getType())){
                  delayedProbes.put(pp.getValue().getType(), 0);
                }
                delayedProbes.put(pp.getValue().getType(), delayedProbes.get(pp.getValue().getType())+1);                
              }
            }
            Logging.debug("AMC", new StringBuilder("delayed %s").append(delayedProbes.toString()).toString());
          }
        }
      }
    }
    Logging.debug("AMC",  sb.toString());
  }

  /*
   * Method executing the service loop.
   */
  public void run() {
    initialize();

    try {
      // A fixed 5 s delay before the first probe is queued.
      Thread.sleep(5000);
    } catch (InterruptedException e) {
    }

    // Launch an initial NDT2 probe
    addPriorityProbe("", ProbeType.NDT2);

    while (isActive()) {

      /*
       *  Scheduled probes are only launched while no dispatched event
       *  requires the other modules to be paused.
       */ 
      if (!isDispachedStopOtherModulesEvent()) {
        launchScheduledProbes(SourceType.AME, null);
      }

      // Launch all the RE probes that are scheduled for this round
      if (!isDispachedStopOtherModulesEvent()) {
        launchScheduledProbes(SourceType.RE, null);
      }

      if(!isDispachedStopOtherModulesEvent()){
        launchScheduledProbes(SourceType.NULL, null);
      }

      try {
        EventType event = null;

        synchronized (events) {
          // An event is polled instead of waited for when the deque is non-empty or the
          // coordinator is inactive, so a queued HALT is seen without sleeping a full interval.
          if(isActive() && events.isEmpty()) {
            // sleepInterval is in seconds. A wake-up without an event just starts the next round.
            events.wait(sleepInterval * 1000);
          } else {
            event = events.poll();
          }
        }

        // Process an event (if any)
        if (event!=null) {
          if(event.equals(AlternateType.HALT)){
            setActive(false);
          } else {
            // AlternateType events other than HALT are request markers. Any other type is treated
            // as a finished measurement of that module type.
            if(event instanceof AlternateType){
              processProbeRequest(event);
            } else {
              processResult(event);
            }
          }
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }   
    Logging.debug("STOP", "Adios...");
  }

  /**
   * When the bandwidth limit trips, the marker is consumed but the task stays queued for later
   * polls.
   */
  private void processProbeRequest(EventType event) {
    // Prepare the Scheduler
    Scheduler<ProbeType, ProbeTask, ProbeTask.ProbeSubTask> sched = null;

    if (event.equals(AlternateType.AME_REQUEST)) {
      sched = getScheduler(SourceType.AME);
    } else if (event.equals(AlternateType.RE_REQUEST)) {
      sched = getScheduler(SourceType.RE);
    }

    // Check if the BW limit is exceeded for probes
    if (bwLimitExceeded()) {
      Logging.debug("AMC", "BW limit exceeded! Delay probe");
      return;
    }

    // Obtain the next available probe task
    DasuSubTask<? extends EventType> pt = sched.poll();

    Logging.debug("AMC", "processProbeRequest %s %s", event, pt);

    // If the task is not NULL then launch it
    if (pt!=null) {
      launchEvent(pt);
    }
  }

  /**
   * Returns the RuleBasedEngine connected to this AMC for the given source.
   * No engine is returned if the source is null or "NULL".
   * 
   * @return The engine, or null.
   */
  private static RuleBasedEngineInterface getEngine(SourceType source){
    RuleBasedEngineInterface eng = null;
    if(source != null) {
      if(source.equals(SourceType.RE)){
        eng = DasuManager.engine;
      } else if (source.equals(SourceType.NULL)) {
        eng = null;
      } else {
        eng = AMEManager.rmiAMCoordinator;
      }
    }

    return eng;
  }

  /**
   * Stops the Active Measurement Coordinator, shutting off all modules and tests.
   */
  public static void stop() {
    // Order matters: marking the coordinator inactive and enqueuing HALT under the events lock
    // wakes the loop before the modules are stopped. The singleton is cleared last, and this
    // method does not wait for run() to return.
    Logging.debug("STOP", "stopping AMCoordinaor...");
    synchronized (events) {
      setActive(false);
      events.offer(AlternateType.HALT);
      events.notify();
    }
    Logging.debug("STOP", "Stopping dasu probe modules...");
    stopDasuAmModules();
    self = null;
  }

  /**
   * Asserts a given {@link FactTemplate} to the rule engine associated to the supplied {@link SourceType}.
   * @param sourceType {@link SourceType}
   * @param fact {@link FactTemplate}
   */
  public static void assertToEngine(SourceType sourceType, FactTemplate fact){
    // sourceType must be non-null, because it is logged before getEngine's null handling. Facts
    // for sources without an engine are dropped.
    Logging.debug("AMC", "AMCoordinatorV2: Asserting to engine %s fact %s", sourceType.toString(), fact);
    RuleBasedEngineInterface eng = getEngine(sourceType);      
    if(eng!=null){
      eng.addFact(fact, sourceType);
    }
  }

  /**
   * Processes a measurement result: collects it from its module, asserts it to
   * the engine of its source and resumes paused modules if needed.
   * 
   * @param etype The event type.
   */
  private static void processResult(EventType etype) {
    // The result is collected from its module on the loop thread. Its source comes from the
    // subtask inside the result, and it selects the engine the fact is asserted to.
    FactTemplate factResult = null;
    SourceType st = null;

    if (etype instanceof ProbeType) {
      factResult = (FactTemplate) probeModules.get(etype).processResult();
      st = ((FactProbeResult)factResult).getPst().getSourceType();
      if(profiler!=null)
        profiler.probeCompleted(((FactProbeResult)factResult).getPst());
    } else if (etype instanceof TestType) {
      factResult = (FactTemplate) testModules.get(etype).processResult();
      st = ((FactTestResult)factResult).getTst().getSourceType();
    }  

    // Cleared before asserting, so scheduled launches resume in the next round.
    synchronized(dispatchedEvents){
      dispatchedEvents.remove(etype);
    }     

    assertToEngine(st, factResult);
    Logging.debug("SCHEDULER", factResult.toJSON().toJSONString());

    // The pausing event is finished, so every probe module is resumed.
    if (etype.isPauseOtherModules()) {
      resumeProbeModules();                      
    }
  }

  /**
   * Fetches properties from the server and returns their values.
   * 
   * @param url Web server URL.
   * @return The property values.
   */
  public static String[] getPropertiesFromServer(String url) {
    // Only the values are returned, in the map's iteration order. The keys are dropped.
    Map<String, String> map = NetUtils.getPropertiesFromServer(url);
    return map.values().toArray(new String[map.size()]);
  }

  /**
   * Gets the properties defined for this resource and task from the task manager.
   */
  public static HashMap<String, String> getPropertiesFromServer(Integer taskId, String resource) {    

    HashMap<String, String> ret = new HashMap<String, String>(); 

    JSONObject json = DasuManager.getInstance().getConfigService().GETData("/data/dasu/dynamic/communicateWithTaskManager.php" +
        DasuConfiguration.getInstance().getResourceScriptRequest() + "&taskid=" + taskId + "&resource=" + resource);

    // With no server data, or for entries whose value cannot be converted, the returned map stays
    // empty or skips those keys.
    if(json!=null){
      for(Iterator<String> iter= json.keySet().iterator();iter.hasNext();){
        String key = iter.next();
        try{
          ret.put(key, json.get(key).toString());
        } catch(Exception e){
          Logging.warn("DYNAMIC: ERROR: " + e.getMessage());
        }
      }
      return ret;
    } else {
      return ret;
    }  
  }

  public static JSONObject getJSONObjectFromServer(Integer taskId, String resource) {
    JSONObject ret = new JSONObject();
    JSONObject json = DasuManager.getInstance().getConfigService().GETData("/data/dasu/dynamic/communicateWithTaskManager.php" +
        DasuConfiguration.getInstance().getResourceScriptRequest() + "&taskid=" + taskId + "&resource=" + resource);
    // Never returns null. An empty JSONObject stands for no data.
    if(json!=null){
      ret = json;
    }
    return ret;
  }

  /**
   * Convenient method for removing CronJobs but specifying hours and days as arrays of integers and 
   * using default CronjobType.CUSTOM
   * 
   * @param id
   * @param hour
   * @param day
   * @param commandToExecute
   */
  public static void removeCronJob(String id, Integer[] hour, Integer[] day, String commandToExecute) {
    removeCronJob(id, hour, day, commandToExecute, CronjobType.CUSTOM);
  }

  /**
   * Convenient method that picks all hours (0..23) and all weekdays (1..7)
   * @param id
   * @param commandToExecute
   * @param cronjobType
   */
  public static void removeCronJob(String id, String commandToExecute, CronjobType cronjobType) {
    removeCronJob(id, new Integer[]{-1}, new Integer[]{-1}, commandToExecute, cronjobType);
  }

  /**
   * Removes a cronjob from the DasuCronScheduler
   * @param id Unique ID of a cron job to be removed.
   * @param hour An array of integers representing which hours the cronjob should take effect.
   * Arrays with only one element {-1} says that this should occur all hours
   * @param day An array of integers representing which days the cronjob should take effect.
   * Arrays with only one element {-1} says that this should occur all days
   * @param commandToExecute The command that should be executed
   * @param cronjobType A cronjobType of type {@link CronjobType}
   */
  private static void removeCronJob(String id, Integer[] hour, Integer[] day, String commandToExecute, CronjobType cronjobType){
    ArrayList<Integer> hours = new ArrayList<Integer>(Arrays.asList(hour));
    ArrayList<Integer> days = new ArrayList<Integer>(Arrays.asList(day));

    if(hours==null || days==null)
      return;

    // A single -1 expands to hours 0..23. Any other list, including one that mixes -1 with hours,
    // is used as given. The HashSet below drops duplicates.
    if(hours.size()==1 && hours.contains(-1)){
      hours.clear();
      for(int i=0; i<24; i++){hours.add(i);}
    }
    // A single -1 expands to days 1..7 (Calendar.DAY_OF_WEEK).
    if(days.size()==1 && days.contains(-1)){
      days.clear();
      for(int i=1; i<=7; i++){days.add(i);}
    }

    CronjobEntry job = new CronjobEntry(id, new HashSet(hours), new HashSet(days), commandToExecute, cronjobType);
    DasuCronScheduler.getInstance().removeCronJob(job);
  }

  public static void addCronJob(String id, Integer[] hour, Integer[] day, String commandToExecute) {
    addCronJob(id, hour, day, commandToExecute, CronjobType.CUSTOM);
  }

  /**
   * Convenient method that picks all hours (0..23) and all weekdays (1..7)
   * @param id
   * @param commandToExecute
   * @param cronjobType
   */
  public static void addCronJob(String id, String commandToExecute, CronjobType cronjobType) {
    addCronJob(id, new Integer[]{-1}, new Integer[]{-1}, commandToExecute, cronjobType);
  }

  /**
   * Adds a cronjob to the DasuCronScheduler
   * @param id Unique ID of a cron job to be added.
   * @param hour An array of integers representing which hours the cronjob should take effect.
   * Arrays with only one element {-1} says that this should occur all hours
   * @param day An array of integers representing which days the cronjob should take effect.
   * Arrays with only one element {-1} says that this should occur all days
   * @param commandToExecute The command that should be executed
   * @param cronjobType A cronjobType of type {@link CronjobType}
   */
  private static void addCronJob(String id, Integer[] hour, Integer[] day, String commandToExecute, CronjobType cronjobType){
    ArrayList<Integer> hours = new ArrayList<Integer>(Arrays.asList(hour));
    ArrayList<Integer> days = new ArrayList<Integer>(Arrays.asList(day));

    if(hours==null || days==null)
      return;

    // Same expansion as in removeCronJob: a single -1 means hours 0..23.
    if(hours.size()==1 && hours.contains(-1)){
      hours.clear();
      for(int i=0; i<24; i++){hours.add(i);}
    }
    // A single -1 means days 1..7 (Calendar.DAY_OF_WEEK).
    if(days.size()==1 && days.contains(-1)){
      days.clear();
      for(int i=1; i<=7; i++){days.add(i);}
    }

    CronjobEntry job = new CronjobEntry(id, new HashSet(hours), new HashSet(days), commandToExecute, cronjobType);

    DasuCronScheduler.getInstance().registerCronJob(job);
  }

  /**
   * The timer name is "<source>_<id>", so for example source RE with id "x" gives "RE_x". The same
   * id under different sources does not collide.
   */
  public static boolean addFactFireTimerJob(String id, final FactFireAction fireAction, long period){

    String timerName = fireAction.getSourceType() + "_" + id;

    TimerTask performer = new TimerTask(){
      public void run(){
        assertToEngine(fireAction.getSourceType(), fireAction);
      }
    };
    DasuTimerManager timerManager = DasuTimerManager.getInstance();

    boolean ret = false;

    // a negative period fires once, now; otherwise recur with the given period
    if(period < 0){
      ret  = timerManager.createEvent(timerName, performer, Calendar.getInstance().getTime());
    } else {
      ret = timerManager.createRecurringEventStartingNow(timerName, performer, period);
    }

    return ret;
  }

  /**
   * This client's public address (called by name from the experiments' sandbox).
   */
  public static String getMyPublicIp() {
    return NetUtils.getPublicIPAddress();
  }

  /**
   * The client's version (called by name from the experiments' sandbox).
   */
  public static float getPluginVersion() {
    return DasuConfiguration.getInstance().getPluginVersion();
  }

  @Deprecated
  public static ArrayList<ArrayList<String>> getMyDnsServers() {

    /*
     * if dns probe is in client, execute it
     */
    try {
      // The method is looked up by name on the runtime class of the DNS module. It is not called
      // through the DasuProbeModule type.
      DasuProbeModule<FactProbeResult> dpm = probeModules.get(ProbeType.DNS);
      Object o = dpm.getClass().getMethod("getMyDnsServers").invoke(dpm);
      return (ArrayList<ArrayList<String>>) o;
    } catch (Exception e) {
      Logging.warn("Cannot get localhost's DNS servers.\n" + "Stack trace: " + e.getMessage());
      ArrayList<String> arr = new ArrayList<String>();
      ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
      ret.add(arr);
      return ret;
    }
  }

  public Map<String,Object> getEnvInfo() {
    Map<String,Object> ret = new HashMap<String,Object>();

    // The first failing lookup stops the filling. Keys after it are missing, and the partial map
    // is returned.
    try {
      ret.put("dasu.os.name", System.getProperty("os.name"));
      ret.put("dasu.os.arch", System.getProperty("os.arch"));
      ret.put("dasu.os.version", System.getProperty("os.version"));
      ret.put("dasu.java.version", System.getProperty("java.version"));
      ret.put("dasu.java.vendor", System.getProperty("java.vendor"));
      ret.put("dasu.client.version", DasuConfiguration.getInstance().getPluginVersion());
      ret.put("dasu.client.uirules.version", DasuConfiguration.getInstance().getInferenceVersion());
      HashMap<String,Float> probeModulesMap = new HashMap<String,Float>();
      for(ProbeType pt : probeModules.keySet()){
        probeModulesMap.put(pt.name(), probeModules.get(pt).getVersion());
      }
      ret.put("dasu.client.modules", probeModulesMap);

      ret.put("net.domain", NetUtils.getDomainName());
      ret.put("net.interface.name", NetUtils.getInterfaceName());
      ret.put("net.interface.mac", NetUtils.getInterfaceMAC());
      ret.put("net.ip.local", NetUtils.getLocalIPAddress().getHostAddress());
      ret.put("net.ip.public", NetUtils.getPublicIPAddress());
      ret.put("net.dns.servers", getMyDnsServers());
      ret.put("net.asn", AutonomousSystemLookup.getInstance().getASNInfo().getAS());
      ret.put("net.country", AutonomousSystemLookup.getInstance().getASNInfo().getCountry());

      ret.put("user.uuid", DasuConfiguration.getInstance().getUUID());
      // Gives the long zone name, in its daylight form when the zone has DST savings.
      ret.put("user.tz", TimeZone.getDefault().getDisplayName(TimeZone.getDefault().getDSTSavings() != 0, TimeZone.LONG));
      // The raw offset is in milliseconds and excludes DST.
      ret.put("user.tz.offset", TimeZone.getDefault().getRawOffset());

      ret.put("time.sntp.offset", Util.getDasuSntpTimeOffset());
      ret.put("session.init.time.local.utc", Util.currentTimeMillis());
      ret.put("session.init.time.ntp.local", Util.currentDasuTime());
      ret.put("session.init.time.ntp.utc", Util.currentGMTTime());

      ret.put("homenet.router.privateip", NetUtils.getLocalIPAddress().getHostAddress());
      ret.put("homenet.connection.type", new NetInterfaceClassifier(NetUtils.getInterfaceName()).getInterfaceTypeString());

    } catch (Exception e) {
      Logging.warn("AMC: " + e.getMessage());
      e.printStackTrace();
    }

    return ret;
  }

  /** 
   * Session Sample API - used for storing sample values in memory and retrieving them from Rules.
   * Session samples are stored in a global map keyed by name - only one copy of a particular variable per session.
   * 
   * These values are not maintained persistently across sessions - i.e. information stored during a session is lost once dasu restarts
   */

  public static Map<String,SessionSignalHolder> getSessionSample() {
    return sessionSamples;
  }

  public static boolean sessionSampleExists(String name) {
    return sessionSamples.containsKey(name);
  }

  public static boolean sessionSampleCreate(String name, int size) {
    // An existing holder is kept and the requested size is ignored. Returns true in that case too.
    if (!sessionSampleExists(name)) {
      try {
        sessionSamples.put(name, new SessionSignalHolder(size));
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }
    return true;
  }

  public static boolean sessionSampleDestroy(String name) {
    if (sessionSampleExists(name))
      sessionSamples.remove(name);
    return true;
  }

  public static boolean sessionSampleSetValue(String name, Object value) {
    if (sessionSampleExists(name)) {
      sessionSamples.get(name).set(value);
      return true;
    } else 
      return false;
  }

  public static void sessionSamplePrint(String name) {
    if (sessionSampleExists(name)) {
      System.out.println(sessionSamples.get(name));
    }
  }

  public static Collection<Object> sessionSampleGetValues(String name) {
    if (sessionSampleExists(name))
      return sessionSamples.get(name).getValues();
    return null;
  }

  public static Collection<Long> sessionSampleGetTimeStamps(String name) {
    if (sessionSampleExists(name))
      return sessionSamples.get(name).getTime();
    return null;
  }

  public ArrayList<String> getProbeModules() {
    ArrayList<String> ret = new ArrayList<String>();
    for(ProbeType pt : probeModules.keySet()){
      ret.add(pt.toString());
    }
    return ret;
  }

  /***********
   *
   *  Historic Sample API
   * 
   */

  public static Map<String,HistoricSignalHolder> getHistoricSample() {
    return historicSamples;
  }

  public static boolean historicSampleExists(String name) {
    return historicSamples.containsKey(name);
  }

  
  /**
   * 
   * @param name historic sample name
   * @param signalName signal name
   * @return true if this signal exists in the given sample
   */
  public static boolean historicSampleExists(String name, String signalName) {
    if (historicSampleExists(name)) {
      return historicSamples.get(name).exists(signalName);
    }
    return false;
  }

  /**
   * Creates a HistoricSignalHolder object for recording info for this signal
   */
  public static boolean historicSampleCreate(String name, TimeType timeSpanType, TimeType intervalType, int intervalLength) {
    // Creation is capped at the configured maximum log entries. This returns true when the sample
    // already exists or the cap blocks creation, and false only when construction throws.
    if (!historicSampleExists(name) && historicSamples.size() < DasuConfiguration.getInstance().getMaxLogEntries()) {
      try {
        historicSamples.put(name, new HistoricSignalHolder(name, timeSpanType, intervalType, intervalLength));
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }

    return true;
  }

  public static boolean historicSampleDestroy(String name) {
    // Unlike sessionSampleDestroy, this returns false when the sample is absent.
    if (historicSampleExists(name)){
      historicSamples.remove(name);
      return true;
    }
    return false;
  }

  /**
   * Returns the value of the given signal recorded at 'timeRecorded' in the historic sample.
   * @param name historic sample name
   * @param signalName signal name
   * @param timeRecorded time the value was recorded
   * @return the value, or -1 if the sample does not exist
   */
  public static float historicSampleGetValue(String name, String signalName, long timeRecorded) {
    if (historicSampleExists(name)) 
      return  historicSamples.get(name).get(signalName, timeRecorded);
    // -1 stands for a missing sample.
    return (float)-1.0;
  }

  public static HistoricSignalHolder historicSampleGetSignalHolder(String name) {
    if (historicSampleExists(name)) 
      return historicSamples.get(name);
    return null;
  }

  public static long historicSampleGetTimeStamp(String name, long timeRecorded) {
    if (historicSampleExists(name)) 
      return  historicSamples.get(name).getTimeStamp(timeRecorded);
    return (long)-1;
  }

  public static long historicSampleGetTimeStamp(String name, String signalName, float value) {
    if (historicSampleExists(name)) {
      LinkedHashMap<Integer, Float> vals = historicSamples.get(name).getValuesHash(signalName);      
      LinkedHashMap<Integer, Long> times = historicSamples.get(name).getTimeStampsHash();

      // Exact Float equality, keeping the last match in iteration order. Returns -1 when no value
      // matches.
      Iterator<Map.Entry<Integer, Float>> iter = vals.entrySet().iterator();
      int index = -1;
      while (iter.hasNext()) {
        Map.Entry<Integer, Float> entry = iter.next();
        if (entry.getValue().equals(value)) {
          index = entry.getKey();
        }
      }
      if (index != -1) {
        return times.get(index);
      }
    }
    return (long)-1;
  }

  public static boolean historicSampleSetValue(String name, String signalName, 
                                               long timeRecorded, float value, String unit) {
    if (historicSampleExists(name)) {
      historicSamples.get(name).set(signalName, timeRecorded, value, unit);
      return true;
    } else 
      return false;
  }

  public static void historicSamplePrint(String name) {
    if (historicSampleExists(name)) {
      System.out.println(historicSamples.get(name));
    }
  }

  public static Collection<Float> historicSampleGetValues(String name, String signalName) {
    if (historicSampleExists(name))
      return historicSamples.get(name).getValuesHash(signalName).values();
    return null;
  }

  public static Collection<Long> historicSampleGetTimeStamps(String name) {
    if (historicSampleExists(name))
      return historicSamples.get(name).getTimeStampsHash().values();
    return null;
  }

  public static Collection<Float> historicSampleGetValuesSubsetPast(String name, String signalName, long timeRecorded, int numIntervals) {
    if (historicSampleExists(name)) {
      return historicSamples.get(name).getValuesSubsetPast(signalName, timeRecorded, numIntervals);
    }
    return null;
  }

  public static Collection<Long> historicSampleGetTimeStampsSubsetPast(String name, String signalName, long timeRecorded, int numIntervals) {
    if (historicSampleExists(name)) {
      return historicSamples.get(name).getTimeStampSubsetPast(timeRecorded, numIntervals);
    }
    return null;
  }

  public static void commitReportableFact(ReportableFact fpr){
    Statistics.getInstance().addReportableFact(fpr);
  }

  public static void commitReportableFact(String type, Map<String, Object> values) throws Exception{
    ReportableFact rf = new ReportableFact("ReportableFact");
    // "type" is set first, so a "type" key in values overwrites it.
    rf.getContentsMap().put("type", type);
    for(String s : values.keySet())
      rf.getContentsMap().put(s, values.get(s));
    Statistics.getInstance().addReportableFact(rf);
  }

  @Deprecated
  public static void commitStaticUPnPInfo(HashMap<String,String> vals) {
    if(vals == null) return;

    ReportableFact rf = new ReportableFact("StaticUPnPInfo");    
    for(String key : vals.keySet()) {
      rf.getContentsMap().put(key, vals.get(key));
    }
    Statistics.getInstance().addReportableFact(rf);    
  }

  @Deprecated
  public static void commitInterference(String type, Long timestamp){
    ReportableFact rf = new ReportableFact("Interference");
    rf.getContentsMap().put("type", type);
    rf.getContentsMap().put("timestamp", timestamp);
    Statistics.getInstance().addReportableFact(rf);
  }

  @Deprecated
  public static void commitFeedback(String type, String name, String email, String message, String dump){
    ReportableFact rf = new ReportableFact("ReportableFact");
    rf.getContentsMap().put("type", type);
    rf.getContentsMap().put("name", name);
    rf.getContentsMap().put("email", email);
    rf.getContentsMap().put("message", message);
    rf.getContentsMap().put("dump", dump);

    Statistics.getInstance().addReportableFact(rf);
  } 

  @Deprecated
  public static void commitUserReports(String dids, String comment){
    ReportableFact rf = new ReportableFact("UserReports");
    rf.getContentsMap().put("dids", dids);
    rf.getContentsMap().put("comment", comment);

    Statistics.getInstance().addReportableFact(rf);    
  }

  @Deprecated
  public static void commitIspInfo(String prefix, String ispname){
    ReportableFact rf = new ReportableFact("IspInfo");
    rf.getContentsMap().put("prefix", prefix);
    rf.getContentsMap().put("ispname", ispname);
    rf.getContentsMap().put("timeRecorded", Util.currentGMTTime());

    Statistics.getInstance().addReportableFact(rf);    
  }

  @Deprecated
  public static void commitInterferenceEvent(String type, long timestamp, long downloadId, long droppedTo, float mean){
    ReportableFact rf = new ReportableFact("InterferenceEvent");
    rf.getContentsMap().put("type", type);
    rf.getContentsMap().put("timestamp", timestamp);
    rf.getContentsMap().put("downloadId", downloadId);
    rf.getContentsMap().put("mean", mean);
    rf.getContentsMap().put("droppedTo", droppedTo);

    Statistics.getInstance().addReportableFact(rf);        
  }

  public static boolean isActive() {
    return active;
  }

  public static boolean isPause() {
    return pause;
  }

  public static void setActive(boolean active) {
    AMCoordinatorV2.active = active;
  }

  /**
   * This used to bring messages in Drools to Java by calling DasuMessageManager;
   * it now only logs the message.
   * @param msg
   */
  public static void addPopup(String msg){
    Logging.error("DasuMessageManager not implemented! Message: %s", msg);
  }

  public static void addPopup(String msg, String id, int timeout, boolean repeatable){
    Logging.error("DasuMessageManager not implemented! Message: %s", msg);
  }
}
