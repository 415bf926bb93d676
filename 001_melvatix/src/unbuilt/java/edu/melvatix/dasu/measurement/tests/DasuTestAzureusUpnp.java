package edu.melvatix.dasu.measurement.tests;

import com.aelitis.azureus.core.AzureusCore;
import com.aelitis.azureus.core.AzureusCoreFactory;
import com.aelitis.azureus.core.AzureusCoreRunningListener;
import com.aelitis.azureus.core.networkmanager.admin.NetworkAdmin;

import edu.melvatix.dasu.drools.FactUpnpTestResult;
import edu.melvatix.dasu.measurement.tasks.TestTask.TestSubTask;
import edu.melvatix.dasu.measurement.types.TestType;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.core3.internat.MessageText;
import org.gudy.azureus2.core3.ipchecker.natchecker.NatChecker;
import org.gudy.azureus2.core3.util.AEThread;
import org.gudy.azureus2.ui.swt.shells.CoreWaiterSWT;

/**
 * UPnP wrapper class for Through the Internet ++ We are just measuring the
 * ability of autoconfiguring NAT using UPnP
 */
public class DasuTestAzureusUpnp extends DasuTestModule<FactUpnpTestResult> {
	/** TCP listen port taken from the client configuration */
	int serverTCPListenPort;

	/** Debugging flag for testing (just logging) */
	boolean DEBUG = true;

	// MEASURE Logger
	private static final Logger LOGGER = Logger
			.getLogger("edu.melvatix.dasu");

	/** Checkers that have been started and not yet finished their check */
	private static Set<Checker> currentRun = new HashSet<Checker>();

	/**
	 * Cap on checkers in currentRun at once, taken from the per-minute limit of AZUREUS_UPNP.
	 */
	private static int maxCurrentRuns = TestType.AZUREUS_UPNP.getMaxPerMin();

	/**
	 * Constructor
	 *
	 * @param version
	 */
	public DasuTestAzureusUpnp(float version) {
		super(version);
	}

	/**
	 * Sub Class that actually performs the probes. Just wrapper for
	 * NATCHecker.java in Azureus
	 */
	public class Checker extends AEThread {
		private int TCPListenPort;
		private boolean bContinue;
		private final AzureusCore core;
		private TestSubTask testSubTask;

		/**
		 * Constructor
		 *
		 * @param core
		 * @param tcp_listen_port
		 * @param tst
		 */
		public Checker(AzureusCore core, int tcp_listen_port, TestSubTask tst) {
			super("NAT Checker");

			this.core = core;
			this.TCPListenPort = tcp_listen_port;
			this.bContinue = true;
			this.testSubTask = tst;
		}

		/**
		 * Runs the NAT check on the port and posts the result
		 */
		public void runSupport() {

			String checking;

			if (DEBUG) {
				checking = MessageText.getString("configureWizard.nat.testing")
						+ " " + TCPListenPort + " ... ";

				LOGGER.info("TESTMODULE: " + checking);
			}

			// fail by default
			boolean success = false;
			boolean error = true;

			// Any exception leaves success false and error true. The finally block always posts
			// exactly one result per checker.
			try {
				AzureusCore core = AzureusCoreFactory.getSingleton();
				NetworkAdmin netadmin = NetworkAdmin.getSingleton();

				// Only the first bind address is used. An empty array throws here, and the run is
				// reported as an error.
				InetAddress[] multihome = netadmin
						.getMultiHomedServiceBindAddresses(true);

				NatChecker checker = new NatChecker(core, multihome[0],
						TCPListenPort, false);

				// The checker leaves currentRun as soon as the NatChecker has been constructed,
				// before its result is read. This frees a slot for the next runTest.
				synchronized (currentRun) {
					currentRun.remove(this);
				}

				// Result 1 counts as success. Result 2 is a completed check that failed, with no
				// error flag. Any other value is counted as an error.
				switch (checker.getResult()) {
				case 1:
					String configOK = "configureWizard.nat.ok";
					if (DEBUG) {
						LOGGER.info("TESTMODULE: "
								+ MessageText.getString(configOK) + "\n"
								+ checker.getAdditionalInfo());
					}

					success = true;
					error = false;
					break;

				case 2:
					String configKO = "configureWizard.nat.ko";
					if (DEBUG) {
						LOGGER.info("TESTMODULE: "
								+ MessageText.getString(configKO) + " - "
								+ checker.getAdditionalInfo() + ".\n");
					}

					success = false;
					error = false;
					break;

				default:
					String configUnable = "configureWizard.nat.unable";

					if (DEBUG) {
						LOGGER.info("TESTMODULE: "
								+ MessageText.getString(configUnable) + ". \n"
								+ "(" + checker.getAdditionalInfo() + ")" + ".\n");
					}

					success = false;
					error = true;

					break;
				}
			} catch (Exception e) {
				LOGGER.info("TESTMODULE: " + "" + e.getMessage());

			} finally {
				synchronized (currentRun) {
					currentRun.remove(this);
				}
				updateUpnpTestResultQueue(TCPListenPort, success, error,
						this.testSubTask);
			}
		}
	}

