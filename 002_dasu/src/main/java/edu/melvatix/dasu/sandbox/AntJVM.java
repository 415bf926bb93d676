/*
 * Launches the sandboxed measurement process in a forked JVM through an Ant Java task, on a thread
 * of its own. The constructor fixes how many experiments the child may run at once and its heap
 * limit. run() builds the classpath from the current classpath, the versioned rules jar in the
 * host directory and the code location of the manager class. It passes the count and two file URIs
 * as arguments and blocks until the child exits, then asks the AME manager to stop its engines.
 */
package edu.melvatix.dasu.sandbox;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.host.Host;
import edu.melvatix.dasu.measurement.ame.AMEManager;
import edu.melvatix.dasu.util.logging.Logging;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Path;

public class AntJVM extends Thread
{
	/**
	 * Shared by every instance and overwritten by each constructor call; getJarPath reads it, so a
	 * jar path is only built once an instance exists.
	 */
	private static Host sHost = null;

	private Integer maxAMExperiments = 1;
	private String maxMemJVM = "64M";
	/**
	 * Exit code of the forked JVM; stays -1 when the task throws before executeJava returns.
	 */
	Integer retCode = -1;
	private static boolean DEBUG = false;

	public AntJVM(Integer maxNumAMExperiments, String maxMemJVM)
	{
		this.maxAMExperiments = maxNumAMExperiments;
		this.maxMemJVM = maxMemJVM;
		sHost = Host.getInstance();
	}

	/**
	 * Builds the name from the Float's text, so version 1.0 gives DasuUiRulesModules_1.0.jar.
	 */
	private String getJarName(Float version)
	{
		String jarPrefix = "DasuUiRulesModules_";
		String jarSuffix = ".jar";
		return jarPrefix + version.toString() + jarSuffix;
	}

	private String getJarPath(Float version)
	{
		return sHost.getDir() + File.separator + getJarName(version);
	}

	public void run()
	{
		Project project = new Project();
		project.setBaseDir(new File(System.getProperty("user.dir")));
		project.init();

		DefaultLogger consoleLogger = new DefaultLogger();
		project.addBuildListener(consoleLogger);

		consoleLogger.setOutputPrintStream(System.err);
		consoleLogger.setErrorPrintStream(System.err);
		// Only error-level Ant messages reach stderr unless DEBUG raises the level to info below.
		consoleLogger.setMessageOutputLevel(Project.MSG_ERR);

		if (DEBUG)
		{
			consoleLogger.setMessageOutputLevel(Project.MSG_INFO);
		}

		project.fireBuildStarted();
		BuildException caught = null;
		try
		{
			Java javaTask = new Java();
			javaTask.setTaskName("runjava");
			javaTask.setProject(project);
			// Each setArgs call appends to the command line, so the child receives the experiment
			// limit, the code-location URI and the rules-jar URI as args[0], args[1] and args[2],
			// in that order.
			javaTask.setArgs(maxAMExperiments.toString());
			// The JVM arguments set below only take effect in a forked JVM.
			javaTask.setFork(true);
			javaTask.setFailonerror(true);

			Path path = new Path(project, System.getProperty("java.class.path")
					+ File.pathSeparator
					+ getJarPath(Float.valueOf(DasuConfiguration.getInstance().getInferenceVersion()))
					+ File.pathSeparator
					+ DasuManager.getInstance().getClass().getProtectionDomain().getCodeSource().getLocation().getPath());

			File f = new File(DasuManager.getInstance().getClass()
					.getProtectionDomain().getCodeSource().getLocation()
					.getFile());
			String dir = "\"" + f.toURI().toASCIIString().replace("file:", "file:///") + "\"";

			File e = new File(getJarPath(Float.valueOf(DasuConfiguration.getInstance().getInferenceVersion())));
			String externalJar = "\"" + e.toURI().toASCIIString().replace("file:", "file:///") + "\"";

			// With the default memory this gives "-Ddasusubproc=yep -Xmx64M -Djava.security.manager=allow";
			// the last lets the child install its security manager.
			String jvmArgs = String.format("-D%s=%s -Xmx%s -Djava.security.manager=allow",
					"dasusubproc", "yep", this.maxMemJVM);

			Logging.debug("AME", "dir: %s", dir);
			Logging.debug("AME", "path: %s", path);
			Logging.debug("AME", "externalJar: %s", externalJar.toString());
			Logging.debug("AME", "jvmArgs: %s", jvmArgs);

			javaTask.setClasspath(path);
			javaTask.setArgs(dir);
			javaTask.setArgs(externalJar);
			javaTask.setClassname(mainSandboxedProcess.class.getName());
			javaTask.setJvmargs(jvmArgs);
			javaTask.init();
			// Blocks until the forked process exits; shutdown steps below run only afterwards.
			this.retCode = javaTask.executeJava();
		}
		catch (BuildException e)
		{
			caught = e;
			e.printStackTrace();
		}
		project.log("finished");
		// The caught exception, or null when the launch succeeded, tells the listener how the
		// build ended.
		project.fireBuildFinished(caught);
		Logging.debug("STOP", "finished... shutting down...");
		// Runs both after a normal exit and after a launch failure, since the exception is caught
		// above.
		AMEManager.getInstance().stopAMEngines();
	}

	public void stopJVM()
	{
		Logging.debug("STOP", "stopping AntJVM");
		this.interrupt();
	}
}
