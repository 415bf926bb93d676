/*
 * Samples an interface's cumulative byte counters by starting an external process chosen from the
 * host platform at construction, then parses its text into a NetstatBWData. update(), called
 * directly or by the daemon Timer that loop() sets up, computes deltas against the most recent
 * entry of the shared NetstatBWStats instance and then adds the new sample. getData() runs the
 * same command and parse but returns the sample without storing it. The platform string must be
 * one of the three values set in the constructor, since the command choice and both parse
 * dispatchers compare against them.
 */
package edu.melvatix.dasu.netstat;

import edu.melvatix.dasu.host.Host;
import edu.melvatix.dasu.netstat.NetstatBWStats.NetstatBWData;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Runs the platform's netstat (on Linux, reads the interface's counters under /sys/class/net),
 * reads the cumulative byte counters and stores each sample in the NetstatBWStats singleton.
 */
public class NetstatBandwidthPerformer {
	private final static Logger LOGGER = Logger.getLogger(NetstatBandwidthPerformer.class.getName());

	/**
	 * Public and compared by equals; any value other than the three set below leaves cmd full of
	 * nulls, so start() throws, the catch logs it and no sample is produced.
	 */
	public String platform;
	private String eth, name;
	public Timer timer = null;
	
	// @param eth network interface, e.g. "en1" for OSX
	public NetstatBandwidthPerformer(String eth, String name) {
		this.eth = eth;
		// Every platform other than WINDOWS and OSX is treated as "linux".
		this.platform = Host.getInstance().getPlatform() == Host.Platform.WINDOWS ? "windows"
				: Host.getInstance().getPlatform() == Host.Platform.OSX ? "OSX" : "linux";
		
		this.name = name;
	}

	// performs netstat once every interval
	public void loop(long interval) {
		// Each call cancels any earlier timer before creating and storing a new one.
		if (timer != null)
			timer.cancel();
		// The true argument makes the timer thread a daemon, so it does not keep the JVM running.
		timer = new Timer(name, true);
		// First run happens at once, then every interval milliseconds; a non-positive interval
		// makes schedule throw IllegalArgumentException.
		timer.schedule(new TimerTask() {
			public void run() {
				update();
			}
		}, 0, interval);
	}
	
	/**
	 * The timer field stays set after cancelling; a later loop() replaces it with a new Timer.
	 */
	public void cancel() {
		LOGGER.info("Cancelling timeEvent!");
		if (timer != null)
			timer.cancel();
	}
	
	/**
	 * Only stdout is looked at; when the command failed that slot is null and nothing is stored.
	 */
	public void update() {
		Object[] res =  runNetstat();
		String output = (String) res[0];
		if (output != null) {
			parseOutput(output);
		}
	}
	
	/**
	 * return (stdout, stderr, exception)
	 */
	private Object[] runNetstat() {
		Object[] toReturn = new Object[3];
		try {
			String[] cmd = new String[3];

			if (platform.equals("windows")) {
				cmd[0] = "cmd.exe";
				cmd[1] = "/C";
				cmd[2] = "netstat -e";

			} else if (platform.equals("OSX")){
				cmd[0] = "/usr/sbin/netstat";
				//netstat -ib
				cmd[1] = "-ib";
				cmd[2] = "\0";
			} else if (platform.equals("linux")){
				// the interface's cumulative counters: received bytes, then sent bytes
				cmd = new String[3];
				cmd[0] = "cat";
				cmd[1] = "/sys/class/net/" + eth + "/statistics/rx_bytes";
				cmd[2] = "/sys/class/net/" + eth + "/statistics/tx_bytes";
			}
			// A third slot holding "\0" marks a two-argument command, so only the first two
			// entries are passed; on Linux cat gets both counter files and prints each value on
			// its own line, the shape parseLinux expects.
			Process re = new ProcessBuilder(cmd[2] != null && cmd[2].equals("\0") ? Arrays.copyOf(cmd, 2) : cmd).start();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			// Reads stdout to its end before draining stderr and waiting, and the exit code is
			// never checked.
			toReturn[0] = new String(re.getInputStream().readAllBytes());
			re.getErrorStream().transferTo(err);
			re.waitFor();
			toReturn[1] = err.toString();
			LOGGER.fine(new StringBuilder("interface: ").append(this.eth).toString());
			LOGGER.fine(new StringBuilder("platform: ").append(this.platform).toString());
			LOGGER.fine(new StringBuilder("cmd: ").append(Arrays.asList(cmd)).toString());	
			LOGGER.fine(new StringBuilder("err: ").append(toReturn[1]).toString());
			LOGGER.fine(new StringBuilder("output: ").append(toReturn[0]).toString());
			
		} 
		catch (Exception e) {
			LOGGER.severe(e.toString());
			toReturn[2] = (Object) e;
		}
		return toReturn;
	}
	
	/**
	 * Returns null only when stdout could not be read, because split always yields at least one
	 * line.
	 */
	public NetstatBWData getData(String platform){
		Object[] res =  runNetstat();
		
		if (res[0] != null) {
			return getParsedOutput((String) res[0]);
		}
		return null;
	}
	
