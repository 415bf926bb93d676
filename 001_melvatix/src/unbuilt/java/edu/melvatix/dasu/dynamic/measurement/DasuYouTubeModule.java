package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.dynamic.drools.FactYouTubeProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.measurement.types.TaskType;
import edu.melvatix.dasu.netinterface.NetInterfaceClassifier;
import edu.melvatix.dasu.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * @brief A probe module that can load a video at the given URL. It extracts JavaScript
 * variables set by the Dasu YouTube test suite Web page. A single URL is loaded at a time.
 * 
 */
public class DasuYouTubeModule extends DasuProbeModule<FactYouTubeProbeResult>{
	/**
	 * Single shared instance; the static browser and result fields assume one probe at a time.
	 */
	private static DasuYouTubeModule self;
	Shell shell=null;
	private String browserType = "";
	private static Browser browser;
	private static Boolean testFinished = false;
	private static String jsonResult = "";
	/**
	 * Seconds each video quality is loaded. It is static, so a value set by one task's parameters
	 * stays in effect for later probes until it is set again.
	 */
	private static Integer loadLengthTime = 30;
	/**
	 * Seconds between polls of the page while a test runs.
	 */
	private static Integer sleepInterval = 10;
	private static Boolean testInterrupted = false;
	/**
	 * Defines JSON.stringify and JSON.parse only where the page lacks them; existing
	 * implementations are kept.
	 */
	private String jsonLibrary = "var JSON = JSON || {};"
			+ "JSON.stringify = JSON.stringify || function (obj) {"
			+ "var t = typeof (obj);"
			+ "if (t != \"object\" || obj === null) {"
			+ "if (t == \"string\") obj = '\"'+obj+'\"';"
			+ "return String(obj);"
			+ "} else {"
			+ "var n, v, json = [], arr = (obj && obj.constructor == Array);"
			+ "for (n in obj) {"
			+ "v = obj[n]; t = typeof(v);"
			+ "if (t == \"string\") v = '\"'+v+'\"';"
			+ "else if (t == \"object\" && v !== null) v = JSON.stringify(v);"
			+ "json.push((arr ? \"\" : '\"' + n + '\":') + String(v));"
			+ "}"
			+ "return (arr ? \"[\" : \"{\") + String(json) + (arr ? \"]\" : \"}\");"
			+ "}};"
			+ "JSON.parse = JSON.parse || function (str) {"
			+ "if (str === \"\") str = '\"\"';"
			+ "eval(\"var p=\" + str + \";\");"
			+ "return p;"
			+ "};";
		
