/*
 * Starts a forked JVM running UpdaterV2 through an Ant Java task on a background thread, then
 * connects to it over a local TCP socket on port 29999 to ask whether rules files verify.
 * initRulesVerifier must run first: it launches the server thread, retries the connection until
 * the timeout passes, and sets ready or failed. Each sendVerificationRequest writes one file name
 * as a line and reads one line back, and only the reply "true" counts as success.
 */
package edu.melvatix.dasu.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.logging.Logger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Path;

/**
 * Verifies dynamic rules files by starting UpdaterV2 in a forked JVM (via an Ant Java task)
 * and sending it verification requests over a local socket.
 */
public class RulesVerifier
{	
	Logger LOGGER;

	Runnable verifierServer = null;
	SocketClient verifierClient = null;
	/**
	 * Seconds, used for both the connect deadline and each request's reply deadline, so 10 gives
	 * 10 000 ms.
	 */
	int timeout = 10;
	boolean ready = false;
	boolean failed = false;


	public RulesVerifier(Logger logger) {
		LOGGER = logger;
	}
	
	public void initRulesVerifier() {
		LOGGER.info("UPDATER: initializing dynamic rules verifier...");
		verifierServer = new Runnable() {
			@Override
			public void run() {
				Project project = new Project();
				project.setBaseDir(new File(System.getProperty("user.dir")));
				project.init();
				DefaultLogger logger = new DefaultLogger();
				project.addBuildListener(logger);
				logger.setOutputPrintStream(System.err);
				logger.setErrorPrintStream(System.err);
				project.fireBuildStarted();
				logger.setMessageOutputLevel(Project.MSG_INFO);
				
				try {
					Java javaTask = new Java();
			        javaTask.setTaskName("rulesVerifier");
			        javaTask.setProject(project);
			        javaTask.setFork(true);
			        // With failonerror set, a failing child JVM raises BuildException, which is
			        // logged below as a warning before the thread ends.
			        javaTask.setFailonerror(true);
			        // Joins the current JVM classpath with the location this class was loaded
			        // from, so the forked JVM can load UpdaterV2.
			        Path path = new Path(project, System.getProperty("java.class.path")+File.pathSeparator+getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
			        LOGGER.info("UPDATER: path: "+path);
			        javaTask.setClasspath(path);
			        javaTask.setClassname(UpdaterV2.class.getName());
			        javaTask.init();
			        // Blocks this background thread for as long as the child JVM runs.
			        javaTask.executeJava();
				} catch (org.apache.tools.ant.BuildException e) {
					LOGGER.warning("UPDATER: "+e.getMessage());
				}
			}
		};
		Thread t = new Thread(verifierServer);
		t.start();		

		LOGGER.info("UPDATER: Initializing RulesVerifier client");
		long startTime = System.currentTimeMillis();
	    verifierClient = new SocketClient("localhost", 29999);
	    // wait for server to start
	    while (!verifierClient.connected && System.currentTimeMillis()-startTime<timeout*1000) {
	    	// A failed attempt returns at once without delay, so this loop retries continuously
	    	// until a connection succeeds or 10 seconds pass.
	    	verifierClient.connect();
	    }
		// The loop ends once connected or at the deadline, so the connection state decides ready
		// versus failed.
		if (verifierClient.connected) {
        	ready = true;
        	LOGGER.info("UPDATER: RulesVerifier initialized");
        }
        else {
        	failed=true;
        	LOGGER.severe("UPDATER: rulesVerifier is not starting properly... all verifications will fail");
        }
	}
	
	public void disconnect() {
		if (verifierClient!=null) {
			verifierClient.disconnect();
		}
	}
	
    public boolean sendVerificationRequest(String fileName) throws Exception {
    	// Returns false without contacting the server when initRulesVerifier was never called or
    	// never connected.
    	if (verifierClient!=null && verifierClient.connected) {
    		return verifierClient.sendRequestVerification(fileName, timeout);
    	}
    	return false;
    }

	public class SocketClient {
		Socket echoSocket = null;
	    PrintWriter out = null;
	    BufferedReader in = null;
	    boolean connected = false;
	    String serverHostname;
	    Integer serverPort;
	    
	    public SocketClient(String server, int port) {
	    	this.serverHostname = new String (server);
			this.serverPort = port;
	    }
	    
	    private void connect() {
			try {
				echoSocket = new Socket(serverHostname, serverPort);
				out = new PrintWriter(echoSocket.getOutputStream(), true);
				in = new BufferedReader(new InputStreamReader(echoSocket.getInputStream()));
				connected = true;
			} catch (Exception e) {
				// server not reachable yet; caller retries
			}
	    }

	    private void disconnect() {
	    	try {
				if (connected) {
					// Sends a final "Bye." line before closing; nothing is sent or closed when no
					// connection was made.
					out.println("Bye.");
					out.close();
					in.close();
					echoSocket.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    
	    public boolean sendRequestVerification(String file, int timeout) throws Exception {
	    	long startTime = System.currentTimeMillis();
	    	// Makes readLine throw SocketTimeoutException after timeout seconds instead of
	    	// blocking indefinitely.
	    	echoSocket.setSoTimeout(timeout*1000);
	    	// send to server
	    	out.println(file);
	    	// wait for response
	    	String serverOutput = null;
	    	// readLine returns null only at end of stream, so this loop repeats until a line
	    	// arrives or the deadline passes.
	    	while ((serverOutput=in.readLine())==null && System.currentTimeMillis()-startTime<timeout*1000) {}
			// A reply within the deadline is compared with "true"; one arriving later raises the
			// "timeout" exception.
			if (System.currentTimeMillis()-startTime<timeout*1000) {
	    		return (serverOutput.equals("true"));
	    	}
	    	else {
	    		throw new Exception("timeout");
	    	}
	    }
	}
	
	public static void main(String args[]) throws Exception
	{
		// Sends three requests, the first jar twice, printing each result.
		Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
		RulesVerifier rv = new RulesVerifier(LOGGER);
		rv.initRulesVerifier();
		boolean result = rv.sendVerificationRequest("/Users/sampleuser/workspace/testdasu/plugins/dasu/DasuUiRulesModules_4.0.jar");
		System.out.println(result);
		result = rv.sendVerificationRequest("/Users/sampleuser/workspace/testdasu/plugins/dasu/DasuUiRulesModules_2.8.jar");
		System.out.println(result);
		result = rv.sendVerificationRequest("/Users/sampleuser/workspace/testdasu/plugins/dasu/DasuUiRulesModules_4.0.jar");
		System.out.println(result);

	}

}
