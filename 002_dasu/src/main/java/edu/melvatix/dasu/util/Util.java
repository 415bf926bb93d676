package edu.melvatix.dasu.util;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.types.ProbeType;

/**
 * Clock, lookup and check functions shared by the client.
 */
public class Util {

	/**
	 * Called once with the round-trip time of a ping in ms; a negative time means no reply.
	 */
	public interface PingResponse {
		public void response(double rtt);
	}

	/**
	 * Correction of this machine's clock, in ms. The standalone client has no time source of its
	 * own, so its clock is taken as right.
	 */
	private static final long SNTP_OFFSET = 0L;

	/** This machine's clock (ms since the epoch, UTC). */
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/** This machine's clock (ms since the epoch, UTC), before correction. */
	public static long currentGMTTime() {
		return System.currentTimeMillis();
	}

	/** The corrected time (ms since the epoch). */
	public static long currentDasuTime() {
		return currentGMTTime() + getDasuTimeOffset();
	}

	/** What the corrected time differs from this machine's clock, in ms. */
	public static long getDasuTimeOffset() {
		return SNTP_OFFSET;
	}

	public static long getDasuSntpTimeOffset() {
		return SNTP_OFFSET;
	}

	/**
	 * A DNS lookup with dig's arguments: {"-x", address} for the PTR record of an address, or
	 * {name[, type]} (type A by default). Returns the answer's records, or null when the lookup
	 * fails. The servers are the system's (or those of the dns.server property).
	 */
	public static Record[] doLookup(String[] digArgs) {
		try {
			Lookup lookup;
			if (digArgs.length > 1 && "-x".equals(digArgs[0])) {
				lookup = new Lookup(ReverseMap.fromAddress(digArgs[1]), Type.PTR);
			} else {
				int type = digArgs.length > 1 ? Type.value(digArgs[1]) : Type.A;
				lookup = new Lookup(Name.fromString(digArgs[0]), type);
			}
			return lookup.run();
		} catch (TextParseException | java.net.UnknownHostException | RuntimeException e) {
			return null;
		}
	}

	/** True for a non-empty string of digits. */
	public static boolean isNumeric(String s) {
		return s != null && s.matches("\\d+");
	}

	public static boolean isValidIp(String ip) {
		return ip != null && DasuProbeModule.isValidIp(ip);
	}

	/** True when ProbeType has a constant of that name. */
	public static boolean probeTypeExists(String name) {
		for (ProbeType type : ProbeType.values()) {
			if (type.name().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