	/**
	 * Built once from loadLengthTime at construction. updateJstTestCode must produce the same
	 * script, so any edit here has to be repeated there.
	 */
	private String jsTestCode = 
			"var allData = {};" + 
			"var testRuntime = 1000*" + loadLengthTime + ";" +
			"var player;" +
			"var videoQualities;" + 
			"var qualityIndex = 0;" + 
			"var videoBytesTotal;" + 
			"var testStartTime = -1;" + 
			"var testsInitialized = false;" +
			"var currTestData = [];" + 
			"var state;" + 
			"var finished = false;" + 
			/*
			 * Main test manager. Loops through video qualities and 
			 * takes a snapshot of the player every second.
			 */
			"function manageTests(){" + 
			/*
			 * If the test suite has not been started then initialize the suite
			 */
			" if(testsInitialized == false){" +
			" initializeTests();" + 
							" return;" +
						" }" +
						" if(testStartTime == -1){" + 
							" var currentTime;" + 
							" var bytesLoaded;" +
							/*
							 * When switching to a new test quality, first load up a new
							 * test fragment by running the seek function. Then 
							 * switch the video back to the current quality.
							 */
							" if(videoQualities.length > 1){" + 
							"  player.setPlaybackQuality(videoQualities[qualityIndex + 1 % videoQualities.length]);" +
									"  player.seekTo(0,true);" +
									"  player.setPlaybackQuality(videoQualities[qualityIndex]);" +
									"  currentTime = new Date().getTime();" +
									"  bytesLoaded = player.getVideoBytesLoaded();" +
									" } else {" +
									"  currentTime = new Date().getTime();" +
									"  bytesLoaded = player.getVideoBytesLoaded();" +
									" }" +
									/*
									 * Get the loaded fraction of the identified quality, set the test state 
									 * and push the results to the map.
									 */
									" var fraction = player.getVideoLoadedFraction();" +
									" testStartTime = currentTime;" +
									" currTestData.push({'timestamp':currentTime, 'bytesLoaded': bytesLoaded, 'state' : state, 'stateChangeTrigger' : false, 'fractionLoaded' : fraction});" +
									/*
									 * Test already setup. Record test data
									 */
									" } else {" +
									" var currentTime = new Date().getTime();" + 
									" var bytesLoaded = player.getVideoBytesLoaded();" +
									" var fraction = player.getVideoLoadedFraction();" + 
									" currTestData.push({'timestamp':currentTime, 'bytesLoaded': bytesLoaded, 'state' : state, 'stateChangeTrigger' : false, 'fractionLoaded' : fraction});" + 
									/*
									 * Test is finished or the video is totally loaded. Increase the test
									 * index.
									 */
									" if(currentTime - testStartTime > testRuntime || fraction == 1){" + 
									"  var size = player.getVideoBytesTotal();" + 
									"  allData[videoQualities[qualityIndex]] = {'data' : currTestData, 'size' : size};" + 
									"  currTestData = [];" + 
									"  testStartTime = -1;" + 
									"  qualityIndex++;" + 
									/*
									 * If all tests are finished then clear the testing interval
									 */
									"  if(qualityIndex >= videoQualities.length){" + 
									"  finished = true;" + 
									"  window.clearInterval(testInterval);" + 
									"  }" + 
									" }" + 
									" }" + 
									/*
									 * Make sure the player remains muted
									 */
									" player.mute();" + 
									"}" + 
																									
							/*
							 * Initialize the testing suite. Add event listeners and save any initial 
							 * state variables.
							 */
							"function initializeTests(){" + 
							" try{" + 
							" player = document.getElementById('movie_player-flash');" + 
							" player.mute();" +  
							" videoQualities = player.getAvailableQualityLevels();" + 
							" videoQualitiesRemaining = player.getAvailableQualityLevels();" +  
							" player.addEventListener('onStateChange', 'stateChangeListener');" + 
							" videoBytesTotal = player.getVideoBytesTotal();" + 
							" testsInitialized = true;" + 
							" } catch (e) {" + 
							" return;" + 
							" }" + 
							"}" + 

							/*
							 * Function to react to state changes. Record test data.
							 */
							"function stateChangeListener(newState){" + 
							" var currentTime = new Date().getTime();" +
							" var bytesLoaded = player.getVideoBytesLoaded();" + 
							" state = newState;" + 
							" var fraction = player.getVideoLoadedFraction();" + 
							" currTestData.push({'timestamp':currentTime, 'bytesLoaded': bytesLoaded, 'state' : state, 'stateChangeTrigger' : true, 'fractionLoaded': fraction});" + 
							"};" + 																												

							/*
							 * Run the main test manager every second
							 */
							"var testInterval = window.setInterval(manageTests, 1000);";
	
	/** Constructor */
	public DasuYouTubeModule() {
		super("DasuYouTubeModule", 1.0F);
	}

	/** Returns true if not currently measuring. Otherwise returns false. */
	public boolean isIdle() {
		return idle;
	}
	
	/** Returns a singleton instance of this class. */
	public synchronized static DasuYouTubeModule getInstance() {
		// Synchronized so concurrent callers share one instance. The daemon flag is set before the
		// thread can be started, as Thread requires.
		if (self == null) {
			self = new DasuYouTubeModule();
			self.setDaemon(true);
		}
		return self;
	}

