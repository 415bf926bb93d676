/*
 * Measures video-playback and speed-test pages by loading them in a hidden SWT browser and
 * returning the data their scripts collect as a JSON string. probeIp reads an optional per-quality
 * load time from the subtask, calls browse, and wraps the JSON with the timestamp, network
 * interface and browser type into a result fact. browse resets shared static flags, queues browser
 * setup on the SWT UI thread, then polls the page through further UI-thread tasks until the page
 * reports completion or a deadline passes. The calling thread and the UI thread share
 * testFinished, testInterrupted and jsonResult under finishedLock, so a Display must be
 * dispatching events for a run to progress.
 */
package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.dynamic.drools.FactYouTubeProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.measurement.types.TaskType;
import edu.melvatix.dasu.netinterface.NetInterfaceClassifier;
import edu.melvatix.dasu.util.NetUtils;
import edu.melvatix.dasu.util.Util;
import edu.melvatix.dasu.util.logging.Logging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/***************************************************************************
 * Probe module for measuring YouTube performance
 ***************************************************************************/
public class DasuYouTubeModule extends DasuProbeModule <FactYouTubeProbeResult> {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static DasuYouTubeModule sInstance;
    /**
     * Hidden window hosting the browser; each browse call disposes the previous one and creates a
     * new one on the UI thread.
     */
    Shell shell = null;
    /**
     * Read from the browser when it is created and copied into every result; empty until the first
     * browse.
     */
    private String browserType = "";
    private static Browser browser;
    /**
     * Set when a run ends, either because the page reported completion or because the deadline
     * passed; volatile so the polling loop sees writes made on the UI thread.
     */
    private static volatile Boolean testFinished   = false;
    /**
     * Monitor guarding the shared run state; a finished poll calls notifyAll on it to wake the
     * sleeping loop early.
     */
    private static final Object finishedLock = new Object();
    /**
     * Latest JSON from the page's getAllData; each poll overwrites it, so a timed-out run returns
     * the last snapshot, or the empty string if none was taken.
     */
    private static String   jsonResult    = "";
    /**
     * Seconds the page plays each video quality, sent to the page in milliseconds and used to
     * stretch the deadline. Being static, a value set by one subtask stays for later subtasks that
     * omit it.
     */
    private static Integer  loadLengthTime = 30;
    /**
     * Seconds between polls of the page.
     */
    private static Integer  sleepInterval  = 10;
    /**
     * True when the deadline passed before the page finished; copied into the result.
     */
    private static Boolean  testInterrupted = false;

    /**
     * Script injected after each page load that defines JSON.stringify and JSON.parse only where
     * the page lacks them. stringify wraps strings in quotes without escaping, recurses into
     * nested objects and arrays, and converts other values with String; parse evaluates the text
     * as a script, mapping an empty string to an empty JSON string.
     */
    private String jsonLibrary =
    "var JSON = JSON || {};" +

    "JSON.stringify = JSON.stringify || function (obj) {" +

    "var t = typeof (obj);" +
    "if (t != \"object\" || obj === null) {" +

    "if (t == \"string\") obj = '\"'+obj+'\"';" +

    "return String(obj);" +
    "} " +
    "else {" +
    // obj is arr or obj

    "var n, v, json = [], arr = (obj && obj.constructor == Array);" +

    "for (n in obj) {" +
       "v = obj[n]; t = typeof(v);" +

       "if (t == \"string\") v = '\"'+v+'\"';" +
       "else if (t == \"object\" && v !== null) v = JSON.stringify(v);" +

       "json.push((arr ? \"\" : '\"' + n + '\":') + String(v));}" +

       "return (arr ? \"[\" : \"{\") + String(json) + (arr ? \"]\" : \"}\");}" +
       "};" +

    // JSON.parse fallback for old browsers
    "JSON.parse = JSON.parse || function (str) {" +
       "if (str === \"\") " +
           "str = '\"\"';" +