	/**
	 * Wrapper function created to perform measurements with multiple ports
	 *
	 * Create multiple threads of class "checker" that will post results back to
	 * the queue
	 *
	 * @param TCPListenPort
	 * @param tst
	 */
	public void runTest(int TCPListenPort, final TestSubTask tst) {
		// The port actually checked is the TCPListenPort argument, not this configured value.
		serverTCPListenPort = COConfigurationManager
				.getIntParameter("TCP.Listen.Port");

		// BEGIN Configuration code for TorrentAzureus.java

		// this is a bit of a fix. ensure that both TCP and UDP are listening on
		// the same port
		// if they currently are. UDP availabilit7 can then be used as a proxy
		// for
		// know if at least UDP is operating on the desired TCP port

		int old_tcp = COConfigurationManager.getIntParameter("TCP.Listen.Port");
		int old_udp = COConfigurationManager.getIntParameter("UDP.Listen.Port");
		int old_udp2 = COConfigurationManager
				.getIntParameter("UDP.NonData.Listen.Port");

		COConfigurationManager.setParameter("TCP.Listen.Port",
				serverTCPListenPort);
		// A UDP port is changed only when it already equalled the TCP port, so a separately
		// configured UDP port is kept.
		if (old_tcp == old_udp)
			COConfigurationManager.setParameter("UDP.Listen.Port",
					serverTCPListenPort);
		if (old_tcp == old_udp2)
			COConfigurationManager.setParameter("UDP.NonData.Listen.Port",
					serverTCPListenPort);
		COConfigurationManager.save();

		// END Configuration code

		// Create threads to run test over
		CoreWaiterSWT.waitForCoreRunning(new AzureusCoreRunningListener() {
			// This may run after runTest has returned, once the core is running. The checker is
			// added to currentRun before it is started.
			public void azureusCoreRunning(AzureusCore core) {
				Checker checker = new Checker(core, TCPListenPort, tst);

				synchronized (currentRun) {
					currentRun.add(checker);
				}
				checker.start();
			}
		});

	}

	/**
	 * Wrapper for adding to global results queue
	 *
	 * @param port
	 * @param success
	 * @param error
	 * @param tst
	 */
	protected void updateUpnpTestResultQueue(int port, boolean success,
			boolean error, TestSubTask tst) {
		// This overload always reports the protocol as "tcp".
		updateUpnpTestResultQueue(port, success, "tcp", error, tst);
	}

	/**
	 *
	 * Add result of UPnP run to global result table
	 *
	 * @param port
	 * @param success
	 * @param protocol
	 * @param error
	 * @param tst
	 */
	protected void updateUpnpTestResultQueue(int port, boolean success,
			String protocol, boolean error, TestSubTask tst) {

		FactUpnpTestResult result = new FactUpnpTestResult(port, success,
				protocol, error);
		result.setTst(tst);
		resultTable.add(result);
		updateResultQueue(result, result.getTestType());
		// The result carries the tst passed in, but currTestSubTask is cleared anyway.
		currTestSubTask = null;
	}

	public boolean isTestRunning() {
		boolean testRuning = false;

		synchronized (currentRun) {
			testRuning = (currentRun.size() != 0);
		}

		return testRuning;
	}

	@Override
	public void runTest(TestSubTask tst) {
		// TODO: Replace this default port with some randomly generated which is
		// available
		int port = 12345;
		// When params is present, pop removes one port from the parent's stack, so each sub-task
		// consumes one. A non-Integer element throws ClassCastException. Otherwise the port is
		// 12345.
		if ( tst.getParent().params != null ) {
			port = (Integer)tst.getParent().params.pop();
		}

		// At the cap or while paused, an error result is posted for the port at once and no
		// checker starts.
		if (currentRun.size() < maxCurrentRuns && !paused) {
			runTest(port, tst);
		} else {
			updateUpnpTestResultQueue(port, false, true, tst);
		}

	}

}