	/**
	 * Rebuilds the YouTube testing JavaScript with the current load length time.
	 */
	public void updateJstTestCode(){
		jsTestCode = 
				"var allData = {};" + 
						"var testRuntime = 1000*" + loadLengthTime + ";" +
						"var player;" +
						"var videoQualities;" + 
						"var qualityIndex = 0;" + 
						"var videoBytesTotal;" + 
						"var testStartTime = -1;" + 
						"var testsInitialized = false;" +
						"var currTestData = [];" + 
						"var state;" + 
						"var finished = false;" + 
						/*
						 * Main test manager. Loops through video qualities and 
						 * takes a snapshot of the player every second.
						 */
						"function manageTests(){" + 
						/*
						 * If the test suite has not been started then initialize the suite
						 */
						" if(testsInitialized == false){" +
						" initializeTests();" + 
						" return;" +
						" }" +
						" if(testStartTime == -1){" + 
						" var currentTime;" + 
						" var bytesLoaded;" +
						/*
						 * When switching to a new test quality, first load up a new
						 * test fragment by running the seek function. Then 
						 * switch the video back to the current quality.
						 */
						" if(videoQualities.length > 1){" + 
						"  player.setPlaybackQuality(videoQualities[qualityIndex + 1 % videoQualities.length]);" +
						"  player.seekTo(0,true);" +
						"  player.setPlaybackQuality(videoQualities[qualityIndex]);" +
						"  currentTime = new Date().getTime();" +
						"  bytesLoaded = player.getVideoBytesLoaded();" +
						" } else {" +
						"  currentTime = new Date().getTime();" +
						"  bytesLoaded = player.getVideoBytesLoaded();" +
						" }" +
						/*
						 * Get the loaded fraction of the identified quality, set the test state 
						 * and push the results to the map.
						 */
						" var fraction = player.getVideoLoadedFraction();" +
						" testStartTime = currentTime;" +
						" currTestData.push({'timestamp':currentTime, 'bytesLoaded': bytesLoaded, 'state' : state, 'stateChangeTrigger' : false, 'fractionLoaded' : fraction});" +
						/*
						 * Test already setup. Record test data
						 */
						" } else {" +
						" var currentTime = new Date().getTime();" + 
						" var bytesLoaded = player.getVideoBytesLoaded();" +
						" var fraction = player.getVideoLoadedFraction();" + 
						" currTestData.push({'timestamp':currentTime, 'bytesLoaded': bytesLoaded, 'state' : state, 'stateChangeTrigger' : false, 'fractionLoaded' : fraction});" + 
						/*
						 * Test is finished or the video is totally loaded. Increase the test
						 * index.
						 */
						" if(currentTime - testStartTime > testRuntime || fraction == 1){" + 
						"  var size = player.getVideoBytesTotal();" + 
						"  allData[videoQualities[qualityIndex]] = {'data' : currTestData, 'size' : size};" + 
						"  currTestData = [];" + 
						"  testStartTime = -1;" + 
						"  qualityIndex++;" + 
						/*
						 * If all tests are finished then clear the testing interval
						 */
						"  if(qualityIndex >= videoQualities.length){" + 
						"  finished = true;" + 
						"  window.clearInterval(testInterval);" + 
						"  }" + 
						" }" + 
						" }" + 
						/*
						 * Make sure the player remains muted
						 */
						" player.mute();" + 
						"}" + 

						/*
						 * Initialize the testing suite. Add event listeners and save any initial 
						 * state variables.
						 */
						"function initializeTests(){" + 
						" try{" + 
						" player = document.getElementById('movie_player-flash');" + 
						" player.mute();" +  
						" videoQualities = player.getAvailableQualityLevels();" + 
						" videoQualitiesRemaining = player.getAvailableQualityLevels();" +  
						" player.addEventListener('onStateChange', 'stateChangeListener');" + 
						" videoBytesTotal = player.getVideoBytesTotal();" + 
						" testsInitialized = true;" + 
						" } catch (e) {" + 
						" return;" + 
						" }" + 
						"}" + 

						/*
						 * Function to react to state changes. Record test data.
						 */
						"function stateChangeListener(newState){" + 
						" var currentTime = new Date().getTime();" +
						" var bytesLoaded = player.getVideoBytesLoaded();" + 
						" state = newState;" + 
						" var fraction = player.getVideoLoadedFraction();" + 
						" currTestData.push({'timestamp':currentTime, 'bytesLoaded': bytesLoaded, 'state' : state, 'stateChangeTrigger' : true, 'fractionLoaded': fraction});" + 
						"};" + 																												

						/*
						 * Run the main test manager every second
						 */
						"var testInterval = window.setInterval(manageTests, 1000);";
	}