       "eval(\"var p=\" + str + \";\");" +

       "return p;" +
    "};";

    public DasuYouTubeModule() {
        super("DasuYouTubeModule", (float)1.0);
        this.setDaemon(true);
    }

    public boolean isIdle() {
	    return idle;
    }

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized DasuYouTubeModule getInstance() {
        if (sInstance == null) {
            sInstance = new DasuYouTubeModule();
        }
        return sInstance;
    }

    @Override
    protected FactYouTubeProbeResult probeIp(ProbeTask.ProbeSubTask pst) {
    	// An Integer under loadLengthTime replaces the per-quality time for this and later runs; a
    	// value of another type fails the cast.
    	if (pst.getParams() != null && pst.getParams().containsKey("loadLengthTime"))
			DasuYouTubeModule.loadLengthTime = (Integer) pst.getParams().get("loadLengthTime");

        // Taken before browsing, so it marks the start of the measurement.
        long timestamp = Util.currentGMTTime();
        Logging.warn("Loading " + pst.getToProbe());
    	String result = this.browse(pst.getToProbe());

    	// Interface name and type are read after the test, describing the interface in use when it
    	// ended.
    	String interfaceName = NetUtils.getInterfaceName();
        NetInterfaceClassifier interfaceClassifier =
                new NetInterfaceClassifier(interfaceName);
        NetInterfaceClassifier.InterfaceType interfaceType = interfaceClassifier.getInterfaceType();

        FactYouTubeProbeResult ret = new FactYouTubeProbeResult(
                pst.getToProbe(),
                -1, timestamp, interfaceName, interfaceType.toString(),
                browserType, result);
        // Read after browse returns, so it reflects this run's timeout state.
        ret.setInterrupted(DasuYouTubeModule.testInterrupted);
        ret.setPst(pst);
	    return ret;
    }

