package edu.melvatix.dasu.util;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.logging.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xbill.DNS.Record;

/**
 * Utility class for accessing network-related information: local and public IPs, domain name etc.
 *
 */

public class NetUtils {

    /**
     * Cached results. sPublicIP holds the last public address seen and is compared with each new
     * lookup to detect a change.
     */
    private static String sInterfaceName = null;
    private static String sPublicIP = null;
    private static String sDomainName = null;

    /**
     * Method used to determine the local IP address of this host. This is
     * typically in the 192.168.1.* range or 10.* range.
     * 
     * This method works by establishing a connection to a well-known server,
     * such as www.google.com in order to determine the local IP address in the
     * proper network.
     * 
     * @return The local, private IP address for this device
     */
    public static InetAddress getLocalIPAddress() {
	URL origin = null;
	String hostName = null;
	String strProtocol = null;
	Socket local = null;
	InetAddress objLocalHost = null;
	try {
	    origin = new URL("http://www.google.com");
	    hostName = origin.getHost();
	    strProtocol = origin.getProtocol();
	    // getPort() returns -1 when the URL names no port, so the port then comes from the
	    // protocol.
	    if (origin.getPort() != -1)
		local = new Socket(hostName, origin.getPort());
	    else if (strProtocol.equalsIgnoreCase("http"))
		local = new Socket(hostName, 80);
	    else if (strProtocol.equalsIgnoreCase("https"))
		local = new Socket(hostName, 443);

	    // Opening a real TCP connection makes the OS pick an outgoing route. The socket's local
	    // address is the address of the interface on that route.
	    objLocalHost = local.getLocalAddress();
	    return objLocalHost;
	} catch (IOException ioe) {
	    Logging.error("getLocalIPAddress: %s", ioe.getMessage());
	} finally {
	    try {
		if (local != null)
		    local.close();
	    } catch (IOException ioe) {
		ioe.printStackTrace();
	    }
	}
	// Reached only after an IOException, with objLocalHost still null.
	return objLocalHost;
    }