	/**
	 * Initiates a YouTube probe to the given IP address. Returns the test results.
	 */
	@Override
	protected FactYouTubeProbeResult probeIp(ProbeTask.ProbeSubTask pst) {
		// A task may override the per-quality load time. The value must be an Integer or the cast
		// throws, and the script is rebuilt so its testRuntime matches.
		if(pst.getParams() != null && pst.getParams().containsKey("loadLengthTime")){
			loadLengthTime = (Integer)pst.getParams().get("loadLengthTime");
			updateJstTestCode();
		}
		// Taken before browsing, so the result is stamped with the probe's start time rather than
		// its end.
		long timestamp = Util.currentGMTTime();			
		LOGGER.info("YOUTUBE_MODULE: Loading " + pst.getIpAddress());
		String result = browse(pst.getIpAddress());
		
		/* Create recording objects and return YouTube test data */
		String interfaceName = Main.getInterfaceName();
		NetInterfaceClassifier interfaceClassifier = new NetInterfaceClassifier(interfaceName);
		NetInterfaceClassifier.InterfaceType interfaceType = interfaceClassifier.getInterfaceType();


		FactYouTubeProbeResult ret = new FactYouTubeProbeResult(pst.getIpAddress(), -1, timestamp, 
				interfaceName, interfaceType.toString(), this.browserType, result);
		// Read only after browse has returned, when the interrupted flag for this run is final.
		ret.setInterrupted(testInterrupted);
		ret.setPst(pst);
		return ret;
	}

	/**
	 * Deadline state shared with the UI callbacks. It starts at 45 s and is reset at the start of
	 * every browse.
	 */
	private static Long startTime = System.currentTimeMillis();
	/**
	 * Volatile because the display thread moves this deadline while the polling loop reads it.
	 */
	private static volatile Long endTime = startTime + 45000L;

