package edu.melvatix.dasu.asn;

import java.net.InetAddress;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import edu.melvatix.dasu.util.logging.Logging;

/**
 * Finds the autonomous system and country of an address over DNS: the TXT record of
 * "<reversed address>.origin.asn.cymru.com" reads "AS | prefix | CC | registry | date".
 */
public class AutonomousSystemLookup {

	/** An AS number and a country code; "0" and "" when they are not known. */
	public static class ASNInfo {
		private final String as;
		private final String country;

		ASNInfo(String as, String country) {
			this.as = as;
			this.country = country;
		}

		public String getAS() {
			return as;
		}

		public String getCountry() {
			return country;
		}

		@Override
		public String toString() {
			return "AS" + as + " (" + country + ")";
		}
	}

	private static final AutonomousSystemLookup instance = new AutonomousSystemLookup();

	private volatile ASNInfo info = new ASNInfo("0", "");

	public static AutonomousSystemLookup getInstance() {
		return instance;
	}

	/** Looks up the AS of this address; on failure the AS is "0" and the country empty. */
	public void setAddress(InetAddress address) {
		ASNInfo found = new ASNInfo("0", "");
		try {
			String name = ReverseMap.fromAddress(address).toString()
					.replace(".in-addr.arpa.", ".origin.asn.cymru.com.")
					.replace(".ip6.arpa.", ".origin6.asn.cymru.com.");
			Record[] records = new Lookup(Name.fromString(name), Type.TXT).run();
			if (records != null && records.length > 0) {
				String[] fields = String.join("", ((TXTRecord) records[0]).getStrings()).split("\\|");
				if (fields.length >= 3) {
					found = new ASNInfo(fields[0].trim().split("\\s+")[0], fields[2].trim());
				}
			}
		} catch (Exception e) {
			Logging.error("AS lookup of %s failed: %s", address, e);
		}
		info = found;
	}

	public ASNInfo getASNInfo() {
		return info;
	}
}