    private static String _getPublicIpAddress() {
	try {
	    URL whatismyip = new URL("http://checkip.amazonaws.com");
	    BufferedReader in = null;
	    try {
		in = new BufferedReader(new InputStreamReader(
			whatismyip.openStream()));
		// Only the first line of the response is used. Any failure returns null.
		String ip = in.readLine(); 
		return ip;
	    } finally {
		if (in != null) {
		    try {
			in.close();
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Returns the public IP of this device which identifies it uniquely over the
     * Internet.
     * 
     * @return Public IP address of this device
     */
    public static String getPublicIPAddress() {
	String newPublicIP = _getPublicIpAddress();	
	
	// The first successful lookup also lands here, with oldIp null, because sPublicIP starts as
	// null.
	if (newPublicIP != null && !newPublicIP.equals(sPublicIP)) {
	    		ReportableFact rf = new ReportableFact("ipChange");
				rf.getContentsMap().put("oldIp", sPublicIP);
				rf.getContentsMap().put("newIp", newPublicIP);
				InetAddress localAddr = getLocalIPAddress();
				rf.getContentsMap().put("localIp", localAddr != null ? localAddr.getHostAddress() : null);
				rf.getContentsMap().put("timestamp", Util.currentGMTTime());
				Statistics.getInstance().addReportableFact(rf);
			} else {
				if (sPublicIP==null && newPublicIP!=null && newPublicIP.length()>0) {
					ReportableFact rf = new ReportableFact("ipChange");
					rf.getContentsMap().put("oldIp", newPublicIP);
					rf.getContentsMap().put("newIp", newPublicIP);
					rf.getContentsMap().put("localIp", getLocalIPAddress().getHostAddress());
					rf.getContentsMap().put("timestamp", Util.currentGMTTime());
					Statistics.getInstance().addReportableFact(rf);
				}
			}
	
	// A failed lookup stores null, so the next successful one is reported as a change with oldIp
	// null.
	sPublicIP = newPublicIP;
	return newPublicIP;
    }

    public static String getInterfaceName() {
	// Cached only after a successful lookup. A null result lets later calls try again.
	if (sInterfaceName != null)
	    return sInterfaceName; /* short-circuit */

	NetworkInterface eth = null;
	try {
	    InetAddress localAddr = getLocalIPAddress();
	    if (localAddr != null)
		eth = NetworkInterface.getByInetAddress(localAddr);
	} catch (SocketException se) {
	    Logging.error("getInterfaceName(): %s", se.getMessage());
	}
	if (eth != null)
	    sInterfaceName = eth.getDisplayName();

	return sInterfaceName;
    }

    public static String getInterfaceMAC() {
	String ret = null;
	NetworkInterface eth;
	try {
	    eth = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
	    if (eth != null) {
		byte[] mac = eth.getHardwareAddress();
		StringBuilder macaddress = new StringBuilder();
		if (mac != null) {
		    // Each byte becomes two uppercase hex digits, joined by dashes. A 6-byte address gives
		    // "00-1A-2B-3C-4D-5E". This returns null if there is no interface or no hardware
		    // address.
		    for (int i = 0; i < mac.length; ++i)
			macaddress.append(String.format("%02X%s",
				Byte.valueOf(mac[i]), (i < mac.length - 1) ? "-"
					: ""));
		    ret = macaddress.toString();
		    return ret;
		}
	    }
	    return ret;
	} catch (UnknownHostException e) {
	    return null;
	} catch (SocketException e) {
	    return null;
	}
    }

    public static String getDomainName() {
	// "default" marks a failed lookup and is never served from the cache, so later calls repeat
	// the lookup.
	if (sDomainName != null  && !sDomainName.equals("default"))
	    return sDomainName; /* short-circuit */

	String myDomain = "default";
    String myIp = null;

	myIp = getPublicIPAddress();
    Logging.debug("CONFIG","getPublicIpAddres() => ip: %s", myIp);

	if (myIp != null) {
	    // Reverse lookup of the public address. A null result returns "default" without caching
	    // it.
	    Record[] records = Util.doLookup(new String[] { "-x", myIp });
	    if (records == null)
		return myDomain;

	    String domain = null;
	    if (records.length > 0) {
		domain = records[0].toString();
	    }

	    if (domain != null) {
		String[] parts = domain.split("\\.");
		int length = parts.length;
		// Keeps three labels when there are more than three and the last one is under 3
		// characters. For example, host.dept.example.co.uk gives example.co.uk, and
		// host.example.com gives example.com.
		if (length > 3 && parts[length - 1].length() < 3)
		    myDomain = parts[length - 3] + "." + parts[length - 2]
			    + "." + parts[length - 1];
		else
		    myDomain = parts[length - 2] + "." + parts[length - 1];
	    }
	}

	Logging.debug("CONFIG", "IP %s", myIp);
	Logging.debug("CONFIG", "DOMAIN %s", myDomain);

	sDomainName = myDomain;
	return myDomain;
    }

    /**
     * Loads the numbered "key.N" properties from the given URL. While the loaded list is empty,
     * the request is retried every 60 seconds; an I/O error ends the attempts.
     */
	public static Map<String, String> getPropertiesFromServer(String url) {		
		Properties listProperties = new Properties();
		Map<String,String> retList = new HashMap<String,String>();
		// listProperties is never null here. The loop ends once anything is loaded, or on an
		// IOException. Empty responses are retried every 60 s with no limit, until the thread is
		// interrupted.
		while (listProperties==null || listProperties.isEmpty()) {
			Logging.warn("Connecting to " + url);
			InputStream is = null;
			DefaultHttpClient httpclient = null;
			try {
				HttpGet get = new HttpGet(url);
				httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(get);
				is = response.getEntity().getContent();
				listProperties.load(is);
			} catch (IOException ioe) {
				// Ends all attempts; the method then returns an empty map.
				break;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (httpclient != null)
					httpclient.getConnectionManager().shutdown();
			}

			if (listProperties.isEmpty()) {
				Logging.warn("Error loading %s; retrying in 60 s",url);
				try {
					Thread.sleep(60 * 1000L);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		// collect key.1, key.2, ... until the first missing index
		if (listProperties != null) {
			// Stops at the first gap. With key.1, key.2 and key.4 present, only key.1 and key.2
			// are returned, and other keys are ignored.
			for (Integer i=1;listProperties.containsKey("key."+i.toString());i++) {
				String key = "key."+i.toString();
				String value = (String) listProperties.get(key);
				retList.put(key, value);
			}
			return retList;
		}
		return retList;
	}
	
}
