/*
 * Runs inside the forked JVM as the experiment host. main installs an RMI socket factory, builds a
 * class loader from the classpath, starts a resource profiler and looks up the local RMI server.
 * It then loops until the server stops or shutDown is called. Each pass fills free engine slots by
 * asking the server for experiments on background threads, turns received experiments into engines
 * loaded through the class loader, and reports finished engines back. The request map is shared
 * with those threads, and the profiler sends reports through the same server object.
 */
package edu.melvatix.dasu.sandbox;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.drools.RuleBasedEngine;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.sandbox.applet.RemoteAMCPolicy;
import edu.melvatix.dasu.sandbox.applet.RmiAMEServerInterface;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.server.RMISocketFactory;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class mainSandboxedProcess
{
	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	/**
	 * Created from the first classpath entry that forms a valid URL; later entries are added as
	 * jars.
	 */
	private static AppletClassLoader classLoader = null;
	private static SandboxedResourceProfiler profiler = null;
	private static Thread profilerThread = null;

	/**
	 * Engines that have been built and started, keyed by SourceType name.
	 */
	private static HashMap<String, SandboxedActiveEngineClass> ActiveEngines = new HashMap<String, SandboxedActiveEngineClass>();
	/**
	 * Slots claimed per SourceType name: a null value means the request thread has not answered
	 * yet, and a list holds the experiment's constructor arguments.
	 */
	private static HashMap<String, ArrayList<String>> ActiveEnginesRequest = new HashMap<String, ArrayList<String>>();

	private static RmiAMEServerInterface AMEServer = null;

	private static Integer maxAMExperiments = 1;
	private static String codesourceRmi = null;

	/**
	 * Monitor that request threads and shutDown use to wake the main loop early from its timed
	 * waits.
	 */
	public static Object notify = new Object();
	public static Boolean shutdown = false;

	/**
	 * Keyed by the enum's string form; returns null for any type without a running engine.
	 */
	public static RuleBasedEngine getEngine(SourceType engineId)
	{
		System.out.println("\n getEngine: " + engineId + " " + ActiveEngines);
		if (ActiveEngines.containsKey(engineId.toString()))
			return ActiveEngines.get(engineId.toString()).getAMEngine();
		return null;
	}

	public static void initClassLoader() throws IOException
	{
		String path = System.getProperty("java.class.path");
		System.out.println("*" + path + "*");
		ArrayList<URL> urls = new ArrayList<URL>();

		// A failing entry is printed and skipped; if it was the first, the next working entry
		// becomes the loader's base URL.
		for (String url : path.split(File.pathSeparator))
		{
			try
			{
				System.out.println("*" + url + "*");
				urls.add(new URL("file:" + url));
				if (classLoader == null)
					classLoader = new AppletClassLoader(new URL(
							"file:" + url), ClassLoader.getSystemClassLoader());
				else
					classLoader.addJar(url);
			}
			catch (Exception e)
			{
				System.out.println("*" + url + "*" + e.getLocalizedMessage());
			}
		}
	}

	public static void initializeAMEServer()
	{

		try
		{
			System.getProperties().put("java.rmi.server.useCodebaseOnly", "true");
			// Holds the rules-jar URI and the code-location URI separated by a space, as built in
			// main.
			System.getProperties().put("java.rmi.server.codebase", codesourceRmi);
			System.getProperties().put("java.rmi.server.hostname", "127.0.0.1");
			System.out.println("java.rmi.server.hostname: " + System.getProperties().get("java.rmi.server.hostname"));
			System.out.println("java.rmi.server.codebase: " + System.getProperties().get("java.rmi.server.codebase"));
			// The lookup comes before the policy and security manager; if it throws, neither is
			// installed and AMEServer stays null.
			AMEServer = (RmiAMEServerInterface) Naming.lookup("rmi://localhost/RmiAMEServer");
			Policy.setPolicy(new RemoteAMCPolicy());
			System.setSecurityManager(new RMISecurityManager());
			LOGGER.info("AME: AMEServer: " + AMEServer);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		catch (NotBoundException e)
		{
			e.printStackTrace();
		}
	}

	public static void initializeProfiler() throws IOException
	{
		profiler = new SandboxedResourceProfiler(
				DasuConfiguration.getInstance().getResourceProfilerRecordInterval(),
				DasuConfiguration.getInstance().getResourceProfilerLimitUtilizationInterval(),
				DasuConfiguration.getInstance().getMaxAllowedCpuUtilization(),
				new String[] { "" });

		profilerThread = new Thread(profiler);
		profilerThread.setName("DasuSandboxedResourceProfiler");
		profilerThread.start();
	}

	/**
	 * Returns the first SourceType in declaration order, other than NULL and RE, that has neither
	 * an engine nor a pending request; null when all are taken.
	 */
	public static String getAvailableAME()
	{
		for (SourceType st : SourceType.values())
			if (!st.equals(SourceType.NULL) && !st.equals(SourceType.RE)
					&& !ActiveEngines.containsKey(st.toString())
					&& !ActiveEnginesRequest.containsKey(st.toString()))
				return st.toString();
		return null;
	}

	public static void main(String[] args)
	{
		try
		{
			// Client sockets get a 120-second connect and read timeout with linger disabled;
			// server sockets are plain.
			final class SocketFactory extends RMISocketFactory
			{
				int timeoutMillis = 120000;

				public Socket createSocket(String host, int port) throws java.io.IOException
				{
					Socket socket = new Socket();
					socket.setSoTimeout(timeoutMillis);
					socket.setSoLinger(false, 0);
					socket.connect(new InetSocketAddress(host, port), timeoutMillis);
					return socket;
				}

				public ServerSocket createServerSocket(int port) throws java.io.IOException
				{
					return new ServerSocket(port);
				}
			}

			RMISocketFactory.setSocketFactory(new SocketFactory());

			// args[0] limits concurrent experiments; the codebase is args[2] followed by args[1],
			// space separated.
			maxAMExperiments = Integer.parseInt(args[0]);
			codesourceRmi = args[2] + " " + args[1];

			initClassLoader();

			initializeProfiler();

			initializeAMEServer();

			while (AMEServer.isServerAlive() && !isShutdown())
			{
				String st = null;

				synchronized (ActiveEnginesRequest)
				{
				// Claims slots while a free type exists and pending plus active stays below the
				// limit; with a limit of 2, one engine running and nothing pending, exactly one
				// more request starts.
				while ((st = getAvailableAME()) != null
						&& ActiveEnginesRequest.size() + ActiveEngines.size() < maxAMExperiments)
				{
					LOGGER.info("AME: Available SourceType: " + st);

					final String engineId = st.toString();

					Thread t = new Thread()
					{
						@Override
						public void run()
						{
							try
							{
								// A null reply frees the slot so the type can be asked for again
								// on a later pass; a list is stored for the build phase below.
								ArrayList<String> ret = AMEServer.getAMExperiment(engineId);
								LOGGER.info("AME: " + ret);
								if (ret != null)
								{
									LOGGER.info("AME: Experiment received! " + ret);
									synchronized (ActiveEnginesRequest)
									{
										ActiveEnginesRequest.put(engineId, ret);
									}
								}
								else
									synchronized (ActiveEnginesRequest)
									{
										ActiveEnginesRequest.remove(engineId);
									}
								// Wakes the main loop from its 25-second wait as soon as a reply
								// arrives.
								synchronized (notify)
								{
									notify.notify();
								}
							}
							catch (RemoteException e)
							{
								e.printStackTrace();
								synchronized (ActiveEnginesRequest)
								{
									ActiveEnginesRequest.remove(engineId);
								}
							}
						}
					};
					// The null placeholder goes in under the lock before the thread starts, so
					// getAvailableAME skips this type and the count includes it at once.
					ActiveEnginesRequest.put(st, null);
					t.start();
				}
				}

				synchronized (notify)
				{
					notify.wait(25000);
				}

				synchronized (ActiveEnginesRequest)
				{
				Iterator<Map.Entry<String, ArrayList<String>>> iter = ActiveEnginesRequest.entrySet().iterator();

				while (iter.hasNext())
				{
					Map.Entry<String, ArrayList<String>> entry = iter.next();
					// Entries still null are left for a later pass; only answered requests are
					// built and removed.
					if (entry.getValue() != null)
					{
						String engineId = entry.getKey();
						String[] arguments = (String[]) entry.getValue().toArray(new String[entry.getValue().size()]);

						try
						{
							Policy.getPolicy().refresh();

							@SuppressWarnings("rawtypes")
							Class c = null;

							// Loads the engine class by name through the applet loader and calls
							// its String[] constructor; the cast to Object passes the array as one
							// argument rather than as varargs.
							c = classLoader.loadClass("edu.melvatix.dasu.sandbox.applet.SandboxedActiveEngine");

							SandboxedActiveEngineClass runnable = (SandboxedActiveEngineClass) c
									.getConstructor(String[].class).newInstance((Object) arguments);

							Thread t = new Thread(runnable);
							ActiveEngines.put(engineId, runnable);

							Policy.getPolicy().refresh();

							t.start();
						}
						catch (Exception e)
						{
							LOGGER.info("AME: Downloaded experiment signature could not be verified or built, abort...");
							Writer writer = new StringWriter();
							PrintWriter printWriter = new PrintWriter(writer);
							e.printStackTrace(printWriter);
							String details = writer.toString();

							// Any failure to load, build or start the engine is reported as an
							// aborted experiment with its stack trace and arguments, and the
							// server is told it completed unsuccessfully.
							ReportableFact rf = new ReportableFact("ErrorEvent");
							rf.getContentsMap().put("report", "ExternalExperimentAborted");
							rf.getContentsMap().put("reason",
									"Downloaded experiment signature could not be verified or built, aborting..");
							rf.getContentsMap().put("stackTrace", details);
							rf.getContentsMap().put("arguments", Arrays.asList(arguments));

							commitReportableFact(rf);

							e.printStackTrace();

							AMEServer.AMECompleted(engineId, false);
						}

						// Removed on success and failure alike; a built engine now counts through
						// ActiveEngines instead.
						iter.remove();
					}
				}
				}

				synchronized (notify)
				{
					// A second, shorter wait before checking which engines have finished.
					notify.wait(5000);
				}

				Iterator<Map.Entry<String, SandboxedActiveEngineClass>> iterAE = ActiveEngines.entrySet().iterator();

				while (iterAE.hasNext())
				{
					Map.Entry<String, SandboxedActiveEngineClass> entry = iterAE.next();
					// A stopped engine is removed and reported to the server as completed
					// successfully, which frees its slot for the next pass.
					if (!entry.getValue().isAlive())
					{
						iterAE.remove();
						AMEServer.AMECompleted(entry.getKey(), true);
					}
				}

				LOGGER.info("AME: ActiveEngines: " + ActiveEngines);
				synchronized (ActiveEnginesRequest)
				{
					LOGGER.info("AME: ActiveEnginesRequest: " + ActiveEnginesRequest);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Reached when the server reports it is not alive, after shutDown, or when an exception
		// escapes the loop; System.exit then ends the JVM, profiler thread included.
		LOGGER.info("AME: Server is not online, goodbye...");

		System.exit(0);
	}

	/**
	 * Reached through the profiler's initiateShutdown: sends a report with the profiler's CPU and
	 * memory history and the configured intervals, then sets the flag the main loop checks and
	 * wakes it.
	 */
	public static void shutDown(String reason)
	{
		ReportableFact rf = new ReportableFact("WatchdogTimer");
		rf.getContentsMap().put("jvmCpuUsage", profiler.getJvmCpuUsageList());
		rf.getContentsMap().put("dasuCpuUsageList", profiler.getDasuCpuUsage());
		rf.getContentsMap().put("dasuMemoryUsageList", profiler.getMemoryUsage());
		rf.getContentsMap().put("report", "ExternalJvmShutdown");
		rf.getContentsMap().put("reason", reason);
		rf.getContentsMap().put("profileInterval",
				DasuConfiguration.getInstance().getResourceProfilerRecordInterval());
		rf.getContentsMap().put("limitUtilizationInterval",
				DasuConfiguration.getInstance().getResourceProfilerLimitUtilizationInterval());

		commitReportableFact(rf);

		shutdown = true;
		synchronized (notify)
		{
			notify.notify();
		}
	}

	/**
	 * Remote failures are printed and otherwise dropped, so the caller sees no error.
	 */
	public static void commitReportableFact(ReportableFact rf)
	{
		try
		{
			AMEServer.commitReportableFact(rf);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	private static boolean isShutdown()
	{
		return shutdown;
	}
}
