/*
 * Measures how long a web page takes to load in an embedded SWT browser, as a probe module that
 * returns one result per probe task. probeIp loads the task's address three times, five seconds
 * apart, and packs the three timings, the current interface and an error flag into a
 * FactBrowserProbeResult. Each load goes through browse, which builds a hidden shell and browser
 * on the display thread. The probe thread meanwhile polls volatile fields that the browser's
 * progress callback sets. Only one load can be in flight at a time, because the shell, start, end
 * and finished fields are shared.
 */
package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.util.NetUtils;
import edu.melvatix.dasu.util.logging.Logging;
import edu.melvatix.dasu.dynamic.drools.FactBrowserProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.netinterface.NetInterfaceClassifier;
import edu.melvatix.dasu.util.Util;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DasuBrowserModule extends DasuProbeModule<FactBrowserProbeResult> {

	private static final long waitTimeBetweenRepeats = 5000;

	private static DasuBrowserModule self;

	public Map<String, Object> params = null;

	public DasuBrowserModule() {

		super("DasuBrowserModule", 2.0f);

	}

	/**
	 * Lazily creates one shared instance under the class lock and marks it daemon on first
	 * creation.
	 */
	public static synchronized DasuBrowserModule getInstance() {

		if (self == null) {
			self = new DasuBrowserModule();
			self.setDaemon(true);
		}
		return self;

	}

	public boolean isIdle() {

		return idle;

	}

	@Override
	protected FactBrowserProbeResult probeIp(ProbeTask.ProbeSubTask pst) {

		// The interface name and type are read before the active check, so they describe the
		// network as the probe starts.
		String interfaceName = NetUtils.getInterfaceName();
		NetInterfaceClassifier interfaceClassifier = new NetInterfaceClassifier(interfaceName);
		NetInterfaceClassifier.InterfaceType interfaceType = interfaceClassifier.getInterfaceType();

		if (!isActive()) {

			return null;

		}

		// An empty address gets the same null result as an inactive module.
		if (pst.getIpAddress().equals("")) {

			return null;

		}

		long timestamp = Util.currentGMTTime();
		boolean error = false;
		Long time1, time2, time3;

		time1 = browse(pst.getIpAddress(), false);

		Logging.info("BROWSER_MODULE: " + pst.getIpAddress() + " - Page loading time 1: " + time1);

		// A negative time flags the whole result as an error, but all three loads still run and
		// their times, including -1, are kept.
		if (time1 < 0) {

			error = true;

		}

		try {
			Thread.sleep(waitTimeBetweenRepeats);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		time2 = browse(pst.getIpAddress(), false);

		Logging.info("BROWSER_MODULE: " + pst.getIpAddress() + " - Page loading time 2: " + time2);

		if (time2 < 0) {

			error = true;

		}

		try {
			Thread.sleep(waitTimeBetweenRepeats);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// the third load runs with JavaScript enabled
		time3 = browse(pst.getIpAddress(), true);

		Logging.info("BROWSER_MODULE: " + pst.getIpAddress() + " - Page loading time 3: " + time3);

		if (time3 < 0) {

			error = true;

		}

		FactBrowserProbeResult ret = new FactBrowserProbeResult(pst.getIpAddress(), -1, timestamp, interfaceName, interfaceType.toString(), this.browserType, 0, time1, time2, time3, error);

		ret.setPst(pst);

		return ret;

	}

	/**
	 * These fields are written on the display thread and read by the polling probe thread;
	 * volatile lets the loop see those writes.
	 */
	volatile Shell shell = null;
	private volatile long start = -1;
	private volatile long end = -1;
	private volatile boolean finished = false;
	private String browserType = "";

	/**
	 * Returns the milliseconds from setUrl to the first completed event, for example start 1000
	 * and end 3500 give 2500, or -1 when the shell is disposed before completion.
	 */
	private long browse(String url, final boolean javascriptEnabled) {

		Logging.info("BROWSER_MODULE: Loading page " + url + " ...");
		finished = false;
		end = -1;
		start = -1;

		// Widgets are built on the display thread; asyncExec returns at once, so this thread waits
		// in the loop below.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {

				// Disposes the shell left over from an earlier load that never completed.
				if (shell != null) {

					try {

						shell.dispose();

					} catch (Exception e) {
					}

				}

				shell = new Shell(Display.getDefault());
				shell.setText("Dasu Browser");
				shell.setSize(800, 800);
				shell.setVisible(false);
				shell.setLayout(new FillLayout());

				Browser browser = new Browser(shell, SWT.NONE);

				browser.setJavascriptEnabled(javascriptEnabled);
				browserType = browser.getBrowserType();

				browser.setVisible(false);
				browser.setEnabled(false);

				browser.addProgressListener(new ProgressListener() {
					@Override
					public void changed(ProgressEvent event) {
					}

					@Override
					public void completed(ProgressEvent event) {

						// end and finished are set before the shell is disposed, so the poll loop
						// does not mistake a successful load for a failure.
						end = System.currentTimeMillis();
						finished = true;

						try {

							shell.dispose();

						} catch (Exception e) {
						}

					}
				});

				finished = false;
				// start stays -1 until the new shell exists, which the poll loop uses to ignore
				// the old shell.
				start = System.currentTimeMillis();
				browser.setUrl(url);

			}

		});

		// poll until the page finishes loading or the shell is disposed without completion
		while (!finished) {

			// A shell disposed before completed fires counts as a failed load. start is set only
			// once this load's shell exists, so an older disposed shell is ignored.
			if (start >= 0 && shell != null && shell.isDisposed() && !finished) {

				finished = true;
				end = -1;

			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		// Either timestamp still unset means the load failed or never started.
		if (end < 0 || start < 0) {

			return -1;

		}

		return end - start;

	}

	/**
	 * Reports one active probe while the module is busy, otherwise zero.
	 */
	public Integer getNumberActiveProbes() {
		if (!isIdle()) {
			return 1;
		}
		return 0;
	}
}
