package edu.melvatix.dasu.measurement;

import edu.melvatix.cs.aqualab.cattle.jsonsimple.JSONObject;
import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.asn.NetworkAdminASNLookupImpl;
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
import edu.melvatix.dasu.measurement.tests.DasuTestAzureusSpeed;
import edu.melvatix.dasu.measurement.tests.DasuTestAzureusUpnp;
import edu.melvatix.dasu.measurement.tests.DasuTestModule;
import edu.melvatix.dasu.measurement.tests.DasuTestPortThrottling;
import edu.melvatix.dasu.measurement.types.AlternateType;
import edu.melvatix.dasu.measurement.types.CronjobType;
import edu.melvatix.dasu.measurement.types.EventType;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.measurement.types.TaskType;
import edu.melvatix.dasu.measurement.types.TestType;
import edu.melvatix.dasu.measurement.types.TimeType;
import edu.melvatix.dasu.netinterface.NetInterfaceClassifier;
import edu.melvatix.dasu.profilers.PerProbeProfiler;
import edu.melvatix.dasu.profilers.Profiler;
import edu.melvatix.dasu.signal.holders.HistoricSignalHolder;
import edu.melvatix.dasu.signal.holders.SessionSignalHolder;
import edu.melvatix.dasu.signal.statistics.SignalManipulation;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.timer.CronjobEntry;
import edu.melvatix.dasu.timer.DasuCronScheduler;
import edu.melvatix.dasu.timer.DasuMessageManager;
import edu.melvatix.dasu.timer.DasuTimerManager;
import edu.melvatix.dasu.timer.ITimerEvent;
import edu.melvatix.dasu.timer.ITimerEventPerformer;
import edu.melvatix.dasu.timer.TimerEntry;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Logger;

import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadException;

/**
 * Main class executing and coordinating Dasu's ProbeModules (or single Probes), TestModules, and Rule Engine
 */
public class AMCoordinatorV2 implements Runnable {

	private static final Logger LOGGER = Logger
			.getLogger("edu.melvatix.dasu");

	// Flag indicating whether this module is up and running
	private static boolean active = false;

	private static boolean pause = false;

	/**
	 * Singleton held by getInstance; stop() clears it, so the next getInstance call builds a fresh
	 * instance and rereads the sleep interval and historic samples.
	 */
	private static AMCoordinatorV2 self = null;

	/**
	 * Seconds the run loop waits on the events deque when nothing is queued; read from
	 * configuration in the constructor and multiplied by 1000 for Object.wait.
	 */
	private static int sleepInterval = -1;

	/**
	 * Probe module threads keyed by probe type, filled by startDasuAmProbeModules only for types
	 * named in the modules properties; its key set decides which probe queues the schedulers get.
	 */
	public static Hashtable<ProbeType, DasuProbeModule> probeModules = null;
	/**
	 * Test modules keyed by test type; several keys share one module object, so a lookup by type
	 * does not identify a distinct instance.
	 */
	public static Hashtable<TestType, DasuTestModule> testModules = null;

	// Queues of probes, based on source
	private static HashMap<String, Scheduler> schedulers = new HashMap<String, Scheduler>();

	/**
	 * Wake-up deque for the run loop: request markers go on the front, HALT on the back, and any
	 * other EventType stands for a finished probe or test of that type. Its monitor also carries
	 * the wait and notify between producers and the loop.
	 */
	public static LinkedBlockingDeque<EventType> events = null;

	// Set of all events that have been started
	private static Set<EventType> dispatchedEvents = null;

	/**
	 * Downloads stopped by stopActiveTorrents, kept so restartActiveTorrents restarts only these
	 * and not downloads that were already stopped beforehand.
	 */
	private static LinkedList<Download> activeTorrents = new LinkedList<Download>();

	// Facts commit Signals
	@SuppressWarnings("rawtypes")
	private static Hashtable<String, SessionSignalHolder> sessionSamples = new Hashtable<String, SessionSignalHolder>();
	/**
	 * Historic signal holders taken from the persistent data manager in the constructor; every
	 * historicSample helper reads or changes this table, so getInstance must have run before they
	 * are used.
	 */
	private static Hashtable<String, HistoricSignalHolder> historicSamples = null;

	/**
	 * Optional profiler that receives queued, denied, scheduled, delayed and completed probe
	 * events; null turns those calls off.
	 */
	public static Profiler profiler = null;
	/**
	 * Optional per-probe profiler; when set before run(), a periodic status timer is also started.
	 * Tasks from RE and NULL sources are not logged to it.
	 */
	public static PerProbeProfiler perProbeProfiler = null;
	
	/**
	 * Reads configuration at construction; the module tables and schedulers are built later, by
	 * initialize() on the thread running run().
	 */
	private AMCoordinatorV2() {
		if (Main.DEBUG)
			LOGGER.info("DEBUG: AMCoordinator.class: startDasuAmModules()");
		sleepInterval = DasuConfiguration.getInstance().getAMCSleepInterval();

		historicSamples = DasuManager.getPersistentDataManager().getHistoricSamplesV2();
	}

	/**
	 * Creates the instance on first call; the constructor's reads of the sleep interval and
	 * historic samples happen once per instance.
	 */
	public static AMCoordinatorV2 getInstance() {
		if (self == null) {
			self = new AMCoordinatorV2();
		}
		return self;
	}

	public static void profile(Profiler p) {
		profiler = p;
	}
	
	public static void setPerProbeProfiler(PerProbeProfiler p) {
		perProbeProfiler = p;
	}

	/**
	 * Creates fresh module tables and event structures, then loads probe modules, test modules and
	 * schedulers in that order, because initSchedulers builds one queue per key already present in
	 * probeModules and testModules. If any step throws, active stays false, the config unload
	 * timer is started, and the run loop ends at once.
	 */
	private static void initialize() {

		probeModules = new Hashtable<ProbeType, DasuProbeModule>();
		testModules = new Hashtable<TestType, DasuTestModule>();

		events = new LinkedBlockingDeque<EventType>();
		dispatchedEvents = new HashSet<EventType>();

		// start Dasu Exec Modules
		try {
			startDasuAmProbeModules();
			startDasuTestModules();
			initSchedulers();
		} catch (Exception e) {
			LOGGER.severe("STOP: Probe Modules could not be loaded.. abort loading dasu...");
			Main.startUnloadConfigTimer();
			return;
		}

		setActive(true);
	}

	/**
	 * Registers the fixed set of test modules; the four speed test types map to one shared
	 * DasuTestAzureusSpeed object, so their results all come from that module's processResult.
	 */
	private static void startDasuTestModules() {
		testModules.put(TestType.AZUREUS_UPNP, new DasuTestAzureusUpnp(1.0F));
		testModules.put(TestType.FORCE_SEEDING_THROUGH_PORT, new DasuTestPortThrottling(1.0F));
		DasuTestAzureusSpeed dtas = new DasuTestAzureusSpeed(1.0F);
		testModules.put(TestType.AZUREUS_DL, dtas);
		testModules.put(TestType.AZUREUS_UL, dtas);
		testModules.put(TestType.AZUREUS_DL_ENCRYPTION, dtas);
		testModules.put(TestType.AZUREUS_UL_ENCRYPTION, dtas);

	}

