/*
 * Runs one Azureus speed test (upload or download, with or without encryption) on a low-priority
 * daemon thread and turns its outcome into a FactSpeedTestResult for the coordinator's queue. The
 * module's runTest stores the subtask and sets testRunning, then the inner AzureusSpeedTest sets
 * up the scheduler's tester, registers itself for stage and completion callbacks, and starts
 * netstat sampling every second. When the tester completes, reportComplete compares the tester's
 * speeds with 95th-percentile netstat rates over the same window. testRunning and currTestSubTask
 * are shared between the calling thread and the test thread, and the stored subtask is attached to
 * the result only when the test completes.
 */
package edu.melvatix.dasu.measurement.tests;

import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTestScheduledTest;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTestScheduledTestListener;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTestScheduler;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTester;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTesterListener;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdminSpeedTesterResult;
import com.aelitis.azureus.core.networkmanager.admin.impl.NetworkAdminSpeedTestSchedulerImpl;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactSpeedTestResult;
import edu.melvatix.dasu.measurement.tasks.TestTask;
import edu.melvatix.dasu.measurement.types.TestType;
import edu.melvatix.dasu.netstat.NetstatBWStats;
import edu.melvatix.dasu.netstat.NetstatBanwidthPerformer;
import edu.melvatix.dasu.util.Util;

import java.util.logging.Logger;

import org.eclipse.swt.widgets.Text;
import org.gudy.azureus2.core3.internat.MessageText;
import org.gudy.azureus2.core3.util.AEThread;
import org.gudy.azureus2.core3.util.Debug;
import org.gudy.azureus2.core3.util.DisplayFormatters;
import org.gudy.azureus2.ui.swt.speedtest.SpeedTestData;

public class DasuTestAzureusSpeed extends DasuTestModule<FactSpeedTestResult> {

	// MEASURE Logger
	private static final Logger LOGGER = Logger
			.getLogger("edu.melvatix.dasu");

	public DasuTestAzureusSpeed(float version) {
		super(version);
	}

	public synchronized void runTest(TestTask.TestSubTask tst) {
		// A rejected request still gets a fact, with error set and -1 speeds, so the subtask is
		// never left without a result.
		if (!isTestRunning() && !paused) {
			currTestSubTask = tst;
			// The flag is set inside this synchronized method before the thread starts, so a
			// second call is refused even if the first thread has not begun yet.
			testRunning = true;
			String explicit_path = System.getProperty(
					"azureus.speed.test.challenge.jar.path", null);

			if (Main.DEBUG) {
				LOGGER
						.info("DEBUG: AMCoordinatorV2: " + explicit_path);
			}

			// The test runs on its own thread so runTest returns at once; as a daemon thread it
			// does not keep the JVM alive.
			Thread t = new AEThread("SpeedTest Performer") {
				public void runSupport() {
					AzureusSpeedTest hst = new AzureusSpeedTest();
					hst.runTest(tst.getType());
				}
			};

			t.setPriority(Thread.MIN_PRIORITY);
			t.setDaemon(true);
			t.start();
		} else {
			FactSpeedTestResult speedResult = new FactSpeedTestResult(
					tst.getType(), -1, -1, -1, true,
					"test already running or module is paused", false, -1, -1);
			speedResult.setTst(tst);
			resultTable.add(speedResult);
			updateResultQueue(speedResult, speedResult.getTestType());
		}
	}