    /**
     * Initial values only; browse resets both at the start of each run, with the deadline 45
     * seconds after the start.
     */
    private static Long startTime = System.currentTimeMillis();
    private static volatile Long endTime   = DasuYouTubeModule.startTime + 45000;
    /**
     *
     * @param url the page to load
     * @return the collected results as a JSON string
     */
    private String browse(final String url) {
		// Clear the previous run's state before any UI-thread task can write to it.
		synchronized(finishedLock) {
		    DasuYouTubeModule.testFinished = false;
		}
		synchronized(finishedLock) {
		    DasuYouTubeModule.testInterrupted = false;
		}
		synchronized(DasuYouTubeModule.finishedLock) {
		    DasuYouTubeModule.jsonResult = "";
		}

        (new Thread(new Runnable(){

            // run() is invoked directly below, so this body executes on the calling thread and
            // browse continues only after it ends.
            public void run() {
                // Widgets can be created only on the UI thread, so setup is queued with asyncExec
                // and happens when the display dispatches events.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                            // Dispose the previous run's window so only one hidden browser exists.
                            if (DasuYouTubeModule.this.shell != null) {
                                DasuYouTubeModule.this.shell.dispose();
                            }

                            DasuYouTubeModule.this.shell = new Shell(Display.getDefault());
                            DasuYouTubeModule.this.shell.setText("YouTube Browser");
                            DasuYouTubeModule.this.shell.setSize(100, 100);
                            DasuYouTubeModule.this.shell.setVisible(false);
                            DasuYouTubeModule.browser = new Browser(DasuYouTubeModule.this.shell, SWT.NONE);
                            DasuYouTubeModule.this.shell.setLayout(new FillLayout());

            			// Every step of the test is driven by executed and evaluated JavaScript.
            			DasuYouTubeModule.browser.setJavascriptEnabled(true);

            			DasuYouTubeModule.this.browserType = DasuYouTubeModule.browser.getBrowserType();

            			DasuYouTubeModule.browser.addProgressListener(new ProgressListener(){

            			    @Override
            			    public void changed(ProgressEvent event) {
            			    }

                 			@Override
            			    public void completed(ProgressEvent event) {
                   			    // After each load, define the helpers the poll uses: getFinished
                   			    // and getVideoQualities read the page's own finished and
                   			    // videoQualities globals, and getAllData serialises allData.
                   			    DasuYouTubeModule.browser.execute("var allData = {};");
                   			    DasuYouTubeModule.browser.execute("function getFinished(){return finished;}");
                   			    DasuYouTubeModule.browser.execute("function getAllData(){return JSON.stringify(allData);}");
                   			    DasuYouTubeModule.browser.execute("function getVideoQualities(){return videoQualities.length;};");
                   			    //JS JSON library
                   			    DasuYouTubeModule.browser.execute(DasuYouTubeModule.this.jsonLibrary);
                   			    // Per-quality time in milliseconds, e.g. 30 seconds becomes
                   			    // testRuntime = 30000.
                   			    DasuYouTubeModule.browser.execute("testRuntime = "+(DasuYouTubeModule.loadLengthTime*1000));

                   			    // Video-lab pages start their own test here and are then polled by
                   			    // the loop; the speed-test page is scraped at once and ends the
                   			    // run immediately.
                   			    if (url.contains("video-lab.example/dasu/video_test/")) {
                   			        //Runs regular speed/stream YT
                   			     DasuYouTubeModule.browser.execute("startTest();");
                   			    }
                   			    else if (url.contains("www.youtube.com/my_speed")) {
                   			        //Runs YouTube's speed test
                   			        DasuYouTubeModule.browser.execute("allData['youtube_test'] = document.getElementById('content').innerHTML;");

                   			        // The content element's HTML is the only allData entry;
                   			        // testFinished is set without notifyAll, so waiters notice it
                   			        // on their next check.
                   			        synchronized(DasuYouTubeModule.finishedLock) {
                   			            DasuYouTubeModule.jsonResult = (String) DasuYouTubeModule.browser.evaluate("return getAllData();");
                   			        }

                   			     synchronized(DasuYouTubeModule.finishedLock) {
                 			     DasuYouTubeModule.testFinished = true;
                 			         }
                   			    }
            			    }
            			});

            			// Loading starts only after the listener is attached, so the completed
            			// handler sees this load.
            			DasuYouTubeModule.browser.setUrl(url);
                        }
                });

                // The deadline starts 45 seconds after this moment and can only grow once the page
                // reports its video qualities.
                DasuYouTubeModule.startTime = System.currentTimeMillis();
                DasuYouTubeModule.endTime = (DasuYouTubeModule.startTime + 45000);

                StringBuilder sb = new StringBuilder();
                sb.append("before launching async thread!\n");
                sb.append("loadLengthTime: " + DasuYouTubeModule.loadLengthTime + "\n");
                sb.append("sleepInterval: " + DasuYouTubeModule.sleepInterval + "\n");
                sb.append("startTime: " + new Date(DasuYouTubeModule.startTime) + "\n");
                sb.append("currentTime: " + new Date(System.currentTimeMillis()) + "\n");
                sb.append("endTime: " + new Date(DasuYouTubeModule.endTime) + "\n");
                sb.append("testFinished: " + DasuYouTubeModule.testFinished + "\n");
                Logging.warn(sb.toString());

                // Ends when the page reports completion, the speed-test handler sets the flag, or
                // the deadline passes. Only URLs with the full http prefix below are polled; for
                // any other URL the loop just rechecks this condition until one of those happens.
                while (System.currentTimeMillis() < DasuYouTubeModule.endTime && !DasuYouTubeModule.testFinished) {
                    if (url.contains("http://video-lab.example/dasu/video_test/")) {
                        // Each poll is queued to the UI thread, where the browser must be used; it
                        // runs asynchronously while this thread waits.
                        Display.getDefault().asyncExec(new Runnable(){
                            public void run(){
                                Boolean testFinishedRunning = null;
                                try {
                                    // If the page's finished global is null, unboxing it below
                                    // throws and the catch drops the rest of this poll.
                                    testFinishedRunning = (Boolean) DasuYouTubeModule.browser.evaluate("return getFinished();");
                                    Logging.warn("checking testFinished: " + testFinishedRunning);

                                    synchronized(DasuYouTubeModule.finishedLock) {
                                        // Snapshot taken on every poll, so the returned JSON is
                                        // the latest one even on timeout.
                                        DasuYouTubeModule.jsonResult = (String) DasuYouTubeModule.browser.evaluate("return getAllData();");
                                    }
                                    DasuYouTubeModule.browser.execute("startTest();");

                                    if (testFinishedRunning) {
                                        // On completion the window closes and notifyAll ends this
                                        // thread's wait immediately instead of after the full
                                        // interval.
                                        DasuYouTubeModule.this.shell.dispose();

                                        synchronized(DasuYouTubeModule.finishedLock) {
                                            Logging.warn("finished loading all data!");
                                            DasuYouTubeModule.testFinished = true;
                                            DasuYouTubeModule.finishedLock.notifyAll();
                                        }
                                    }

                                    // JavaScript numbers come back from evaluate as Double.
                                    Double numQualities = (Double)
                                            DasuYouTubeModule.browser.evaluate(
                                                    "return getVideoQualities();");

                                    //Readjust test length time based on number of video qualities
                                    //e.g. loadlength = 30 and qualities = 20, should run
                                    //for loadlength*qualities=600 seconds + initialization time
                                    if (numQualities != null) {
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("loadLengthTime: " + DasuYouTubeModule.loadLengthTime + "\n");
                                        sb.append("numQualities: " + numQualities + "\n");
                                        sb.append("sleepInterval: " + DasuYouTubeModule.sleepInterval + "\n");
                                        sb.append("startTime: " + new Date(DasuYouTubeModule.startTime) + "\n");
                                        sb.append("currentTime: " + new Date(System.currentTimeMillis()) + "\n");
                                        // The deadline becomes start + qualities × load time + 45
                                        // s when that is later; e.g. 4 qualities at 10 s give
                                        // start + 40000 + 45000 = 85000 ms instead of the default
                                        // 45000. It never moves earlier.
                                        if(DasuYouTubeModule.startTime+(numQualities*DasuYouTubeModule.loadLengthTime*1000.0)+45000>DasuYouTubeModule.endTime){
                                            DasuYouTubeModule.endTime = DasuYouTubeModule.startTime+numQualities.intValue()*DasuYouTubeModule.loadLengthTime*1000+45000L;
                                        }
                                        sb.append("endTime: " + new Date(DasuYouTubeModule.endTime));
                                        Logging.warn(sb.toString());
                                    }
                                }
                                //Possibly catch cases where evaluate fails since the browser window closed
                                catch (Exception e) {

                                }
                            }
                        });

                        synchronized(DasuYouTubeModule.finishedLock) {
                            try {
                                // Sleeps up to sleepInterval seconds (10 s by default); wait
                                // releases the lock so the UI-thread poll can take it and notify.
                                DasuYouTubeModule.finishedLock.wait(DasuYouTubeModule.sleepInterval*1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                synchronized(DasuYouTubeModule.finishedLock) {
                    // Still unfinished here means the deadline passed; mark the run interrupted
                    // and finished so the result reports it.
                    if (!DasuYouTubeModule.testFinished) {
                        sb = new StringBuilder();
                        sb.append("quiting... took too long\n");
                        sb.append("startTime: " + new Date(DasuYouTubeModule.startTime) + "\n");
                        sb.append("endtime: " + new Date(DasuYouTubeModule.endTime) + "\n");
                        sb.append("currTime: " + new Date(System.currentTimeMillis()) + "\n");
                        Logging.warn(sb.toString());

                        synchronized(DasuYouTubeModule.finishedLock) {
                            DasuYouTubeModule.testInterrupted = true;
                        }

                        DasuYouTubeModule.testFinished = true;
                    }
                }

                // The window is closed on the UI thread however the run ended.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        DasuYouTubeModule.this.shell.dispose();
                    }
                });
            }
        })).run();

