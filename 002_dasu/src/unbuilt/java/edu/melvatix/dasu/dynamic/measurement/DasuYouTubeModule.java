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

/**
 * The Class DasuYouTubeModule.
 */
public class DasuYouTubeModule extends DasuProbeModule<FactYouTubeProbeResult> {
	
	/** The single instance. */
	private static DasuYouTubeModule sInstance;
	
	Shell shell = null;
	
	private String browserType = "";
	
	private static Browser browser;
	
	/**
     * True only once we are done with this task OR it needs to be killed.
     */
    private static Boolean testFinished = false;

    private static final Object testLock = new Object();

    /**
     * JSON result of the current test.
     */
    private static String jsonResult = "";
    
    /**
     * Time in seconds the test page is told to run for
     */
    private static Integer loadLengthTime = 30;
	
    /**
     * Seconds to wait between each check of the test state
     */
    private static Integer sleepInterval = 10;
    
	private static Boolean testInterrupted = false;
	//Library that contains JSON.stringify and JSON.parse
	private String jsonLibrary = "var JSON = JSON || {};"

			+ "JSON.stringify = JSON.stringify || function (obj) {"

			+ "var t = typeof (obj);"
			+ "if (t != \"object\" || obj === null) {"

			// simple data type
			+ "if (t == \"string\") obj = '\"'+obj+'\"';" 
			+ "return String(obj);" 
			+ "} else {"

			// recurse array or object
			+ "var n, v, json = [], arr = (obj && obj.constructor == Array);"

			+ "for (n in obj) {"
			+ "v = obj[n]; t = typeof(v);"
			+ "if (t == \"string\") v = '\"'+v+'\"';" 
			+ "else if (t == \"object\" && v !== null) v = JSON.stringify(v);" 

			+ "json.push((arr ? \"\" : '\"' + n + '\":') + String(v));}"

			+ "return (arr ? \"[\" : \"{\") + String(json) + (arr ? \"]\" : \"}\");"
			+ "}};"

			+ "JSON.parse = JSON.parse || function (str) {"

			+ "if (str === \"\") str = '\"\"';"

			+ "eval(\"var p=\" + str + \";\");"

			+ "return p;};";
    
    /**
     * Instantiates a new dasu you tube module.
     */
    public DasuYouTubeModule() {
        super("DasuYouTubeModule", 1.0F);
        setDaemon(true);
    }
    
    /*
     * (non-Javadoc)
     * @see edu.melvatix.dasu.measurement.DasuProbeModule#isIdle()
     */
    @Override
    public boolean isIdle() {
        return (idle);
    }

    /**
     * Gets the single instance of DasuYouTubeModule.
     *
     * @return single instance of DasuYouTubeModule
     */
    public synchronized static DasuYouTubeModule getInstance() {
        if (sInstance == null) {
            sInstance = new DasuYouTubeModule();
        }
        return (sInstance);
    }
    
    /*
     * (non-Javadoc)
     * @see edu.melvatix.dasu.measurement.DasuProbeModule#probeIp(edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask)
     */
    @Override
    protected FactYouTubeProbeResult probeIp(ProbeTask.ProbeSubTask pst) {
    	//Allow changing the load length time via the params
    	if(pst.getParams() != null && pst.getParams().containsKey("loadLengthTime")) {
    		// The value must be an Integer or the cast throws. Because the field is static, it
    		// persists for later probes that pass no such parameter.
    		loadLengthTime = (Integer) pst.getParams().get("loadLengthTime");
    	}
    	
        long timestamp = Util.currentGMTTime();
        Logging.warn("Loading " + pst.getToProbe());
        
        String result = browse(pst.getToProbe());
        
        String interfaceName = NetUtils.getInterfaceName();
        NetInterfaceClassifier interfaceClassifier = new NetInterfaceClassifier(interfaceName);
    	NetInterfaceClassifier.InterfaceType interfaceType = interfaceClassifier.getInterfaceType();
        
    	FactYouTubeProbeResult ret = new FactYouTubeProbeResult(pst.getToProbe(), -1, timestamp, interfaceName, interfaceType.toString(), browserType, result);
		// Reflects whether the last browse hit its deadline before the page reported finished.
		ret.setInterrupted(testInterrupted);
        ret.setPst(pst);    	
        return ret;
    }
    
