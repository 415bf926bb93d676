package edu.melvatix.dasu.netinterface;

import java.io.File;

/**
 * Tells what kind of link a network interface is, from its name (and, on Linux, from whether the
 * kernel lists it as wireless). A null name, as when the local address is unknown, is UNKNOWN.
 */
public class NetInterfaceClassifier {

	public enum InterfaceType {
		WIRED, WIRELESS, MOBILE, UNKNOWN
	}

	private final InterfaceType type;

	public NetInterfaceClassifier(String interfaceName) {
		type = classify(interfaceName);
	}

	private static InterfaceType classify(String name) {
		if (name == null || name.isEmpty()) {
			return InterfaceType.UNKNOWN;
		}
		String n = name.toLowerCase();
		if (new File("/sys/class/net/" + name + "/wireless").exists()
				|| n.startsWith("wl") || n.startsWith("ath") || n.contains("wi-fi") || n.contains("wireless")) {
			return InterfaceType.WIRELESS;
		}
		if (n.startsWith("wwan") || n.startsWith("ppp") || n.startsWith("rmnet") || n.startsWith("pdp_ip")
				|| n.contains("mobile")) {
			return InterfaceType.MOBILE;
		}
		if (n.startsWith("eth") || n.startsWith("en") || n.startsWith("em") || n.contains("ethernet")) {
			return InterfaceType.WIRED;
		}
		return InterfaceType.UNKNOWN;
	}

	public InterfaceType getInterfaceType() {
		return type;
	}

	public String getInterfaceTypeString() {
		return type.toString();
	}
}