        //now wait for the test to finish
        synchronized(DasuYouTubeModule.finishedLock) {
        	// Waits in 60-second slices, rechecking the flag after every wake.
        	while(!DasuYouTubeModule.testFinished){
        		try {
					DasuYouTubeModule.finishedLock.wait(60000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}
        }

        Logging.warn("Finished. Results: " + DasuYouTubeModule.jsonResult);
        // The last snapshot, or the empty string when no poll or scrape stored data.
        return DasuYouTubeModule.jsonResult;
    }

    /**
     * Dumps Java object or browser object
     * @param obj the object to dump
     * @return map of property names to the values returned by their getters
     */
    public HashMap<String, Object> dumpObj(Object obj) {
    	HashMap<String, Object> ret = new HashMap<String, Object>();
	    // Only public methods, inherited ones included, are examined; each getX or isX becomes key
	    // x with its first letter lowercased, e.g. getBrowserType gives browserType and isVisible
	    // gives visible.
	    Method[] methods = obj.getClass().getMethods();
	    for (int i=0; i<methods.length; i++) {
		    Method m = methods[i];
		    String name = m.getName();
		    String field = null;
		    // The length checks skip methods named exactly get or is.
		    if (name.startsWith("get") && name.length() > 3) {
		    	field = name.substring(3,4).toLowerCase() + name.substring(4);
		    }
		    else if (name.startsWith("is") && name.length() > 2) {
			    field = name.substring(2,3).toLowerCase() + name.substring(3);
		    }
		    // Excluding class keeps getClass out of the map.
		    if (field != null && !field.equals("class") && !field.equals("field")) {
			    try {
				    // Invoked with no arguments; a getter that needs arguments or throws is left
				    // out, and a later method mapping to the same key overwrites an earlier one.
				    ret.put(field, m.invoke(obj));
			    }
			    catch(IllegalArgumentException e) {
			    }
			    catch (IllegalAccessException e) {
		        }
			    catch (InvocationTargetException e) {
			    }
		    }
	    }
	    return ret;
    }

    // This main method is only for testing locally
    public static void main(String[] args) {
        // Starts the module before any probing.
        DasuYouTubeModule.getInstance().start();
        // This thread owns the Display, so the UI-thread tasks queued by browse run only inside
        // the dispatch loop at the end.
        Display display = new Display();
        Shell shell = new Shell(display);

        int taskId = -1;                     // task id
        int priority = 0;                   // priority of the task
        long startTime = -1;
        long endTime = -1;
        HashMap<String, Object> params = new HashMap<String, Object>();
        // A 10-second per-quality time instead of the default 30.
        params.put("loadLengthTime", 10);      // YouTube specific parameters
        List<String> urlList = new ArrayList<String>(Arrays.asList(
                "http://video-lab.example/dasu/video_test/video_2m1s.html"));
                              // list of urls
        ProbeTask task = new ProbeTask(
                taskId,
                priority,
                (endTime-startTime),
                urlList,
                ProbeType.valueOf("YOUTUBE"),
                TaskType.BULK,
                SourceType.RE,
                params);

        // The task has one URL, so the first subtask is the only one probed.
        Iterator<ProbeTask.ProbeSubTask> iter = task.getSubTasks().iterator();
        ProbeTask.ProbeSubTask pst = iter.next();
        DasuYouTubeModule.getInstance().probe(pst);

        // Dispatches queued browser tasks until the local shell is disposed.
        while( !shell.isDisposed() ) {
            if( !display.readAndDispatch() )
               display.sleep();
        }
    }

}
