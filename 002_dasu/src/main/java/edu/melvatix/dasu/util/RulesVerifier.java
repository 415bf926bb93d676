/*
 * Runs a rules verifier in a separate JVM and talks to it over a local socket. initRulesVerifier
 * hands the Host a task that forks a JVM running UpdaterV2. It then connects a SocketClient to
 * localhost port 29999, retrying until connected or the timeout passes, and records ready or
 * failed. sendVerificationRequest sends a file name as one line and reads a one-line answer, and
 * disconnect ends the session. Requests made before a successful initRulesVerifier return false.
 */
package edu.melvatix.dasu.util;

import edu.melvatix.dasu.host.Host;
import edu.melvatix.dasu.util.logging.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Path;

public class RulesVerifier {
	private Host mHost = null;
	private final String mDasuDir;
	
	Runnable verifierServer = null;
	SocketClient verifierClient = null;
	/**
	 * In seconds; it bounds both the connect retries in initRulesVerifier and each request's wait
	 * for a reply.
	 */
	int timeout = 10; //seconds
	
	/**
	 * Both flags stay false until initRulesVerifier finishes, which then sets exactly one of them.
	 */
	boolean ready = false;
	boolean failed = false;
	
	public RulesVerifier(){
		mHost = Host.getInstance();
		mDasuDir = mHost.getDir();
		Logging.info(mDasuDir);
	}
	
	public void initRulesVerifier(){
		Logging.debug("VERIFIER", "initializing dynamic rules verifier...");

		// Builds an in-memory Ant project so the verifier runs in a forked JVM instead of inside
		// this process.
		verifierServer = new Runnable() {
			public void run() {
		    	Project project = new Project();
		    	project.setBaseDir(new File(mDasuDir));
		    	project.init();
		    	// Create a new Logger
		    	DefaultLogger logger = new DefaultLogger();
		    	// Register it with the project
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
		    		javaTask.setFailonerror(true);
		    		// The child's classpath is this JVM's class path plus the location this code
		    		// was loaded from, so the child can load UpdaterV2.
		    		Path path = new Path(project,System.getProperty("java.class.path") + File.pathSeparator + 
		    				getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
		    		Logging.debug("VERIFIER","path %s",path.toString());

		    		// Produces "-Ddasusubproc=yep", a system property set in the forked JVM.
		    		String jvmArgs = String.format("-D%s=%s","dasusubproc", "yep");
		    		Logging.debug("VERIFIER", "jvmArgs: %s",jvmArgs);
		    		javaTask.setClasspath(path);
		    		javaTask.setClassname(UpdaterV2.class.getName());
		    		javaTask.setJvmargs(jvmArgs);
		    		javaTask.init();
		    		javaTask.executeJava();
		    	} catch (BuildException e){ e.printStackTrace(); }
			}
		};
		
		mHost.createThread("RulesVerifier",verifierServer);
		
		// now start the client
		Logging.debug("VERIFIER", "Initializing RulesVerifier client");
		long startTime = System.currentTimeMillis();
		verifierClient = new SocketClient("localhost", 29999);
		try {
			// Gives the child JVM a head start before the first connect attempt.
			Thread.sleep(500);
		} catch (InterruptedException e1) {}
		
		// With a 10 s timeout and a 1 s sleep after each attempt, about ten connect attempts are
		// made.
		while(!verifierClient.connected && 
				System.currentTimeMillis()-startTime<timeout*1000){
			verifierClient.connect();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
		
		// The loop ends once connected or at the deadline, so the connection state decides ready
		// versus failed.
		if (verifierClient.connected){
			ready = true;
			Logging.debug("VEIFIER", "RulesVerifier initialized");
		}  else {
			failed = true;
			Logging.error("rulesVerifier is not starting properly... all verifications will fail");
		}
	}
	
	public void disconnect(){
		if (verifierClient!=null) verifierClient.disconnect();
	}
	
	public boolean sendVerificationRequest(String fileName) throws Exception{
		if (verifierClient!=null && verifierClient.connected){
			// A client that is missing or not connected makes this return false without sending
			// anything.
			return verifierClient.sendRequestVerification(fileName,timeout);
		} else return false;
	}
	
	

	public class SocketClient {

		Socket echoSocket = null;
		PrintWriter out = null;
		BufferedReader in = null;
		boolean connected = false;
		
		String serverHostname;
		Integer serverPort;
		
		public SocketClient(String server, int port){
			serverHostname=new String(server);
			serverPort=port;
		}
		
		/**
		 * Failures are only printed and leave connected false, so the retry loop in
		 * initRulesVerifier tries again.
		 */
		private void connect(){
		        try {
		            echoSocket = new Socket(serverHostname, serverPort);
		            out = new PrintWriter(echoSocket.getOutputStream(), true);
		            in = new BufferedReader(
		                    new InputStreamReader(echoSocket.getInputStream()));
		            connected = true;
		        } catch (Exception e){
		        	e.printStackTrace();
		        }
		    }
		
		private void disconnect(){
	        try {
	        	if (connected){
		            // Sends "Bye." to the server before the streams and socket are closed.
		            out.println("Bye.");
		            out.close();
		            in.close();
		            echoSocket.close();
	        	}
	        } catch (Exception e){
	        	e.printStackTrace();
	        }
		}
		
		public boolean sendRequestVerification(String file,int timeout) throws Exception{
	        long startTime = System.currentTimeMillis();
	        // With this set, readLine throws a SocketTimeoutException if no line arrives within
	        // timeout seconds, which propagates to the caller.
	        echoSocket.setSoTimeout(timeout*1000);
	        out.println(file);
	        String serverOutput;
	        // readLine returns null at end of stream; the loop keeps reading until a line arrives
	        // or the deadline passes.
	        while((serverOutput = in.readLine())==null && System.currentTimeMillis()-startTime<timeout*1000){}
	        // Only a reply of exactly "true" yields true; any other line yields false.
	        if (System.currentTimeMillis()-startTime<timeout*1000) return serverOutput.equals("true");
	        else throw new Exception("timeout");
		}
      }

}