	/**
	 * Reads module definitions of the form
	 * className:perMin,perHour,consumedBW[,pauseOthers,isolation], falling back to the bundled
	 * probe.modules.properties resource when the configured map is empty. The first pass creates
	 * or updates ProbeType constants with those limits; the second loads and starts a module
	 * thread for every ProbeType whose name is a key in the map. A failing entry is printed and
	 * skipped, so an exception escapes only while the bundled resource is being read.
	 */
	private static void startDasuAmProbeModules() throws IOException {

		Properties map = DasuConfiguration.getInstance()
				.getProbeModulesProperties();
		if (map.size() == 0) {
			try (InputStream in = DasuManager.getDasuClassLoader().getResourceAsStream(
					"probe.modules.properties")) {
				// try-with-resources closes the stream after loading; a missing resource yields a
				// null stream, Properties.load then throws, and initialize's catch aborts loading.
				map.load(in);
			}
		}

		LOGGER.info("DYNAMIC: loading modules: " + map);

		// dynamically update with only the remotely-specified modules
		try {
			for (Object probeType : map.keySet()) {

				try {
					// Values without a comma carry no limits and are left out of this pass; their
					// class is still loaded in the second loop if the type already exists.
					if (!map.getProperty(probeType.toString()).contains(","))
						continue;

					// Example: the value "a.b.Module:10,60,2,true,false" splits at ':' into
					// "10,60,2,true,false", giving 10 per minute, 60 per hour, 2 bandwidth units,
					// pausing other modules and not isolated.
					String[] maxVals = map.getProperty(probeType.toString())
							.split(":")[1].split(",");
					int maxProbesPerMin = Integer.parseInt(maxVals[0]);
					int maxProbesPerHour = Integer.parseInt(maxVals[1]);
					int consumedBW = Integer.parseInt(maxVals[2]);

					boolean pauseOtherModule = false;
					boolean executeInIsolation = false;

					// With more than three fields both flags are read, so a fourth field needs a
					// fifth; otherwise the index error is caught below and the entry is skipped as
					// malformed.
					if (maxVals.length > 3) {
						pauseOtherModule = Boolean.parseBoolean(maxVals[3]);
						executeInIsolation = Boolean.parseBoolean(maxVals[4]);
					}

					// Unknown names get a new constant built from the five parsed limits, passed
					// in the same order as the declared parameter types; known names keep their
					// constant and have its fields overwritten through reflection.
					if (!Util.probeTypeExists(probeType.toString())) {
						// extend the enum with the new probe type
						DynamicEnumFactory.addEnum(
								edu.melvatix.dasu.measurement.types.ProbeType.class,
								probeType.toString(),
								new Class[] { int.class, int.class, int.class,
										boolean.class, boolean.class },
								new Object[] { maxProbesPerMin,
										maxProbesPerHour, consumedBW,
										pauseOtherModule, executeInIsolation });
						LOGGER.info("DYNAMIC: adding a new probeType: "
								+ probeType + " " + maxProbesPerMin + " "
								+ maxProbesPerHour + " " + consumedBW);
					} else {

						// update values via reflection
						HashMap<String, Object> toSet = new HashMap<String, Object>();
						// Keys must match the declared field names of the constant's class
						// exactly, since getDeclaredField looks each one up by this string.
						toSet.put("maxProbesPerMin", maxProbesPerMin);
						toSet.put("maxProbesPerHour", maxProbesPerHour);
						toSet.put("consumedBW", consumedBW);
						toSet.put("pauseOtherModule", pauseOtherModule);
						toSet.put("executeInIsolation", executeInIsolation);

						Field f;
						try {
							LOGGER.info("DYNAMIC: updating probeType: "
									+ probeType + " " + maxProbesPerMin + " "
									+ maxProbesPerHour + " " + consumedBW);
							for (String name : toSet.keySet()) {
								// Each field is looked up on the constant's runtime class and
								// written with access briefly enabled; because enum constants are
								// shared, every existing reference to the constant sees the new
								// limits.
								f = ProbeType.valueOf(probeType.toString())
										.getClass().getDeclaredField(name);
								f.setAccessible(true);
								f.set(ProbeType.valueOf(probeType.toString()),
										toSet.get(name));
								f.setAccessible(false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					LOGGER.warning("DYNAMIC: malformed new probeType, skipping: "
							+ probeType
							+ " "
							+ map.getProperty(probeType.toString()));
				}
			}

			// load all the new classes
			ClassLoader cl = Main.getPluginInterface().getPluginClassLoader();
			// Runs after the update pass, so constants added above are included in values().
			for (ProbeType pt : ProbeType.values()) {
				try {
					if (!map.containsKey(pt.toString())) {
						continue;
					}

					LOGGER.info("DYNAMIC: adding: "
							+ map.getProperty(pt.toString()));
					// Only the text before the first ':' is used as the class name, loaded through
					// the plugin class loader and built with its no-argument constructor.
					String probeType = map.getProperty(pt.toString()).split(
							":")[0];
					@SuppressWarnings("rawtypes")
					Class c = cl.loadClass(probeType);
					probeModules.put(pt, (DasuProbeModule) c.newInstance());

					LOGGER.info("DYNAMIC: Probe Type: " + pt);
					LOGGER.info("DYNAMIC: Probe Path: " + probeType);
					// Modules are threads: they are marked daemon before start so they do not keep
					// the JVM alive, and the isAlive check avoids a second Thread.start, which
					// would throw.
					if (!probeModules.get(pt).isAlive()) {
						probeModules.get(pt).setDaemon(true);
						probeModules.get(pt).start();
						LOGGER.info("DYNAMIC: starting: " + probeType
								+ " version: " + probeModules.get(pt).getVersion());
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stop Dasu Exec Modules when quitting plugin
	 */
	private static void stopDasuAmModules() {
		// Walks every ProbeType but acts only on loaded modules whose thread is still alive; the
		// NDT module is also interrupted unless it sits in a timed wait.
		for (ProbeType pt : ProbeType.values()) {
			if (probeModules != null && probeModules.get(pt) != null
					&& probeModules.get(pt).isAlive()) {
				if (pt.equals(ProbeType.valueOf("NDT"))
						&& !probeModules.get(pt).getState()
								.equals(Thread.State.TIMED_WAITING))
					probeModules.get(pt).interrupt();

				LOGGER.info("STOP: " + pt + " " + probeModules.get(pt).getName());
				probeModules.get(pt).stopModule();
			}
		}
	}

	/**
	 * Convenience overloads mark the test as coming from the RE.
	 */
	public static boolean addTestTask(TestType testType) {
		return addTestTask(testType, SourceType.RE, null);
	}

	public static boolean addTestTask(TestType testType, Object[] params) {
		return addTestTask(testType, SourceType.RE, params);
	}

	public static boolean addTestTask(TestType testType, Object param) {
		return addTestTask(testType, SourceType.RE, new Object[] { param });
	}

	/**
	 * Speed test types are refused while the Azureus speed test is disabled in configuration,
	 * whereas UPnP and forced-seeding tests always pass this check. Accepted tests go through
	 * addDasuTask like probes.
	 */
	public static boolean addTestTask(TestType testType, SourceType sourceType,
			Object[] params) {

		if (!testType.equals(TestType.AZUREUS_UPNP) 
				&& !testType.equals(TestType.FORCE_SEEDING_THROUGH_PORT)
				&& !DasuConfiguration.getInstance().isEnableAzureusSpeedTest()) {
			LOGGER.info("DROP: Azureus Speed test disabled at this time...");
			return false;
		}

		// Received from RE for example
		TestTask tt = new TestTask(testType, params, sourceType);
		return addDasuTask(tt);
	}

	// adds a queue for every probe type
	@SuppressWarnings("unchecked")
	private static void initSchedulers() {
		// schedulers is static and never cleared in this class, so a second initialize after
		// stop() keeps the queues built on the first run, for the types loaded then.
		if (schedulers.size() > 0)
			return;

		// probe requests from the RE are not rate limited
		Scheduler reSched = new Scheduler();

		// The non-RE scheduler takes a bandwidth-unit budget from configuration and gives each
		// probe type a per-minute and per-hour quota taken from its ProbeType limits.
		Scheduler<ProbeType, ProbeTask, ProbeTask.ProbeSubTask> ameSched = new Scheduler<ProbeType, ProbeTask, ProbeTask.ProbeSubTask>(DasuConfiguration.getInstance().getMaxBWUnitConsumptionScheduler());

		// add probe queues
		for (ProbeType pt : probeModules.keySet()) {
			reSched.addQueue(pt, new UnlimitedQueue<>());
			ameSched.addQueue(pt, new LimitedQuotaQueue<>(pt.getMaxPerMin(), pt.getMaxPerHour()));
		}

		// add test queues
		for (TestType tt : testModules.keySet()) {
			// Test queues exist only in the RE scheduler, quota-limited by each test type's own
			// per-minute and per-hour values.
			reSched.addQueue(tt, new LimitedQuotaQueue<>(tt
					.getMaxPerMin(), tt.getMaxPerHour()));
		}

		schedulers.put("RE", reSched);
		schedulers.put("not-RE", ameSched);
		
		// NULL-source tasks share the RE scheduler object, so they use the same queues as RE
		// tasks, although addDasuTask still gives them priority 0.
		schedulers.put("NULL", reSched);
		LOGGER.info("AMC: " + schedulers.get("RE").getQueues());
	}

	// gets the scheduler based on the source of the event
	private static Scheduler getScheduler(SourceType st) {
		// Maps a source to a scheduler key: RE to "RE", NULL to "NULL", and any other source such
		// as AME to "not-RE". A null source throws on equals.
		String source = st.equals(SourceType.RE) ? "RE" : "not-RE";
		if (st.equals(SourceType.NULL))
			source = "NULL";
		return schedulers.get(source);
	}

	static boolean disabledMessage = false;

	/**
	 * Add probe to the scheduler.  Receives events from the AME as well as the RE!
	 * 
	 * @param pt - probe task
	 * @return true if queue not full, false otherwise
	 */
	public static boolean addProbeTask(ProbeTask pt) {

		LOGGER.info("AMC: addProbeTask(): " + pt.toJSON());
		return addDasuTask(pt);
	}

	// Does the same thing as addDasuTask, but avoids issues with mocking static
	// classes
	public static boolean addProbeTaskUnitTest(ProbeTask pt) {

		LOGGER.info("AMC: probe " + pt.toJSON());
		return addDasuTask(pt);

	}

	/**
	 * Routes a task to its source's scheduler and, when the push succeeds, queues a request marker
	 * and wakes the run loop. Returns false for a null task, a missing scheduler, or a push the
	 * scheduler refuses; the profilers log the outcome either way.
	 */
	public static boolean addDasuTask(DasuTask dt) {

		if (dt == null)
			return false;

		Scheduler sched = getScheduler(dt.getSourceType());
		if (sched == null) {
			LOGGER.severe("AMC: Queue does not exist " + dt.getSourceType());
			return false;
		}

		// Tasks not coming from the RE get the lowest priority
		if (!dt.getSourceType().equals(SourceType.RE))
			dt.setPriority(0);

		// push decides acceptance, with quota and queue rules kept inside the scheduler; its
		// result drives the profiler calls and the marker below.
		boolean success = sched.push(dt);

		if (profiler != null && (dt instanceof ProbeTask)) {
			if (success) {
				profiler.probeQueued((ProbeTask) dt);
			} else
				profiler.probeDenied((ProbeTask) dt);

		}
		
		// Per-probe logging covers only remote engine sources and writes one entry per subtask, so
		// a denied task with three subtasks logs three denials.
		if (perProbeProfiler != null && (dt instanceof ProbeTask) && !dt.getSourceType().equals(SourceType.NULL) && !dt.getSourceType().equals(SourceType.RE)) {
			if (!success) {
				for (Object dst : dt.getSubTaskList()) {
					perProbeProfiler.logProbeDenied((DasuSubTask) dst);
				}
			} else {
				for (Object dst : dt.getSubTaskList()) {
					perProbeProfiler.logProbeRequested((DasuSubTask) dst);
				}
			}
		}

		// Add EventType entry so that the main loop knows to check the next
		// queue
		if (success) {
			// The marker does not name the task: each marker later leads to one poll of the
			// matching scheduler in processProbeRequest. Putting it at the front lets the loop
			// serve new requests before finished-result events already waiting.
			synchronized (events) {
				LOGGER.info("AMC: append to events: " + dt.toJSON());
				// add to the front of the deque
				if (dt.getSourceType().equals(SourceType.RE)) {
					events.offerFirst(AlternateType.RE_REQUEST);
				} else {
					events.offerFirst(AlternateType.AME_REQUEST);
				}
				// notifyAll wakes the run loop if it is blocked in events.wait, and must be called
				// while holding the events monitor.
				events.notifyAll();
			}
		}

		return success;
	}

	/**
	 * Wraps the single address in a list and builds a bulk task carrying the caller's source type,
	 * so it gets priority 0 unless st is RE.
	 */
	public static boolean addLowPriorityProbe(String ip, ProbeType pt,
			SourceType st) {

		ArrayList<String> ipList = new ArrayList<String>();
		ipList.add(ip);

		// create probe task and push it to the queue
		ProbeTask task = new ProbeTask(-1, -1, 0L, 0L, ipList, pt,
				TaskType.BULK, st);

		task.sourceType = st;

		return addProbeTask(task);
	}

	// Use this if you don't care about the destination
	public static boolean addPriorityProbe(String ip, ProbeType pt) {
		return addPriorityProbe(ip, pt, null);
	}

	/**
	 * Builds an RE-sourced bulk task for one address; target may be null, as the two-argument
	 * overload passes.
	 */
	public static boolean addPriorityProbe(String ip, ProbeType pt,
			String target) {

		ArrayList<String> ipList = new ArrayList<String>();
		ipList.add(ip);

		ProbeTask task = new ProbeTask(-1, -1, -1, ipList, pt, TaskType.BULK,
				SourceType.RE);

		task.setTarget(target);
		return addPriorityProbe(task);
	}

	/**
	 * 
	 * Marks the given probe task as coming from the RE and queues it
	 * 
	 * @param task
	 *            probe task to queue
	 * @return true if queue not full, false otherwise
	 */
	public static boolean addPriorityProbe(ProbeTask task) {
		// Forces RE as the source even if the task carried another, so it goes to the RE
		// scheduler, keeps its priority and produces an RE_REQUEST marker.
		task.setSourceType(SourceType.RE);
		boolean ret = addProbeTask(task);

		return ret;
	}

	/**
	 * Asks every probe module except the given type to pause, then polls their isPaused flags. The
	 * check runs at most 11 times and each failed check sleeps 6 s, so the worst case is about 66
	 * s. On timeout every module is resumed and false is returned. A null argument pauses every
	 * module, which is how tests are launched.
	 */
	private static boolean pauseProbeModulesAndWait(ProbeType except) {

		boolean allPaused = true;

		ProbeType pt = except;

		for (ProbeType probetype : probeModules.keySet()) {
			if (probetype.equals(pt))
				continue;

			probeModules.get(probetype).setPause(true);
		}

		int i = 0;
		do {
			allPaused = true;
			for (ProbeType probetype : probeModules.keySet()) {
				if (probetype.equals(pt))
					continue;

				allPaused &= probeModules.get(probetype).isPaused();
			}
			if (!allPaused) {
				if (Main.DEBUG)
					LOGGER.info("AMC: AMCoordinatorV2.class: Waiting for ProbeModules to pause...");
				try {
					// wait up to 1m in total for modules to pause
					Thread.sleep(6000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} while (i++ < 10 && !allPaused);

		if (!allPaused) {
			LOGGER.info("AMC: Not every other probe modules paused within 60 seconds, aborting...");
			resumeProbeModules();
		}

		// The excepted module was not paused by this call; this only clears any pause flag still
		// left on it.
		if (pt != null)
			probeModules.get(pt).setPause(false);

		return allPaused;
	}

	private static void resumeProbeModules() {
		LOGGER.info("AMC: Restarting probe modules...");
		for (ProbeType probetype : probeModules.keySet()) {
			probeModules.get(probetype).setPause(false);
		}
	}

	/**
	 * launch the appropriate probing method to launch the specified probe task
	 * 
	 * @param dst
	 */

	private static void launchEvent(DasuSubTask dst) {

		// Dispatches one subtask to the module registered for its type. Types that pause other
		// modules launch only if pausing succeeds; otherwise the subtask, already taken from its
		// scheduler, is not run and nothing is recorded. Each launched type is added to
		// dispatchedEvents, which holds back scheduling in run() while any recorded type pauses
		// others, until processResult removes it.
		EventType et = dst.getType();

		LOGGER.info("AMC: launching... " + dst);

		if (et instanceof ProbeType && profiler != null)
			profiler.probeScheduled((ProbeTask.ProbeSubTask) dst);
		
		// before launching a probe, pause all other probe types
		if (et.isPauseOtherModules()) {
			boolean allPaused = true;

			if (et instanceof ProbeType)
				allPaused = pauseProbeModulesAndWait((ProbeType) et);
			else
				allPaused = pauseProbeModulesAndWait(null);

			if (allPaused) {

				// Isolation stops every running download; processResult restarts them when this
				// type's result is processed.
				if (et.isExecuteInIsolation()) {
					LOGGER.info("AMC: Temporarily stopping all ("
							+ activeTorrents.size() + ") active torrents");
					stopActiveTorrents();
				}

				if (et instanceof ProbeType) {
					probeModules.get(et).probe(
							(ProbeTask.ProbeSubTask) dst);
				} else
					testModules.get(et).runTest(
							(TestTask.TestSubTask) dst);

				// dispatchedEvents is a set of types, so two launches of the same type leave one
				// entry, and the first result for that type removes it.
				synchronized (dispatchedEvents) {
					dispatchedEvents.add(et);
				}
			}

		} else {
			if (et instanceof ProbeType) {
				LOGGER.info("AMC: " + et + " " + dst);
				probeModules.get(et).probe((ProbeTask.ProbeSubTask) dst);

			} else
				testModules.get(et).runTest((TestTask.TestSubTask) dst);

			synchronized (dispatchedEvents) {
				dispatchedEvents.add(et);
			}
		}
	}
	
	/**
	 * Divides the Dasu CPU usage by 100 before comparing it with the configured maximum: a usage
	 * of 45 becomes 0.45 and exceeds a limit of 0.3. Without a resource profiler this limit never
	 * applies.
	 */
	private boolean cpuLimitExceeded() {
		if (DasuManager.getResourceProfiler() != null && (DasuManager.getResourceProfiler().getDasuCpuUsage() / 100F) > DasuConfiguration.getInstance().getMaxCpuUtilizationAllowedScheduler()) {
			LOGGER.info("AMC: cpuUtilization: " + (DasuManager.getResourceProfiler().getDasuCpuUsage() / 100F) + " maxCpuUtilization: " + DasuConfiguration.getInstance().getMaxCpuUtilizationAllowedScheduler());
			return true;
		}
		return false;
	}

	/**
	 * Compares the latest hourly netstat download sample with a baseline from the weekly hourly
	 * history, and returns true only when it lies above the configured fraction of that baseline
	 * but not above the baseline itself. A missing sample or signal, an empty current series, or a
	 * non-positive last value gives false, so probes are not delayed.
	 */
	private boolean bwLimitExceeded() {

		if (historicSampleExists("speed_baseline_week_hour_1") && sessionSampleExists("netstat_download_hour") && historicSampleGetSignalHolder("speed_baseline_week_hour_1").getValues("downloadRateNetstat") != null && sessionSampleGetValues("netstat_download_hour") != null) {
			@SuppressWarnings("unchecked")
			Collection<Float> downloadRate = (Collection<Float>) historicSampleGetSignalHolder("speed_baseline_week_hour_1").getValues("downloadRate");			
			// removeAll uses Float.equals, which tells -0.0 from 0.0, so only negative-zero
			// entries are dropped here.
			downloadRate.removeAll(Collections.singleton(-0.0F));
			@SuppressWarnings("unchecked")
			Collection<Float> downloadRateNetstat = (Collection<Float>) historicSampleGetSignalHolder("speed_baseline_week_hour_1").getValues("downloadRateNetstat");
			downloadRateNetstat.removeAll(Collections.singleton(-0.0F));
			@SuppressWarnings("unchecked")
			Collection<Object> downloadRateNow = (Collection<Object>) sessionSampleGetValues("netstat_download_hour");
			if (downloadRateNow.isEmpty())
				return false;

			Float downloadRate95 = SignalManipulation.getPercentile(downloadRate, 95);
			Float downloadRateNetstat95 = SignalManipulation.getPercentile(downloadRateNetstat, 95);
			// The last element of the cloned session series is taken as the current rate.
			Float downloadRateNowLast = (Float) (downloadRateNow.toArray())[downloadRateNow.size()-1];

			if (downloadRateNowLast <= 0F) // happens when no network connection present
				return false;

			// The baseline becomes the larger of the two 95th percentiles.
			if (downloadRate95 < downloadRateNetstat95)
				downloadRate95 = downloadRateNetstat95;

			// A current rate above the baseline is treated as a stale baseline and does not delay
			// probes.
			if (downloadRateNowLast > downloadRate95) {
				LOGGER.info("AMC: current speed higher than max measured, max measured must be wrong.  downloadRateNowLast: " + downloadRateNowLast + " downloadRate95 (NDT): " + downloadRate95);
				return false;
			}
			
			// Example: baseline 1000, allowed fraction 0.8 and current 900 give 900 > 800, so
			// probes are delayed; a current rate of 700 is not.
			if (downloadRateNowLast > (downloadRate95 * DasuConfiguration.getInstance().getMaxBWUtilizationAllowedScheduler())) {
				LOGGER.info("AMC: downloadRateNowLast: " + downloadRateNowLast + " downloadRate95 (NDT): " + downloadRate95);
				LOGGER.info("AMC: downloadRate: " + downloadRate);
				LOGGER.info("AMC: downloadRateNetstat: : " + downloadRateNetstat);
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Scans every dispatched type under the set's lock and reports whether any of them pauses
	 * other modules; run() skips each scheduling pass while this is true.
	 */
	private boolean isDispachedStopOtherModulesEvent(){
		boolean stopOtherModulesRequestDispatched = false;
		// check if one of the dispatched requests want stop everything else (e.g., NDT)
		synchronized (dispatchedEvents) {
			Iterator<EventType> iter = dispatchedEvents.iterator();
			while (iter.hasNext()) {
				EventType et = iter.next();
				if (et.isPauseOtherModules()) {
					stopOtherModulesRequestDispatched = true;
				}
			}
			return stopOtherModulesRequestDispatched;
		}
	}

	/**
	 * Makes one pass over the probe types for a source, launching at most one subtask per type,
	 * and only when that type's module is idle and unpaused. Only probe types are walked, so
	 * queued test tasks are launched through processProbeRequest alone.
	 */
	@SuppressWarnings("unchecked")
	private void launchScheduledProbes(SourceType sourceType, ProbeType probeType) {
		Scheduler sched = getScheduler(sourceType);

		SchedulerAggregator AMEScheds = null;
		// Remote engine sources poll with an aggregator over every registered AME engine; RE and
		// NULL poll with null.
		if (!sourceType.equals(SourceType.RE) && !sourceType.equals(SourceType.NULL)) {
			AMEScheds = new SchedulerAggregator();
			for (SourceType st : AMEManager.AMEngines.keySet()) {
				AMEScheds.addScheduler( st, AMEManager.AMEngines.get(st));
			}
		}
		Set<ProbeType> probeTypes = new HashSet<ProbeType>();

		if (probeType == null) {
			probeTypes.addAll(probeModules.keySet());
		} else {
			probeTypes.add(probeType);
		}

		StringBuilder sb = new StringBuilder();
		for (ProbeType pt : probeTypes) {

			// Limits are rechecked before each type, and exceeding either ends the whole pass,
			// leaving the remaining types for the next loop iteration.
			if (bwLimitExceeded()) {
				LOGGER.info("AMC: BW limit exceeded! Delay probe");

				if (perProbeProfiler != null)
					perProbeProfiler.logDelayDueToBWLimit(pt);
				
				return;
			}
			
			if (cpuLimitExceeded()) {
				LOGGER.info("AMC: CPU limit exceeded! Delay probe");

				if (perProbeProfiler != null)
					perProbeProfiler.logDelayDueToCpuLimit(pt);
				
				return;
			}

			sb.append("AMC: " + sourceType + " looking for scheduled probe of type: " + pt + " module idle: "
					+ probeModules.get(pt).isIdle() + " module paused: "
					+ probeModules.get(pt).isPaused() + " minutely allocated: "
					+ sched.getMinutelyAllocated() + " queueSize: "
					+ sched.getQueueSize(pt) + "\n");

			// only launch when this module is idle and not paused
			if (probeModules.get(pt).isIdle()
					&& !probeModules.get(pt).isPaused()) {
				ProbeTask.ProbeSubTask pst = (ProbeTask.ProbeSubTask) sched.poll(pt, AMEScheds);

				if (pst != null) {
					LOGGER.info("AMC: from run! launch " + pst.toJSON());
					launchEvent(pst);
				} else {
					// When nothing is launched, tasks the scheduler reports as delayed are logged.
					// The per-type counts are built only when the plain profiler is set: two
					// delayed NDT subtasks and one DNS give {NDT=2, DNS=1}.
					Set<Pair<Long, ProbeTask.ProbeSubTask>> delayed = sched.pollDelayedTasks();
					if (delayed.size() > 0) {
						
						HashMap<ProbeType, Integer> delayedProbes = new HashMap<ProbeType, Integer>();
						
						for (Pair<Long, ProbeTask.ProbeSubTask> pp : delayed) {
							
							if (perProbeProfiler != null) {
								perProbeProfiler.logProbeDelayed(pp.getValue());
							}

							if (profiler != null) {
								profiler.probeDelayed(pp.getValue());
								if (!delayedProbes.containsKey(pp.getValue().getType()))
									delayedProbes.put(pp.getValue().getType(), 0);

								delayedProbes.put(pp.getValue().getType(), delayedProbes.get(pp.getValue().getType()) + 1);
							}
						}
						
						LOGGER.info("AMC: delayed " + delayedProbes);
					}
				}
			}
		}
		if (Main.DEBUG)
			LOGGER.info(sb.toString());
	}

	/**
	 * Creates a timer, interval taken from configuration times 1000, that records CPU use, the
	 * short-delta download rate, per-type queue sizes and minute allocations of the non-RE
	 * scheduler, and each loaded module's active probe count. Called only when perProbeProfiler is
	 * set, which perform relies on.
	 */
	private static void startPerProfileTimer() {
		
		// periodically record the current status of the queues
		DasuTimerManager
		.getInstance()
		.createEvent(
				"PerProbeProfileTimer",
				new TimerEntry(DasuConfiguration.getInstance().getPerProbeProfilerUpdateInterval() * 1000,
						true), new ITimerEventPerformer() {

					public void perform(ITimerEvent event) {
						
						// AME resolves to the "not-RE" scheduler, so RE and NULL queues are not
						// part of these figures.
						Scheduler sched = getScheduler(SourceType.AME);
						HashMap<EventType, Integer> queueSize = new HashMap<EventType, Integer>();
						HashMap<EventType, Integer> minutelyAllocated = new HashMap<EventType, Integer>();

						for (ProbeType pt : ProbeType.values()) {
							queueSize.put(pt, sched.getQueueSize(pt));
							minutelyAllocated.put(pt, sched.getMinutelyAllocated(pt));
						}

						HashMap<EventType, Integer> active = new HashMap<EventType, Integer>();
						for (ProbeType pt : probeModules.keySet()) {
							active.put(pt, probeModules.get(pt).getNumberActiveProbes());
						}

						perProbeProfiler.recordStatus(DasuManager.getResourceProfiler().getDasuCpuUsage(), DasuManager.systemFact.getShortDeltaAverageDownloadRate(), queueSize, active, minutelyAllocated);
					}

				});
	}

	/**
	 * Thread body: initialize, pause 5 s, start optional profiling, then loop while active. Each
	 * iteration makes scheduling passes for AME, RE and NULL sources in that order, each skipped
	 * while a dispatched type pauses others, and then handles at most one event from the deque or
	 * waits for one.
	 */
	@SuppressWarnings("unused")
	public void run() {

		initialize();

		try {
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		if (DasuManager.USE_SIMULATION_V2) {
			LOGGER.info("SIMULATOR: AMCoordinatorV2.class: All AMC requests are being skipped dut to SIMULATION mode!!");
		}
		
		if (perProbeProfiler != null) {
			startPerProfileTimer();
		}

		while (isActive()) {

			// launch scheduled events, high priority on AME
			if (!isDispachedStopOtherModulesEvent())
					launchScheduledProbes(SourceType.AME, null);

			// launch RE requests
			if (!isDispachedStopOtherModulesEvent())
				launchScheduledProbes(SourceType.RE, null);
			
			// launch NULL requests
			if (!isDispachedStopOtherModulesEvent())
				launchScheduledProbes(SourceType.NULL, null);

			try {

				EventType event = null;

				// check if there's a finished probe or a request which is
				// waiting for processing
				synchronized (events) {
					// An event is polled when one is queued or once the coordinator is stopped;
					// otherwise the loop waits up to sleepInterval seconds, so the scheduling
					// passes rerun at least that often. In simulation mode the loop always waits
					// and never reads events, and a zero interval makes wait block until notified.
					if ((!isActive() || !events.isEmpty()) && !DasuManager.USE_SIMULATION_V2) {
						event = events.poll();

					} else {
						events.wait((int) sleepInterval * 1000);
					}
				}

				if (event != null) {
					// HALT stops the loop, request markers go to processProbeRequest, and every
					// other EventType is read as a finished probe or test of that type.
					if (event.equals(AlternateType.HALT))
						setActive(false);
					else if (event instanceof AlternateType)
						processProbeRequest(event);
					else
						processResult(event);
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		LOGGER.info("STOP: Adios...");
	}

	private void processProbeRequest(EventType event) {

		// Handles one request marker by polling the matching scheduler once and launching what it
		// returns. When a limit is exceeded it returns without polling, so the task stays queued
		// for later scheduling passes while this marker is used up.
		Scheduler sched = null;
		if (event.equals(AlternateType.AME_REQUEST))
			sched = getScheduler(SourceType.AME);
		else if (event.equals(AlternateType.RE_REQUEST))
			sched = getScheduler(SourceType.RE);

		// delay when bandwidth or CPU limits are exceeded
		if (bwLimitExceeded()) {
			LOGGER.info("AMC: BW limit exceeded! Delay probe");
			if (perProbeProfiler != null)
				perProbeProfiler.logDelayDueToBWLimit(event);

			return;
		}
		
		if (cpuLimitExceeded()) {
			LOGGER.info("AMC: CPU limit exceeded! Delay probe");

			if (perProbeProfiler != null)
				perProbeProfiler.logDelayDueToCpuLimit(event);
			
			return;
		}

		// gets the actual probe
		DasuSubTask pt = (DasuSubTask) sched.poll();

		LOGGER.info("AMC: processProbeRequest " + event + " " + pt);

		if (pt != null)
			launchEvent(pt);

	}

	// local RE for RE sources, AME RMI for other non-NULL sources
	private static RuleBasedEngineInterface getEngine(SourceType source) {
		// RE facts go to the local engine; NULL and null sources get no engine, so their facts are
		// dropped; any other source goes to the AME remote coordinator.
		RuleBasedEngineInterface eng = null;

		if (source != null) {
			if (source.equals(SourceType.RE))
				eng = DasuManager.engine;
			else if (!source.equals(SourceType.NULL))
				eng = AMEManager.rmiAMCoordinator;
		}
		return eng;
	}

	/**
	 * Stop Dasu Probing Modules.
	 */
	public static void stop() {

		LOGGER.info("STOP: stopping AMCoordinaorV2...");
		// active is cleared under the events lock before HALT is queued and the loop woken, so the
		// loop exits at its next condition check even if it first polls another event.
		synchronized (events) {
			setActive(false);
			events.offer(AlternateType.HALT);
			events.notify();
		}

		if (Main.DEBUG)
			LOGGER.info("STOP: Stopping dasu probe modules...");
		// Module threads are stopped after the loop is signalled; the module tables and schedulers
		// themselves are kept.
		stopDasuAmModules();

		self = null;
	}

	/**
	 * Method which routes the fact template to the appropriate engine based on
	 * the source type.
	 * 
	 * @param sourceType
	 * @param fact
	 *            Fact to be asserted
	 */
	public static void assertToEngine(SourceType sourceType, FactTemplate fact) {
		// Facts whose source has no engine, NULL or null, are dropped without a log entry unless
		// debugging is on.
		if (Main.DEBUG)
			LOGGER.info("DEBUG: AMCoordinatorV2: Asserting to engine "
					+ sourceType + " fact " + fact);

		RuleBasedEngineInterface eng = getEngine(sourceType);

		if (eng != null)
			eng.addFact(fact, sourceType);
	}

	private static void processResult(EventType etype) {
		// Collects a finished module's result fact, reads the source type from the subtask inside
		// it, clears the type from dispatchedEvents, asserts the fact to that source's engine, and
		// then undoes the pause and isolation steps done in launchEvent.
		FactTemplate factResult = null;
		SourceType st = null;

		if (etype instanceof ProbeType) {
			factResult = probeModules.get(etype).processResult();
			st = ((FactProbeResult) factResult).getPst().getSourceType();

			if (profiler != null) {
				profiler.probeCompleted(((FactProbeResult) factResult).getPst());
			}
			
			if (perProbeProfiler != null && !((FactProbeResult) factResult).getPst().getSourceType().equals(SourceType.NULL) && !((FactProbeResult) factResult).getPst().getSourceType().equals(SourceType.RE)) {
				perProbeProfiler.logProbeCompleted(((FactProbeResult) factResult).getPst());
			}

		} else if (etype instanceof TestType) {
			factResult = testModules.get(etype).processResult();
			st = ((FactTestResult) factResult).getTst().getSourceType();
		}

		// Removing the type before the resume lets the next run iteration schedule again.
		synchronized (dispatchedEvents) {
			dispatchedEvents.remove(etype);
		}

		assertToEngine(st, factResult);

		LOGGER.info("######SCHEDULER: " + factResult.toJSON());

		// Restart other probing modules
		if (etype.isPauseOtherModules()) {
			resumeProbeModules();
		}

		if (etype.isExecuteInIsolation())
			restartActiveTorrents();
	}

	/**
	 * When the finished engine is no longer present in AMEngines, the tasks from that source are
	 * discarded from the scheduler it maps to; while it is still present nothing is removed.
	 */
	public static void AMECompleted(SourceType engineId) {
		if(!AMEManager.AMEngines.contains(engineId)){
			LOGGER.info("SCHEDULER: AME engine " + engineId + " completed, remove any pending probe requests...");
			getScheduler(engineId).discardAllProbesFromSource(engineId);
		}
	}

	/**
	 * Gets property values (as a String array) from a given server url
	 * 
	 * @param stringUrl
	 *            server url
	 * @return Array containing the property values
	 */
	public static String[] getPropertiesFromServer(String stringUrl) {
		// Returns only the values of the fetched properties; keys are dropped and HashMap
		// iteration gives them no fixed order.
		HashMap<String, String> map = Main.getPropertiesFromServer(stringUrl);
		return map.values().toArray(new String[map.size()]);
	}

	public static HashMap<String, String> getPropertiesFromServer(
			Integer taskId, String resource) {

		// Queries the task manager script with the configured request string, task id and
		// resource, and copies each JSON entry as a string. Entries whose value cannot become a
		// string, such as a null value, are logged and left out; a null response gives an empty
		// map.
		HashMap<String, String> ret = new HashMap<String, String>();

		JSONObject json = DasuManager
				.getInstance()
				.getConfigService()
				.GETData(
						"/data/dasu/dynamic/communicateWithTaskManager.php"
								+ DasuConfiguration.getInstance()
										.getResourceScriptRequest() + "&taskid="
								+ taskId + "&resource=" + resource);

		if (json != null) {
			Iterator<String> iter = json.keySet().iterator();

			while (iter.hasNext()) {
				String key = iter.next();
				try {
					ret.put(key, json.get(key).toString());
				} catch (Exception e) {
					LOGGER.info("DYNAMIC: ERROR: " + e.getMessage());
				}
			}
			return ret;
		}
		return ret;
	}

	public static JSONObject getJSONObjectFromServer(Integer taskId, String resource) {
		// Returns the fetched object as is, or an empty JSONObject when the request gives null, so
		// callers never receive null.
		JSONObject ret = new JSONObject();

		JSONObject json = DasuManager
				.getInstance()
				.getConfigService()
				.GETData(
						"/data/dasu/dynamic/communicateWithTaskManager.php"
								+ DasuConfiguration.getInstance()
										.getResourceScriptRequest() + "&taskid="
								+ taskId + "&resource=" + resource);

		if (json != null) {
			ret = json;
			return ret;
		}
		return ret;
	}

	// call the method below
	public static void removeCronJob(String id, Integer[] hour, Integer[] day, String commandToExecute) {
		removeCronJob(id, hour, day, commandToExecute, CronjobType.CUSTOM);
	}

	// call the method below
	public static void removeCronJob(String id, String commandToExecute, CronjobType cronjobType) {
		// Wildcard form: a single -1 for both hours and days, expanded below to every hour and
		// day.
		removeCronJob(id, new Integer[] { -1 }, new Integer[] { -1 }, commandToExecute, cronjobType);
	}

	/**
	 * Builds a CronjobEntry from the same expanded hour and day sets as addCronJob and asks the
	 * cron scheduler to remove it, so a job is named by the same arguments used to add it.
	 */
	private static void removeCronJob(String id, Integer[] hour, Integer[] day,
			String commandToExecute, CronjobType cronjobType) {
		
		ArrayList<Integer> hours = new ArrayList<Integer>(Arrays.asList(hour));
		ArrayList<Integer> days = new ArrayList<Integer>(Arrays.asList(day));

		if (hours == null || days == null)
			return;

		// A single -1 stands for every hour: {-1} expands to 0..23, 24 hours, while a list such as
		// {-1, 5} is used as given.
		if (hours.size() == 1 && hours.contains(-1)) {
			hours.clear();
			for (int i = 0; i < 24; i++)
				hours.add(i);
		}

		// The same wildcard for days expands to 0..6.
		if (days.size() == 1 && days.contains(-1)) {
			days.clear();
			for (int i = 0; i < 7; i++)
				days.add(i);
		}

		CronjobEntry job = new CronjobEntry(id, (new HashSet<Integer>(hours)),
				(new HashSet<Integer>(days)), commandToExecute, cronjobType);
		DasuCronScheduler.getInstance().removeCronJob(job);

	}
	
	// call the method below
	public static void addCronJob(String id, Integer[] hour, Integer[] day,
			String commandToExecute) {
		addCronJob(id, hour, day, commandToExecute, CronjobType.CUSTOM);
	}

	// call the method below
	public static void addCronJob(String id, String commandToExecute, CronjobType cronjobType) {
		addCronJob(id, new Integer[] { -1 }, new Integer[] { -1 }, commandToExecute, cronjobType);
	}

	/**
	 * Expands wildcards as removeCronJob does and registers the job; hours and days become sets,
	 * so duplicates such as {3, 3} count once.
	 */
	private static void addCronJob(String id, Integer[] hour, Integer[] day,
			String commandToExecute, CronjobType cronjobType) {
		ArrayList<Integer> hours = new ArrayList<Integer>(Arrays.asList(hour));
		ArrayList<Integer> days = new ArrayList<Integer>(Arrays.asList(day));

		if (hours == null || days == null)
			return;

		if (hours.size() == 1 && hours.contains(-1)) {
			hours.clear();
			for (int i = 0; i < 24; i++)
				hours.add(i);
		}

		if (days.size() == 1 && days.contains(-1)) {
			days.clear();
			for (int i = 0; i < 7; i++)
				days.add(i);
		}

		CronjobEntry job = new CronjobEntry(id, (new HashSet<Integer>(hours)),
				(new HashSet<Integer>(days)), commandToExecute, cronjobType);
		DasuCronScheduler.getInstance().registerCronJob(job);

	}

	/**
	 * Registers a timer named after the action's source and id, so source RE and id "poll" give
	 * "RE_poll"; when it fires, the same action fact is asserted to that source's engine. Returns
	 * the timer manager's result.
	 */
	public static boolean addTimerJob(String id, TimerEntry timerEntry,
			final FactFireAction fireAction) {
		LOGGER.info("AMC: addTimerJob(): " + timerEntry + " " + fireAction);

		boolean ret = DasuTimerManager.getInstance().createEvent(
				fireAction.getSourceType() + "_" + id, timerEntry,
				new ITimerEventPerformer() {
					public void perform(ITimerEvent event) {
						AMCoordinatorV2.assertToEngine(
								fireAction.getSourceType(), fireAction);
					}
				});
		return ret;
	}

	/**
	 * Stops every download that is neither stopped nor stopping and remembers it; a download whose
	 * stop throws is not recorded and so is not restarted later. Synchronized on the class
	 * together with restartActiveTorrents.
	 */
	public static synchronized void stopActiveTorrents() {

		LOGGER.info("AMC: stopping active torents...");

		for (Download d : Main.getPluginInterface().getDownloadManager()
				.getDownloads()) {

			// skip downloads that are already stopped or stopping
			if (d.getState() == Download.ST_STOPPED
					|| d.getState() == Download.ST_STOPPING) {
				continue;
			}

			try {
				LOGGER.info("AMC: stopping ..." + d.getName());
				d.stop();
				activeTorrents.add(d);
			} catch (DownloadException e) {
				e.printStackTrace();
			}
		}

		if (activeTorrents.size() > 0)			
			Main.logPlugin("Temporarily stopping all (" + activeTorrents.size() + ") active torrents");
	}

	/**
	 * Calls getMyDnsServers reflectively on the DNS probe module. Any failure, including no DNS
	 * type, no loaded module or no such method, yields a list holding one empty list rather than
	 * null.
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public static ArrayList<ArrayList<String>> getMyDnsServers() {
		try {
			DasuProbeModule dpm = probeModules.get(ProbeType.valueOf("DNS"));
			Object o = dpm.getClass().getMethod("getMyDnsServers").invoke(dpm);
			return (ArrayList<ArrayList<String>>) o;
		} catch (Exception e) {
			LOGGER.warning("DEBUG: Cannot get localhost's DNS servers.\nStack trace: "
					+ e.getStackTrace());
			ArrayList<String> arr = new ArrayList<String>();
			ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
			ret.add(arr);
			return ret;
		}
	}

	/**
	 * Gathers platform, OS, Java, module version, network, user and time details into a map.
	 * Entries are added in order and the first exception stops collection, so callers may get a
	 * partial map.
	 */
	public Map<String, Object> getEnvInfo() {

		Map<String, Object> ret = new HashMap<String, Object>();

		try {
			ret.put("dasu.platform.name", Main.getPluginInterface()
					.getAzureusName());
			ret.put("dasu.platform.version", Main.getPluginInterface()
					.getAzureusVersion());
			ret.put("dasu.os.category", Main.getPlatform());
			ret.put("dasu.os.name", System.getProperty("os.name"));
			ret.put("dasu.os.arch", System.getProperty("os.arch"));
			ret.put("dasu.os.version", System.getProperty("os.version"));
			ret.put("dasu.java.version", System.getProperty("java.version"));
			ret.put("dasu.java.vendor", System.getProperty("java.vendor"));
			ret.put("dasu.client.version", Main.getPluginInterface()
					.getPluginVersion());
			ret.put("dasu.client.uirules.version", DasuConfiguration
					.getInstance().getInferenceVersion());
			HashMap<String, Float> probeModulesMap = new HashMap<String, Float>();
			for (ProbeType pt : probeModules.keySet()) {
				probeModulesMap
						.put(pt.name(), probeModules.get(pt).getVersion());
			}
			ret.put("dasu.client.modules", probeModulesMap);
			ret.put("net.domain", Main.getDomainName());
			ret.put("net.interface.name", Main.getInterfaceName());
			ret.put("net.interface.mac", Main.getInterfaceMAC());
			ret.put("net.ip.local", Main.getCurrentLocalIpAddress());
			ret.put("net.ip.public", Main.getCurrentPublicIpAddress());
			ret.put("net.dns.servers", getMyDnsServers());
			ret.put("net.asn", NetworkAdminASNLookupImpl.getInstance()
					.getASNInfo().getAS());
			ret.put("net.country", NetworkAdminASNLookupImpl.getInstance()
					.getASNInfo().getCountry());
			ret.put("user.uuid", DasuConfiguration.getInstance().getUUID());
			// The zone's daylight name is used whenever the zone has a non-zero DST saving,
			// whether or not DST is in effect now.
			ret.put("user.tz", TimeZone.getDefault().getDisplayName(
					TimeZone.getDefault().getDSTSavings() != 0, TimeZone.LONG));

			ret.put("user.tz.offset", TimeZone.getDefault().getRawOffset());

			ret.put("time.sntp.offset", Util.getDasuSntpTimeOffset());
			ret.put("session.init.time.local.utc", Util.currentTimeMillis());
			ret.put("session.init.time.ntp.local", Util.currentDasuTime());
			ret.put("session.init.time.ntp.utc", Util.currentGMTTime());
			ret.put("homenet.router.privateip", Main.getCurrentLocalIpAddress());
			ret.put("homenet.connection.type", new NetInterfaceClassifier(
					Main.getInterfaceName()).getInterfaceTypeString());

		} catch (Exception e) {
			LOGGER.warning("AMC: " + e.getMessage());
			e.printStackTrace();
		}

		return ret;
	}

	public static String getMyPublicIp() {
		return Main.getPublicIpAddress();
	}

	/**
	 * Restarts each remembered download and removes it from the list only after restart succeeds,
	 * so failed ones stay for a later call.
	 */
	public static synchronized void restartActiveTorrents() {

		if (Main.DEBUG)
			LOGGER.info("NDT: Restarting all " + activeTorrents.size()
					+ " active torrents");

		if (activeTorrents.size() > 0)
			Main.logPlugin("Restarting all (" + activeTorrents.size()
					+ ") active torrents");

		Iterator<Download> iter = activeTorrents.iterator();
		while (iter.hasNext()) {
			try {
				Download d = iter.next();
				d.restart();
				iter.remove();
			} catch (DownloadException e) {
				e.printStackTrace();
			}
		}
	}

	public static Hashtable<String, SessionSignalHolder> getSessionSample() {
		return sessionSamples;
	}

	public static boolean sessionSampleExists(String name) {
		return sessionSamples.containsKey(name);
	}

	/**
	 * Creates a holder of the given size unless the name exists; returns true in both cases and
	 * false only when construction throws.
	 */
	@SuppressWarnings("unchecked")
	public static boolean sessionSampleCreate(String name, int size) {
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

	/**
	 * Returns true whether or not the sample existed.
	 */
	public static boolean sessionSampleDestroy(String name) {
		if (sessionSampleExists(name)) {
			sessionSamples.remove(name);
		}
		return true;
	}

	/**
	 * Returns false for a name never created; samples are not created here on demand.
	 */
	public static boolean sessionSampleSetValue(String name, Object value) {
		if (sessionSampleExists(name)) {
			sessionSamples.get(name).set(value);
			return true;
		}
		return false;
	}

	public static void sessionSamplePrint(String name) {
		if (sessionSampleExists(name)) {
			System.out.println(sessionSamples.get(name));
		}
	}

	/**
	 * Returns a clone of the holder's values, or null when the name is unknown.
	 */
	public static Collection<Object> sessionSampleGetValues(String name) {
		if (sessionSampleExists(name)) {
			@SuppressWarnings("unchecked")
			Collection<Object> ret = (Collection<Object>) sessionSamples.get(name).getValues().clone();
			return ret;
		}
		return null;
	}

	/**
	 * Unlike sessionSampleGetValues, the timestamps are returned straight from the holder without
	 * clone.
	 */
	public static Collection<Long> sessionSampleGetTimeStamps(String name) {
		if (sessionSampleExists(name)) {
			return sessionSamples.get(name).getTime();
		}
		return null;
	}

	/**
	 * Names of the probe types that have a loaded module.
	 */
	public ArrayList<String> getProbeModules() {
		ArrayList<String> ret = new ArrayList<String>();
		for (ProbeType pt : probeModules.keySet()) {
			ret.add(pt.toString());
		}
		return ret;
	}

	public static Hashtable<String, HistoricSignalHolder> getHistoricSample() {
		return historicSamples;
	}

	public static boolean historicSampleExists(String name) {
		return historicSamples.containsKey(name);
	}

	/**
	 * Checks a named signal inside a named holder, giving false when the holder is missing.
	 */
	public static boolean historicSampleExists(String name, String signalName) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).exists(signalName);
		}
		return false;
	}

	/**
	 * Creates a holder unless the name exists or the table already holds the configured maximum
	 * number of entries; returns true in those cases as well, and false only when construction
	 * throws.
	 */
	public static boolean historicSampleCreate(String name,
			TimeType timeSpanType, TimeType intervalType, int intervalLength) {
		if (!historicSampleExists(name)
				&& historicSamples.size() < DasuConfiguration.getInstance().getMaxLogEntries()) {
			try {
				historicSamples.put(name, new HistoricSignalHolder(name,
						timeSpanType, intervalType, intervalLength));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		if (Main.DEBUG)
			historicSamplePrint(name);
		return true;
	}

	/**
	 * Unlike sessionSampleDestroy, returns false when the name is unknown.
	 */
	public static boolean historicSampleDestroy(String name) {
		if (historicSampleExists(name)) {
			historicSamples.remove(name);
			return true;
		}
		return false;
	}

	/**
	 * -1 is returned for an unknown holder name.
	 */
	public static float historicSampleGetValue(String name, String signalName,
			long timeRecorded) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).get(signalName, timeRecorded);
		}
		return -1;
	}

	public static HistoricSignalHolder historicSampleGetSignalHolder(String name) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name);
		}
		return null;
	}

	public static long historicSampleGetTimeStamp(String name, long timeRecorded) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).getTimeStamp(timeRecorded);
		}
		return -1;
	}

	/**
	 * Reverse lookup: scans every value of the signal, keeps the index of the last entry equal to
	 * value, then returns the timestamp stored under that same index. Example: values {0=2.0,
	 * 1=5.0, 2=5.0} and value 5.0 give the timestamp at index 2. Returns -1 when nothing matches
	 * or the holder is missing.
	 */
	public static long historicSampleGetTimeStamp(String name,
			String signalName, float value) {
		if (historicSampleExists(name)) {
			LinkedHashMap<Integer, Float> vals = historicSamples.get(name)
					.getValuesHash(signalName);
			LinkedHashMap<Integer, Long> times = historicSamples.get(name)
					.getTimeStampsHash();

			Iterator<Map.Entry<Integer, Float>> iter = vals.entrySet().iterator();
			int index = -1;
			while (iter.hasNext()) {
				Map.Entry<Integer, Float> entry = iter.next();
				// Float.equals compares exact bit patterns, so 0.0 and -0.0 differ and NaN matches
				// NaN.
				if (entry.getValue().equals(value)) {
					index = entry.getKey();
				}
			}
			if (index != -1) {
				return times.get(index);
			}
			return -1;
		}
		return -1;
	}

	public static boolean historicSampleSetValue(String name,
			String signalName, long timeRecorded, float value, String unit) {
		if (historicSampleExists(name)) {
			historicSamples.get(name)
					.set(signalName, timeRecorded, value, unit);
			return true;
		}
		return false;
	}

	public static void historicSamplePrint(String name) {
		if (historicSampleExists(name)) {
			System.out.println(historicSamples.get(name));
		}
	}

	/**
	 * Returns the values view of the signal's index map, backed by that map and in its insertion
	 * order.
	 */
	public static Collection<Float> historicSampleGetValues(String name,
			String signalName) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).getValuesHash(signalName).values();
		}
		return null;
	}

	public static Collection<Long> historicSampleGetTimeStamps(String name) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).getTimeStampsHash().values();
		}
		return null;
	}

	/**
	 * Passes through to the holder's subset method; null when the holder is missing.
	 */
	public static Collection<Float> historicSampleGetValuesSubsetPast(
			String name, String signalName, long timeRecorded, int numIntervals) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).getValuesSubsetPast(signalName,
					timeRecorded, numIntervals);
		}
		return null;
	}

	/**
	 * The signal name is not passed on; the timestamps depend only on the holder, the time and the
	 * interval count.
	 */
	public static Collection<Long> historicSampleGetTimeStampsSubsetPast(
			String name, String signalName, long timeRecorded, int numIntervals) {
		if (historicSampleExists(name)) {
			return historicSamples.get(name).getTimeStampSubsetPast(
					timeRecorded, numIntervals);
		}
		return null;
	}
	
	public static void commitReportableFact(ReportableFact fpr) {
		Statistics.getInstance().addReportableFact(fpr);
	}
	
	/**
	 * Builds a generic ReportableFact with the type first and then every map entry, and hands it
	 * to the statistics collector; a null map throws.
	 */
	public static void commitReportableFact(String type, Map<String, Object> values) throws Exception {
		ReportableFact rf = new ReportableFact("ReportableFact");
		rf.addContentsObject("type", type);
		
		for (String s : values.keySet()) {
			rf.addContentsObject(s, values.get(s));
		}

		Statistics.getInstance().addReportableFact(rf);
	}

	/*
	 * Statistics collection
	 */
	@Deprecated
	public static void commitStaticUPnPInfo(HashMap<String, String> vals) {
		// A null map creates no fact.
		if (vals != null) {
			ReportableFact rf = new ReportableFact("StaticUPnPInfo");
			for (String key : vals.keySet()) {
				rf.addContentsObject(key, vals.get(key));
			}
			Statistics.getInstance().addReportableFact(rf);
		}
	}

	@Deprecated
	public static void commitInterference(String type, Long timestamp) {
		ReportableFact rf = new ReportableFact("Interference");
		rf.addContentsObject("type", type);
		rf.addContentsObject("timestamp", timestamp);
		Statistics.getInstance().addReportableFact(rf);
	}

	@Deprecated
	public static void commitFeedback(String type, String name, String email,
			String message, String dump) {
		ReportableFact rf = new ReportableFact("ReportableFact");
		rf.addContentsObject("type", type);
		rf.addContentsObject("name", name);
		rf.addContentsObject("email", email);
		rf.addContentsObject("message", message);
		rf.addContentsObject("dump", dump);
		Statistics.getInstance().addReportableFact(rf);
	}

	@Deprecated
	public static void commitUserReports(String dids, String comment) {
		ReportableFact rf = new ReportableFact("UserReports");
		rf.addContentsObject("dids", dids);
		rf.addContentsObject("comment", comment);
		Statistics.getInstance().addReportableFact(rf);
	}

	@Deprecated
	public static void commitIspInfo(String prefix, String ispname) {
		ReportableFact rf = new ReportableFact("IspInfo");
		rf.addContentsObject("prefix", prefix);
		rf.addContentsObject("ispname", ispname);
		// Each ISP fact is stamped with the current GMT time from Util.
		rf.addContentsObject("timeRecorded", Util.currentGMTTime());
		Statistics.getInstance().addReportableFact(rf);
	}

	@Deprecated
	public static void commitInterferenceEvent(String type, long timestamp,
			long downloadId, long droppedTo, float mean) {
		ReportableFact rf = new ReportableFact("InterferenceEvent");
		rf.addContentsObject("type", type);
		rf.addContentsObject("timestamp", timestamp);
		rf.addContentsObject("downloadId", downloadId);
		rf.addContentsObject("mean", mean);
		rf.addContentsObject("droppedTo", droppedTo);
		Statistics.getInstance().addReportableFact(rf);
	}

	/**
	 * parseFloat needs a plain decimal version: "1.5" gives 1.5, while a two-dot version such as
	 * "1.5.2" throws NumberFormatException.
	 */
	public static float getPluginVersion() {
		return Float.parseFloat(Main.getPluginInterface().getPluginVersion());
	}

	public static boolean isActive() {
		return active;
	}

	public static boolean isPause() {
		return pause;
	}

	/**
	 * Read by the run loop on every iteration and in its wait condition; stop() clears it while
	 * holding the events lock.
	 */
	public static void setActive(boolean active) {
		AMCoordinatorV2.active = active;
	}

	/**
	 * Posts a message under the fixed id "NA" with timeout -1, not repeatable and not audible.
	 */
	public static void addPopup(String msg) {
		DasuMessageManager.getInstance().addMessage("NA", msg, -1, false,
				false, "");
	}

	public static void addPopup(String msg, String id, int timeout,
			boolean repeatable) {
		DasuMessageManager.getInstance().addMessage(id, msg, timeout,
				repeatable, false, "");
	}

	@Deprecated
	public static void addPopup(String msg, String id, int timeout,
			boolean repeatable, boolean audible, String details) {
		DasuMessageManager.getInstance().addMessage(id, msg, timeout,
				repeatable, audible, details);
	}
}