	void parseOutput(String output) {
		String[] lines = output.split("\n");

		if (lines.length > 0) {
			NetstatBWData bwData;
			if (platform.equals("OSX")) {
				bwData = parseOSX(lines);
			} else if (platform.equals("windows")) {
				bwData = parse(lines);
			} else {
				bwData = parseLinux(lines); 
			}

			NetstatBWStats stats = NetstatBWStats.getInstance();
			// Read before add, so the delta is taken against the previous sample; the first sample
			// ever gets no calculate call.
			NetstatBWData recent = stats.getMostRecent();
			if (recent != null) {
				bwData.calculate(recent);
			}
			stats.add(bwData);
		}
	}
	
	// same as parseOutput() but does not store the result
	NetstatBWData getParsedOutput(String output) {
		String[] lines = output.split("\n");

		if (lines.length > 0) {
			NetstatBWData bwData;
			if (platform.equals("OSX")) {
				bwData = parseOSX(lines);
			} else if (platform.equals("linux")) {
				bwData = parseLinux(lines); 
			} else {
				bwData = parse(lines);
			}

			NetstatBWStats stats = NetstatBWStats.getInstance();
			NetstatBWData recent = stats.getMostRecent();
			if (recent != null) {
				bwData.calculate(recent);
			}
			return bwData;
		}
		
		return null;
	}
	
	/**
	 * Collapses runs of whitespace in a line containing "Bytes" and takes token 1 as received and
	 * token 2 as sent, e.g. "Bytes  1234  5678" gives 1234 and 5678; if several lines match, the
	 * last wins.
	 */
	NetstatBWData parse(String[] lines){
		NetstatBWData bwData = new NetstatBWData();
		for (int i=0; i<lines.length; i++) {
			if(lines[i].contains("Bytes")){
				lines[i]=lines[i].replaceAll("\\s+", " ");
				String[] value=lines[i].split(" ");
				if(value.length>=2){
					LOGGER.finer(lines[i]);
					bwData.bytesReceived = Long.parseLong(value[1]);
					bwData.bytesSent = Long.parseLong(value[2]);
					LOGGER.fine(new StringBuilder("bytesReceived: ").append(bwData.bytesReceived).append(" bytesSent: ").append(bwData.bytesSent).toString());
				}
			}
		}		
		return bwData;
	}
	
	/**
	 * Takes tokens 6 and 9 of the collapsed line as received and sent bytes; the last matching
	 * line wins.
	 */
	NetstatBWData parseOSX(String[] lines){
		NetstatBWData bwData = new NetstatBWData();
		for (int i=0; i<lines.length; i++) {
			if(lines[i].contains("Link") && lines[i].contains("<") && lines[i].contains(eth)){
				lines[i]=lines[i].replaceAll("\\s+", " ");
				String[] value=lines[i].split(" ");
				if(value.length>=2){
					bwData.bytesReceived = Long.parseLong(value[6]);
					bwData.bytesSent = Long.parseLong(value[9]);
				}
			}
		}
		return bwData;
	}

	NetstatBWData parseLinux(String[] lines) {
		NetstatBWData bwData = new NetstatBWData();
		for (int i = 0; i < lines.length; i++) {
			LOGGER.finer(lines[i]);
			// This test does not depend on i, so it is settled on the first pass; cat output
			// "123\n456\n" splits into exactly two lines (trailing empty strings are dropped),
			// giving received 123 and sent 456.
			if (lines.length == 2 && lines[0].trim().matches("\\d+") && lines[1].trim().matches("\\d+")) {
				bwData.bytesReceived = Long.parseLong(lines[0].trim());
				bwData.bytesSent = Long.parseLong(lines[1].trim());
				break;
			}
			// Fallback for lines like " RX bytes:100 (100.0 B) TX bytes:200 (200.0 B)": after
			// collapsing, the leading space makes token 0 empty, so tokens 2 and 6 are "bytes:100"
			// and "bytes:200".
			if(lines[i].contains("RX bytes")) {
				lines[i] = lines[i].replaceAll("\\s+", " ");
			    String[] value = lines[i].split(" ");

			    if(value.length>=2){
					bwData.bytesReceived = Long.parseLong(value[2].split(":")[1]);
					bwData.bytesSent = Long.parseLong(value[6].split(":")[1]);
			    }
			}
		}		
		return bwData;
	}
	
	
	/**
	 * Null gives an empty array; each element is cast to Integer, so any other type throws
	 * ClassCastException.
	 */
	int[] toIntArray(List l) {
		if (l == null) 
			return new int[0];
		int size = l.size();
		int retVal[] = new int[size];
		for(int i = 0; i < size; i++) {
			retVal[i] = (Integer)l.get(i);
		}
		return retVal;
	}
	
	/**
	 * True only when both counters are still -1; a parse that sets either one makes it false.
	 */
	boolean isResultEmpty(NetstatBWData bwData) {
		if (bwData.bytesReceived == -1 && bwData.bytesSent == -1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Two samples five seconds apart, so the second is stored with deltas against the first.
	 */
	public static void main(String[] args) {
		String eth = "en1";
		
		NetstatBandwidthPerformer bwperf = new NetstatBandwidthPerformer(eth, "Test");
		bwperf.update();
		try {
			Thread.sleep(5000);
		} catch (Exception e) {}
		bwperf.update();
		
		System.out.println(NetstatBWStats.getInstance().getMostRecent().bytesReceived);
	}
}
