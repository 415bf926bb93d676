/*
 * Resource profiler for the sandboxed child JVM. It keeps the parent profiler's sampling, but its
 * shutdown requests and reportable facts go to the static methods of mainSandboxedProcess. main
 * starts one standalone profiler thread.
 */
package edu.melvatix.dasu.sandbox;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.profilers.ResourceProfiler;

public class SandboxedResourceProfiler extends ResourceProfiler
{
	public SandboxedResourceProfiler(long profileInterval,
			long limitUtilizationInterval, float maxAllowedCpuUtilization,
			String[] threadNameFilterList)
	{
		super(profileInterval, limitUtilizationInterval, maxAllowedCpuUtilization,
				threadNameFilterList);
	}

	protected void initiateShutdown(String reason)
	{
		mainSandboxedProcess.shutDown(reason);
	}

	protected void commitReportableFact(ReportableFact rf)
	{
		mainSandboxedProcess.commitReportableFact(rf);
	}

	/**
	 * Always false, so memory use never counts as over the limit in this process.
	 */
	@Override
	protected boolean memoryExceededMaxAllowedUtiliation()
	{
		return false;
	}

	public static void main(String args[]) throws InterruptedException
	{
		SandboxedResourceProfiler sp = new SandboxedResourceProfiler(
				DasuConfiguration.getInstance().getResourceProfilerRecordInterval(),
				DasuConfiguration.getInstance().getResourceProfilerLimitUtilizationInterval(),
				DasuConfiguration.getInstance().getMaxAllowedCpuUtilization(),
				new String[] { "" });

		Thread t = new Thread(sp);
		t.start();
		// Keeps main alive while the profiler thread runs, checking once a second.
		while (t.isAlive())
			Thread.sleep(1000);
	}
}