	/**
	 * Grabs the YouTube test results. The SWT browser is used to load the provided URL,
	 * then JavaScript is used to load the JSON library and initiate or extract YouTube
	 * test data.
	 * 
	 */
	private String browse(String url){		
		// Per-run state is reset first, so results and flags from the previous URL cannot leak
		// into this one.
		synchronized(testFinished){
			testFinished = false;
		}
		synchronized(testInterrupted){
			testInterrupted = false;
		}
		synchronized(jsonResult){
			jsonResult = "";
		}

		new Thread(new Runnable() {
			public void run() {
				// SWT widgets may only be created and used on the display thread. All Shell and
				// Browser work is therefore queued through asyncExec, and nothing here runs unless
				// an SWT event loop is dispatching.
				Display.getDefault().asyncExec(new Runnable(){
					public void run() {
						// Only one hidden browser exists at a time; any earlier shell is disposed
						// before a new one is built.
						if(shell != null){
							shell.dispose();
						}

						shell = new Shell(Display.getDefault());
						shell.setText("YouTube Browser");
						shell.setSize(100, 100);
						shell.setVisible(false);
						browser = new Browser(shell, 0);
						shell.setLayout(new FillLayout());
						
						browser.setJavascriptEnabled(true);
						browserType = browser.getBrowserType();
						browser.addProgressListener(new ProgressListener(){
							public void changed(ProgressEvent event){

							}
							// Fires after each page load. The helper functions defined here read
							// the page's own globals finished, allData and videoQualities, so they
							// only give results once the page's test script has set those.
							public void completed(ProgressEvent event) {
								/* Load library and test code */
								browser.execute("var allData = {};");
								browser.execute("function getFinished(){return finished;}");
								browser.execute("function getAllData(){return JSON.stringify(allData);}");
								browser.execute("function getVideoQualities(){return videoQualities.length;};");
								browser.execute(jsonLibrary);
								// Overrides the page's runtime with the value in milliseconds. For
								// example, loadLengthTime 30 gives testRuntime = 30000.
								browser.execute("testRuntime = " + (loadLengthTime * 1000));
								/* Starts the testing for the testing site */
								if(url.contains("measure-lab.example/dasu/video_test/")){
									browser.execute("startTest();");
								}
								/* For sites which have the data already, just extract the JSON data */
								else if(url.contains("www.youtube.com/my_speed")){
									// For this page the data already exists. The result is taken
									// at once and testFinished is set, so the waiting loop ends on
									// its next check without any polling.
									browser.execute("allData['youtube_test'] = document.getElementById('content').innerHTML;");
									synchronized(jsonResult){
										jsonResult = (String)browser.evaluate("return getAllData();");
									}
									synchronized(testFinished){
										testFinished = true;
									}
								}
							}
						});

						/* Load the actual page. */
						browser.setUrl(url);			
					}
				});

				// The base deadline is 45 s from when the page load is queued. It is extended once
				// the number of qualities is known.
				startTime = System.currentTimeMillis();
				endTime = startTime + 45000L;

				StringBuilder sb = new StringBuilder();
				sb.append("YOUTUBE_MODULE: before launching async thread!\n");
				sb.append("YOUTUBE_MODULE: loadLengthTime: " + loadLengthTime + "\n");
				sb.append("YOUTUBE_MODULE: sleepInterval: " + sleepInterval + "\n");
				sb.append("YOUTUBE_MODULE: startTime: " + new Date(startTime) + "\n");
				sb.append("YOUTUBE_MODULE: currentTime: " + new Date(System.currentTimeMillis()) + "\n");
				sb.append("YOUTUBE_MODULE: endTime: " + new Date(endTime) + "\n");
				sb.append("YOUTUBE_MODULE: testFinished: " + testFinished + "\n");
				LOGGER.info(sb.toString());
				/* 
				 * Thread automatically stops after max YouTube test length or when testFinished is true.
				 * This allows the loaded fraction of each video fragment to be recorded and reported.
				 */
				while(System.currentTimeMillis() < endTime && testFinished == false){
					if(url.contains("http://measure-lab.example/dasu/video_test/")){
						Display.getDefault().asyncExec(new Runnable(){
							public void run() {
								try{
									// A missing function or a non-boolean result throws here. It
									// is caught below, and the poll is simply repeated on the next
									// interval.
									Boolean testFinishedRunning = (Boolean)browser.evaluate("return getFinished();");
									LOGGER.info("YOUTUBE_MODULE: checking testFinished: " + testFinishedRunning);
									synchronized(jsonResult){
										// The page data is copied on every poll, not only at the
										// end. A run that times out therefore still returns the
										// last partial snapshot instead of an empty string.
										jsonResult = (String)browser.evaluate("return getAllData();");
									}
									browser.execute("startTest();");
									// notifyAll wakes the polling wait below early, so the loop
									// ends without sleeping out the full interval.
									if(testFinishedRunning){
										shell.dispose();
										synchronized(testFinished){
											LOGGER.info("YOUTUBE_MODULE: finished loading all data!");
											Boolean lock = testFinished;
											testFinished = true;
											lock.notifyAll();
										}
									}

									// SWT hands JavaScript numbers back as Double. The value is
									// null when evaluate yields no number, in which case the
									// deadline is left alone.
									Double numQualities = (Double)browser.evaluate("return getVideoQualities();");
									if(numQualities != null){
										StringBuilder sb = new StringBuilder();
										sb.append("YOUTUBE_MODULE: loadLengthTime: " + loadLengthTime + "\n");
										sb.append("YOUTUBE_MODULE: numQualities: " + numQualities + "\n");
										sb.append("YOUTUBE_MODULE: sleepInterval: " + sleepInterval + "\n");
										sb.append("YOUTUBE_MODULE: startTime: " + new Date(startTime) + "\n");
										sb.append("YOUTUBE_MODULE: currentTime: " + new Date(System.currentTimeMillis()) + "\n");
										
										// The deadline only ever moves later. It becomes startTime
										// plus the per-quality load time for every quality plus
										// the 45 s margin. For example, 3 qualities at 30 s give 3
										// × 30 000 + 45 000, which is startTime + 135 000 ms.
										if(startTime + numQualities * loadLengthTime * 1000.0 + 45000.0 > endTime){
											endTime = startTime + (numQualities.intValue() * loadLengthTime * 1000) + 45000L;
										}
										sb.append("YOUTUBE_MODULE: endTime: " + new Date(endTime));
										LOGGER.info(sb.toString());
									}
								} catch(Exception e){
									// Ignored; checked again on the next interval
								}
							}
						});

						synchronized(testFinished){
							try {
								// Waits sleepInterval seconds, for example 10 × 1000 = 10 000 ms,
								// or less if a notify arrives first.
								testFinished.wait(sleepInterval * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// On timeout, marks the run both interrupted and finished. probeIp reports the
				// interruption, and the wait at the end of browse stops.
				synchronized(testFinished){
					if(testFinished == false){
						sb = new StringBuilder();
						sb.append("YOUTUBE_MODULE: quiting... took too long\n");
						sb.append("YOUTUBE_MODULE: startTime: " + new Date(startTime) + "\n");
						sb.append("YOUTUBE_MODULE: endtime: " + new Date(endTime) + "\n");
						sb.append("YOUTUBE_MODULE: currTime: " + new Date(System.currentTimeMillis()) + "\n");
						LOGGER.info("YOUTUBE_MODULE: " + sb.toString());
						synchronized(testInterrupted){
							testInterrupted = true;
						}
						testFinished = true;
					}
				}

				// Disposal is queued on the display thread, like every other widget access.
				Display.getDefault().asyncExec(new Runnable(){
					public void run() {
						shell.dispose();
					}
				});
			}}).run();

		// Blocks in 60 s slices until testFinished is true. A spurious or timed-out wake just
		// rechecks the flag.
		synchronized(testFinished){
			while(testFinished == false){
				try {
					testFinished.wait(60000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Holds whatever was last copied from the page. This may be empty if nothing was
		// collected, or null if evaluate returned no string.
		LOGGER.info("YOUTUBE_MODULE: Finished. Results: " + jsonResult);
		return jsonResult;
	}

	/**
	 * Returns the values of the object's getters as a map keyed by property name.
	 */
	public HashMap<String, Object> dumpObj(Object obj) {
		HashMap<String, Object> ret = new HashMap<String, Object>();

		Method[] methods = obj.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			String name   = m.getName();
			String field = null;
			// For example, "getSize" becomes "size" and "isIdle" becomes "idle".
			if (name.startsWith("get") && name.length() > 3)  field = name.substring(3,4).toLowerCase() + name.substring(4);
			else if (name.startsWith("is")) field = name.substring(2,3).toLowerCase() + name.substring(3);
			if (field != null) {
				// getClass would otherwise add a "class" entry to every dump.
				if(field.equals("class") || field.equals("field")) continue;
				try {
					// Getters that need arguments, or that throw, fail in invoke. They are
					// silently left out of the map.
					ret.put(field, m.invoke(obj));
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			}
		}
		return ret;
	}

	/**
	 * Testing function
	 */
	public static void main(String[] args){
		// Module thread starts first. This method then owns the Display and runs its event loop,
		// which lets the queued browser work execute.
		getInstance().start();	
		Display display = new Display();
		Shell shell = new Shell(display);

		int taskId = -1;
		int priority = 0;
		long startTime = -1;
		long endTime = -1;
		HashMap params = new HashMap<>();
		params.put("loadLengthTime", 10);

		List<String> urlList = new ArrayList<String>(Arrays.asList("http://measure-lab.example/dasu/video_test/video_2m1s.html"));
		ProbeTask task = new ProbeTask(taskId, priority, startTime, endTime, urlList, ProbeType.valueOf("YOUTUBE"), 
				TaskType.BULK, SourceType.RE, params);

		Iterator<ProbeTask.ProbeSubTask> iter = task.getSubTasks().iterator();
		ProbeTask.ProbeSubTask pst = iter.next();

		getInstance().probe(pst);

		while (!shell.isDisposed ()) {
			if (!display.readAndDispatch ()) display.sleep ();
		}
	}

	public Integer getNumberActiveProbes() {
		// Reports 0 or 1, since only one URL is loaded at a time.
		if(this.isIdle() == false){
			return 1;
		}
		return 0;
	}

}