    /**
     * Start time of the test
     */
    private static Long startTime = System.currentTimeMillis();
    
    private static volatile Long endTime = startTime + 45000 ;
    
    /**
     * Browse url into anonymous browser window and return the data gathered by its javascript
     *
     * @param url url to load into browser
     * @return JSON data gathered by the page
     */
    private String browse(final String url)
    {
    	
        synchronized (testLock)
        {
            // Flags are static and shared across probes, so each run clears them first; a leftover
            // true would end the new loop at once.
            testFinished = false; // reset the field
        }
        
        synchronized (testLock) {
            testInterrupted = false;
        }

        // reset everything
        synchronized (testLock)
        {
            jsonResult = "";
        }

        // run() is called directly rather than start(), so this body executes on the calling
        // thread and browse continues only after the polling loop below has ended.
        new Thread(new Runnable() {

            @Override
            public void run() {
		        // Shell and Browser must be built on the SWT display thread, so setup is queued
		        // with asyncExec; it runs only when that thread dispatches events, as the loop in
		        // main does.
		        Display.getDefault().asyncExec(new Runnable() {
		            public void run() {
		                // Each probe gets a fresh hidden shell and browser; the one from the
		                // previous probe is disposed first.
		                if (shell != null) {
		                    shell.dispose();
		                }
		
		                shell = new Shell(Display.getDefault());
		                shell.setText("YouTube Browser");
		                shell.setSize(100, 100);
	                    shell.setVisible(false);        
	
		                browser = new Browser(shell, SWT.NONE);
		
		                shell.setLayout(new FillLayout());
		                browser.setJavascriptEnabled(true);
		
		                browserType = browser.getBrowserType();

		                browser.addProgressListener(new ProgressListener() {
		                    @Override
		                    public void changed(ProgressEvent event) {
		                    }
		
		                    // Runs once the page has loaded, so the helpers and the JSON library
		                    // below are defined in the test page itself rather than in an earlier
		                    // document.
		                    public void completed(ProgressEvent event) {
		                        // called when the webpage finished loading
		                    	
		                    	//Initialize javascript variables
		                    	browser.execute("var allData = {};");

		                        // getFinished and getVideoQualities read finished and
		                        // videoQualities, which the test page must define; if it does not,
		                        // evaluate throws and the poll ignores it.
		                        browser.execute("function getFinished(){return finished;}");
		                        browser.execute("function getAllData(){return JSON.stringify(allData);}");
		                        browser.execute("function getVideoQualities(){return videoQualities.length;};");
		                        
		                        //Inject JSON library needed to parse data
		                        browser.execute(jsonLibrary);
		                        
		                        //Update test runtime based on what user wants
		                        browser.execute("testRuntime = " + loadLengthTime * 1000);
		                        
		                        //Handle different cases
                                if(url.contains("probe-host.example/dasu/video_test/")) {
                                	browser.execute("startTest();");                            	
                                } else if(url.contains("www.youtube.com/my_speed")) {
                                	//If injecting script into youtube account, we have everything we need already. So just get it and stop all threads
                                	browser.execute("allData['youtube_test'] = document.getElementById('content').innerHTML;");

                	                synchronized (testLock)
                	                {
                	                    // On the my_speed page all data is already present, so it
                	                    // is captured once here and the finished flag ends the
                	                    // polling loop.
                	                    jsonResult = (String) browser.evaluate("return getAllData();");
                	                }

                	                synchronized (testLock)
                	                {
                	                    testFinished = true;
                	                }
                                }
		                    }
		                });
		                // tell the browser to load the test page
		                browser.setUrl(url);
		            }
		        });
		
		        // The deadline starts at 45 s from now; the poll may push it later once the page
		        // reports its video qualities.
		        startTime = System.currentTimeMillis();
		        endTime = startTime + 45000;
		        
                StringBuilder sb = new StringBuilder();
                sb.append("before launching async thread!\n");
                sb.append("loadLengthTime: " + loadLengthTime + "\n");
                sb.append("sleepInterval: " + sleepInterval + "\n");
                sb.append("startTime: " + new Date(startTime) + "\n");
                sb.append("currentTime: " + new Date(System.currentTimeMillis()) + "\n");
                sb.append("endTime: " + new Date(endTime) + "\n");
                sb.append("testFinished: " + testFinished + "\n");
                Logging.warn(sb.toString());
		        
		        // keep polling until the test is finished or endTime has passed
		        while (System.currentTimeMillis() < endTime && !testFinished) {
		            // Only the video_test page is polled; for other URLs the loop repeats without
		            // waiting until completed() sets the flag or endTime passes.
		            if(url.contains("probe-host.example/dasu/video_test/")) {
	                    // while we wait, check if the test is finished by executing a javascript command
	                    Display.getDefault().asyncExec(new Runnable() { 
	                        public void run() { 
	                        	try {
		                            // This local shadows the static flag; the static one is
		                            // reached through DasuYouTubeModule.testFinished. If the page
		                            // has no finished variable, the result may be null and
		                            // unboxing it at the check below throws, which the catch
		                            // swallows.
		                            Boolean testFinished = (Boolean) browser.evaluate("return getFinished();");
		                            
		                            Logging.warn("checking testFinished: " + testFinished);
		                            
		                            //Copy the data gathered so far
		                            synchronized (testLock)
		                            {
		                                jsonResult = (String) browser.evaluate("return getAllData();");
		                            }
		                            
                                	//Keep the test playing
                                	browser.execute("startTest();");
		                            
		                            if (testFinished) {		                            	
		                            	//Stop testing if done
		                            	shell.dispose();
		                            	
		                            	//Signal that the test is done
		                                synchronized (testLock)
		                                {
		                                    Logging.warn("finished loading all data!");

		                                    DasuYouTubeModule.testFinished = true;

		                                    // Wakes the waiter in the polling loop so it need not
		                                    // sit out the full sleep interval.
		                                    testLock.notifyAll();
		                                }
		                            } 
		                            
                                    // estimate the end time again: start + number of qualities * loadLengthTime + 45 seconds
		                            Double numQualities = (Double) browser.evaluate("return getVideoQualities();");
                                    // The browser returns JavaScript numbers as Double; null means
                                    // the page gave no value, and the deadline stays as it was.
                                    if(numQualities != null) {           
		                                StringBuilder sb = new StringBuilder();
                                        sb.append("loadLengthTime: " + loadLengthTime + "\n");
		                                sb.append("numQualities: " + numQualities + "\n");
			                            sb.append("sleepInterval: " + sleepInterval + "\n");
		                                sb.append("startTime: " + new Date(startTime) + "\n");
		                                sb.append("currentTime: " + new Date(System.currentTimeMillis()) + "\n");
		                                // Worked number: with 4 qualities and loadLengthTime 30,
		                                // startTime + 4*30*1000 + 45000 moves the deadline to 165
		                                // s after start.
		                                double newEndTime = startTime + numQualities * loadLengthTime * 1000.0 + 45000.0;
		                                //Update endTime only if the original end time estimate was less
		                                if(newEndTime > endTime) {
			                                // endTime only ever moves later, so a smaller quality
			                                // count reported on a later poll never shortens the
			                                // deadline.
			                                endTime = startTime + numQualities.intValue() * loadLengthTime * 1000 + 45000;
		                                }
                                        sb.append("endTime: " + new Date(endTime));
                                        Logging.warn(sb.toString());
		                            }
	                        	} catch(Exception ex) {
	                        		//ignore any failures
	                        	}
	                        } 
	                    });
	
	                    // make sure to sync before the wait
	                    synchronized (testLock) {
	                        try {
	                            // Waits at most sleepInterval * 1000 ms (10 s by default) and
	                            // releases the monitor so the poll can set the flag; notifyAll can
	                            // end the wait early.
	                            testLock.wait(sleepInterval * 1000);
	                        } catch (InterruptedException e) {
	                            e.printStackTrace();
	                        }
	                    }
		            }

		        }
		        
		        // Test timed out
		        synchronized (testLock) {
		            // Reaching the deadline without a finished signal marks the run as
		            // interrupted, which probeIp copies into the result.
		            if (!testFinished)
		            {
		            	sb = new StringBuilder();
		            	sb.append("quiting... took too long\n");
		            	sb.append("startTime: " + new Date(startTime) + "\n");
		            	sb.append("endtime: " + new Date(endTime) + "\n");
		            	sb.append("currTime: " + new Date(System.currentTimeMillis()) + "\n");
		                Logging.warn("" + sb.toString());
		                synchronized(testLock) {
		                	testInterrupted = true;
		                }
		                // Set so the wait loop after the thread body exits and whatever data was
		                // gathered is returned.
		                testFinished = true;
		            } 
		        }	 
		        
		        Display.getDefault().asyncExec(new Runnable() {
		            public void run() {
		            	shell.dispose();
		            }
		        });
            }
        }).run();
        
        synchronized (testLock) {
            // Waits in 60 s slices until the flag is true, so a partial jsonResult is not returned
            // while a run is still open.
            while (testFinished == false) {
                try {
                    testLock.wait(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
       
        // jsonResult stays empty if no poll or page-load capture succeeded.
        Logging.warn("Finished. Results: " + jsonResult);
        return jsonResult;
    }

    /**
     * Dump all data in obj into HashMap.
     *
     * @param obj Object to dump
     * @return all data in hashmap of form {key:value}
     */
    public HashMap<String, Object> dumpObj(Object obj) {
        HashMap<String, Object> ret = new HashMap<String, Object>();
        // obtain a list of all methods contained in the class
        Method[] methods;
        methods = obj.getClass().getMethods();

        // call all get methods contained within
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            String name = m.getName();
            String field = null;
            if (name.startsWith("get") && name.length() > 3) {
                // getFoo maps to foo, isBar to bar. Methods needing arguments throw
                // IllegalArgumentException on invoke and are skipped.
                field = name.substring(3, 4).toLowerCase() + name.substring(4);

            } else if (name.startsWith("is")) {
                field = name.substring(2, 3).toLowerCase() + name.substring(3);
            }

            // dont include these values in the resulting hashmap
            if (field == null || field.equals("class") || field.equals("field")) {
                continue;
            }

            try {
                // Any failing getter is left out of the map instead of aborting the dump.
                ret.put(field, m.invoke(obj));
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }

        }
        return ret;
    }
    
    /**
     * The main method.
     *
     * @param args the arguments
     */
    public static void main(String[] args) {
    	DasuYouTubeModule.getInstance().start();
    	// The Display is created on the main thread, which becomes the UI thread whose loop below
    	// runs the queued browser work.
    	Display display = new Display();
    	Shell shell = new Shell(display);
    	
        int taskId = -1;
        int priority = 0;
        long startTime = -1;
        long endTime = -1;
        HashMap<String,Object> params = new HashMap<String, Object>();
        // Overrides the 30 s default load length for this run.
        params.put("loadLengthTime", 10);
        
        List<String> urlList = new ArrayList<String>(Arrays.asList("http://probe-host.example/dasu/video_test/video_2m1s.html"));    	
    	ProbeTask task = new ProbeTask(taskId, priority, endTime - startTime, urlList, ProbeType.valueOf("YOUTUBE"), TaskType.BULK, SourceType.RE, params);
        
    	Iterator<ProbeTask.ProbeSubTask> iter = task.getSubTasks().iterator();
    	ProbeTask.ProbeSubTask pst = iter.next();
    	DasuYouTubeModule.getInstance().probe(pst);
    	
    	// Pumps SWT events so the asyncExec tasks queued by browse actually execute.
    	while (!shell.isDisposed()) {
    		
    	      if (!display.readAndDispatch())
    	        display.sleep();
    	}
    	
    }

}