	public class AzureusSpeedTest implements
			NetworkAdminSpeedTestScheduledTestListener,
			NetworkAdminSpeedTesterListener {
		// 0 = upload, 1 = download
		int test_mode = 1;
		boolean encrypt_mode = false;
		/**
		 * These defaults match AZUREUS_DL, so a type that none of the four checks below matches
		 * runs as an unencrypted download but is reported under its own type.
		 */
		TestType testType = TestType.AZUREUS_DL;

		private NetworkAdminSpeedTestScheduler nasts = NetworkAdminSpeedTestSchedulerImpl
				.getInstance();

		private NetworkAdminSpeedTestScheduledTest scheduled_test;
		long maxUploadTest;
		long maxDownloadTest;

		boolean DEBUG = false;

		NetstatBanwidthPerformer netstatBWPerf;
		Long timeBefore;

		public void runTest(TestType testType) {
			testRunning = true;
			this.testType = testType;

			// Each of the four test types sets both the direction and encryption; compareTo on an
			// enum returns 0 only for the same constant.
			if (testType.compareTo(TestType.AZUREUS_UL) == 0) {
				test_mode = 0;
				encrypt_mode = false;
			}

			if (testType.compareTo(TestType.AZUREUS_UL_ENCRYPTION) == 0) {
				test_mode = 0;
				encrypt_mode = true;
			}

			if (testType.compareTo(TestType.AZUREUS_DL) == 0) {
				test_mode = 1;
				encrypt_mode = false;
			}

			if (testType.compareTo(TestType.AZUREUS_DL_ENCRYPTION) == 0) {
				test_mode = 1;
				encrypt_mode = true;
			}

			// If the scheduler already holds a test, only the flag is cleared and no fact is
			// queued for this subtask.
			if (nasts.getCurrentTest() != null) {
				if (DEBUG) {
					String testAlreadyRunning = MessageText
							.getString("SpeedTestWizard.test.panel.already.running");

					LOGGER.info("TESTMODULE: " + testAlreadyRunning);
				}

				testRunning = false;
			} else {

				if (DEBUG) {
					String testAlreadyRunning = MessageText
							.getString("SpeedTestWizard.test.panel.already.running");

					LOGGER.info("TESTMODULE: " + testAlreadyRunning);
				}

				// Sampling starts before the test is scheduled, and timeBefore marks the start of
				// the window that reportComplete measures.
				netstatBWPerf = new NetstatBanwidthPerformer(Main
						.getInterfaceName(), "ndt netstat");

				netstatBWPerf.loop(1000); // Every second

				timeBefore = NetstatBWStats.getInstance().getMostRecent().timeRecorded;

				try {
					scheduled_test = nasts
							.scheduleTest(1);
					// Mode and encryption must be set on the tester before start(), and both
					// listeners are registered so that the tester's complete callback drives
					// reportComplete.
					scheduled_test.getTester().setMode(test_mode);
					scheduled_test.getTester().setUseCrypto(encrypt_mode);

					scheduled_test.addListener(this);
					scheduled_test.getTester().addListener(this);

					maxUploadTest = scheduled_test.getMaxUpBytePerSec();
					maxDownloadTest = scheduled_test.getMaxDownBytePerSec();

					scheduled_test.start();

				} catch (Throwable e) {

					// Any failure to schedule or start waits five seconds, stops the sampler and
					// clears the flag, without queueing a fact.
					String requestNotAccepted = MessageText
							.getString("SpeedTestWizard.test.panel.not.accepted");

					if (DEBUG) {
						LOGGER.info("TESTMODULE: "
								+ requestNotAccepted
								+ Debug.getNestedExceptionMessage(e));
					}

					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					if (netstatBWPerf != null) {
						netstatBWPerf.cancelTimer();
					}

					testRunning = false;
				}

			}
		}

		public void stage(NetworkAdminSpeedTestScheduledTest test, String step) {
			reportStage(step);
		}

		/**
		 * Only the tester's completion carries a result, so completion of the scheduled test is
		 * ignored.
		 */
		public void complete(NetworkAdminSpeedTestScheduledTest test) {
		}

		public void stage(NetworkAdminSpeedTester tester, String step) {
			reportStage(step);
		}

		public void complete(NetworkAdminSpeedTester tester,
				NetworkAdminSpeedTesterResult result) {
			SpeedTestData.getInstance().setResult(result);

			reportComplete(result);
		}

		/*
		 * ******************************************************** Inner helper
		 * functions *************************************************************
		 */

		protected void reportComplete(NetworkAdminSpeedTesterResult result) {

			// The sampler keeps running for five more seconds, so the window ending at timeAfter
			// also covers the tail of the transfer.
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (netstatBWPerf != null) {
				netstatBWPerf.cancelTimer();
			}

			Long timeAfter = NetstatBWStats.getInstance().getMostRecent().timeRecorded;

			// The 95th percentile over the window is divided by 1000 and later truncated by
			// intValue, so a percentile of 2,500,700 becomes 2500.7 and then 2500.
			Double c2sRateNetstat = (1.0 * NetstatBWStats.getInstance().getPercentileUploadBetween(timeBefore, timeAfter, 95)) / 1000;
			Double s2cRateNetstat = (1.0 * NetstatBWStats.getInstance().getPercentileDownloadBetween(timeBefore, timeAfter, 95)) / 1000; 

			// On a tester error no fact is queued, but the flag is still cleared below.
			if (result.hadError()) {

				if (DEBUG) {
					String testFailed = MessageText
							.getString("SpeedTestWizard.test.panel.testfailed");

					LOGGER.info("TESTMODULE: " + testFailed);
					LOGGER.info("TESTMODULE: "
							+ result.getLastError());
				}

			} else {

				// The test time is shifted by the DASU time offset, and the tester speeds are
				// divided by 1000 like the netstat rates. Download comes before upload, and the
				// netstat download (s2c) before upload (c2s).
				FactSpeedTestResult speedResult = new FactSpeedTestResult(
						testType, result.getTestTime() - Util.getDasuTimeOffset(),
						result.getDownloadSpeed() / 1000, 
						result.getUploadSpeed() / 1000, result.hadError(),
						result.getLastError(), encrypt_mode, s2cRateNetstat.intValue(), c2sRateNetstat.intValue());

				updateSpeedTestResultQueue(speedResult);

				if (DEBUG) {
					String uploadSpeedStr = MessageText
							.getString("GeneralView.label.uploadspeed");

					String downlaodSpeedStr = MessageText
							.getString("GeneralView.label.downloadspeed");

					StringBuilder sb = new StringBuilder();
					sb.append(uploadSpeedStr
							+ " "
							+ DisplayFormatters
									.formatByteCountToKiBEtcPerSec(result
											.getUploadSpeed())
							+ Text.DELIMITER);
					sb.append(downlaodSpeedStr
							+ " "
							+ DisplayFormatters
									.formatByteCountToKiBEtcPerSec(result
											.getDownloadSpeed())
							+ Text.DELIMITER);

					sb.append("\n");
					sb.append("SpeedTest received:" + speedResult.getDownloadSpeed());
					sb.append("Netstat 95th received:" + speedResult.getDownloadSpeedNetstat());
					sb.append("Netstat max received: " + NetstatBWStats.getInstance().getFastestDownloadBetween(timeBefore.longValue(), timeAfter.longValue()) / 1000.0);

					sb.append("SpeedTest sent:" + speedResult.getUploadSpeed());
					sb.append("Netstat 95th sent:" + speedResult.getUploadSpeedNetstat());
					sb.append("Netstat max sent: " + NetstatBWStats.getInstance().getFastestUploadBetween(timeBefore.longValue(), timeAfter.longValue()) / 1000.0);

					sb.append("Time max Download: " + NetstatBWStats.getInstance().getFastestUploadBetween(timeBefore.longValue(), timeAfter.longValue()));

					sb.append("\n\nAFTER: " + NetstatBWStats.getInstance());

					LOGGER.info("TESTMODULE: "
							+ sb.toString());

				}
			}

			// The flag is cleared on both the error and success paths, which lets the next runTest
			// call start.
			testRunning = false;

		}

		protected void reportStage(String step) {
			if (DEBUG) {
				LOGGER.info("TESTMODULE: "
						+ step);
			}
		}
	}

	/**
	 * The subtask is read from the module field at completion time and then cleared, so it is
	 * correct only because runTest refuses a new test while one is running.
	 */
	protected void updateSpeedTestResultQueue(FactSpeedTestResult result) {
		result.setTst(currTestSubTask);
		resultTable.add(result);
		updateResultQueue(result, result.getTestType());
		currTestSubTask = null;
	}
}
