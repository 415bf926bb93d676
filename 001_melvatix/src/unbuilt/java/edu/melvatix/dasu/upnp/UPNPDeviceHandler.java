/*
 * Queries UPnP internet gateways reachable through a named network interface and collects their
 * reported values into flat name-to-value maps. Each public query starts from getGatewayDevices,
 * so every call repeats discovery. getUPNPStaticInfo first pulls manufacturer and model fields
 * from each device description text. Then, like getUPNPDynamicInfo, it walks each gateway's child
 * devices and their services, invoking a fixed set of actions and reading a fixed set of state
 * variables. The two collectors differ in their name sets and in how they report errors and an
 * empty result.
 */
package edu.melvatix.dasu.upnp;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.ActionMessage;
import net.sbbi.upnp.messages.UPNPMessageFactory;
import net.sbbi.upnp.messages.UPNPResponseException;
import net.sbbi.upnp.services.ServiceAction;
import net.sbbi.upnp.services.UPNPService;

import org.apache.log4j.Level;



public class UPNPDeviceHandler {

	public static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	/**
	 * Passed as the first argument of every discovery call.
	 */
	private static int timeoutUPNP = 3000;

	/**
	 * Element names that parseXML looks up in a device description; each one found becomes a key
	 * in the static-info map.
	 */
	private static String[] xmlTags = { "manufacturer", "manufacturerURL", "modelName", "modelNumber" };

	//Turn off all the extremely noisy net.sbbi.* logging messages:
	static {
		org.apache.log4j.Logger.getLogger("net.sbbi.upnp.Discovery").setLevel(Level.FATAL);
		org.apache.log4j.Logger.getLogger("net.sbbi.upnp.DiscoveryListener").setLevel(Level.FATAL);
		org.apache.log4j.Logger.getLogger("net.sbbi.upnp.JXPathParser").setLevel(Level.FATAL);
		org.apache.log4j.Logger.getLogger("net.sbbi.upnp.devices.UPNPRootDevice").setLevel(Level.FATAL);
		org.apache.log4j.Logger.getLogger("net.sbbi.upnp.devices.UPNPDevice").setLevel(Level.FATAL);
		org.apache.log4j.Logger.getLogger("net.sbbi.upnp.messages.ActionMessage").setLevel(Level.FATAL);
		org.apache.log4j.Logger.getLogger("net.sbbi.upnp.messages.StateVariableMessage").setLevel(Level.FATAL);
	}


	/**
	 * Returns the text of the first keyword element, or null. The lazy match stops at the first
	 * closing tag: "<modelName>R1</modelName><modelName>R2</modelName>" yields "R1". Because the
	 * dot does not match line breaks by default, a value that spans lines is not found.
	 */
	private static String matchKeyword(String xml, String keyword){
		Pattern patManufacturer = Pattern.compile("<"+keyword+">(.*?)</"+keyword+">");
		Matcher m = patManufacturer.matcher(xml);

		if(m.find()){
			if(m.groupCount()>=1){
				return m.group(1);
			}
		}		
		return null;
	}

	/**
	 * Only tags that were found are stored. A tag missing from one device leaves an earlier value
	 * in place, while a later device overwrites the same tag.
	 */
	private static void parseXML(String xml, HashMap<String, String> tagsToVals){

		for(String tag : xmlTags){
			String result = matchKeyword(xml,tag);
			if(result!=null){
				tagsToVals.put(tag,result);
			}
		}
	}


	/**
	 * Returns null when discovery throws an IOException, including a failed interface lookup;
	 * otherwise it returns whatever the library gives back.
	 */
	public static InternetGatewayDevice[] getGatewayDevices(String interfaceName){
		InternetGatewayDevice[] gatewayDevices=null;
		try {
			gatewayDevices = InternetGatewayDevice.getDevices(timeoutUPNP, 60, 10, NetworkInterface.getByName(interfaceName));
			return gatewayDevices;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs a full discovery and returns true exactly when getGatewayDevices returned non-null, so
	 * a returned array with no entries still counts.
	 */
	public static boolean hasUPNPRouter(String interfaceName){
		if(getGatewayDevices(interfaceName)!=null){
			return true;
		}
		return false;
	}


	//Returns the device definition document of the first UPNP gateway found on the network interface specified
	public static String getDevDefLoc(String interfaceName){
		InternetGatewayDevice[] devices = getGatewayDevices(interfaceName);
		if(devices!=null){
			// Only the first gateway found is read.
			return devices[0].getIGDRootDevice().getDeviceDefLocData();
		}
		return null;
	}

	//Gets the UPNP info for all devices and the state variables defined in staticStates and the actions defined in staticActions  
	public static HashMap<String, String> getUPNPStaticInfo(String interfaceName){
		//Gets values for the fields and actions defined here
		HashSet<String> staticStates = new HashSet<String>();
		staticStates.add("UpstreamMaxBitRate");
		staticStates.add("DownstreamMaxBitRate");
		staticStates.add("PortMappingEnabled");
		staticStates.add("WANAccessType");

		// For each action in this set, every output argument of the action is stored.
		HashSet<String> staticActions = new HashSet<String>();
		staticActions.add("GetNATRSIPStatus");
		staticActions.add("GetExternalIPAddress");
		staticActions.add("GetCommonLinkProperties");
		staticActions.add("GetConnectionTypeInfo");
		staticActions.add("GetDeviceInfo");

		try {

			InternetGatewayDevice[] gatewayDevices = getGatewayDevices(interfaceName);

			// When discovery yields null, the method returns null. Otherwise it returns a map,
			// which may be empty.
			if(gatewayDevices!=null){

				HashMap<String, String> staticTypesToVals = new HashMap<String, String>();

				for(InternetGatewayDevice gatewayDevice : gatewayDevices){

					// Description fields and action results share one map, so a key produced by
					// both keeps the value written last.
					String deviceXml = gatewayDevice.getIGDRootDevice().getDeviceDefLocData();

					//gets manufacturer, name, etc info from device definition
					parseXML(deviceXml, staticTypesToVals);

					// Only the root's child devices are walked; services listed on the root device
					// itself are not visited.
					List<UPNPDevice> upnpdevice = gatewayDevice.getIGDRootDevice().getChildDevices();

					Iterator<UPNPDevice> deviceIter = upnpdevice.iterator();

					while(deviceIter.hasNext()){
						UPNPDevice mydev = deviceIter.next();
						List<UPNPService> devServices = mydev.getServices();
						Iterator<UPNPService> serviceIter = devServices.iterator();
						while(serviceIter.hasNext()){

							UPNPService myserv = serviceIter.next();

							// One message factory per service builds every action message for that
							// service.
							UPNPMessageFactory msgFactory = UPNPMessageFactory.getNewInstance(myserv);

							Iterator<String> actionIter = myserv.getAvailableActionsName();
							while(actionIter.hasNext()){
								String action = actionIter.next();
								ServiceAction servact = myserv.getUPNPServiceAction(action);

								// The null check skips names the service lists but cannot resolve
								// to an action.
								if(servact!=null && staticActions.contains(action)){
									ActionMessage msg = msgFactory.getMessage(action);
									try {
										List<String> serviceActions = servact.getOutputActionArgumentsNames();
										if(serviceActions!=null){
											for(int ii=0;ii<serviceActions.size();ii++){
												String servActArg = serviceActions.get(ii).toString();
												// msg.service() is invoked once per output argument,
												// not once per action.
												String response = msg.service().getOutActionArgumentValue(servActArg);
												// Keys drop the first "New", so
												// "NewExternalIPAddress" becomes
												// "ExternalIPAddress". All gateways write into one
												// map, so the last gateway visited wins for a shared
												// key.
												staticTypesToVals.put(servActArg.replaceFirst("New", ""), response);
											}
										}
									} 
									catch (IOException e) { 
										// A failing action is logged, and the loop moves on to the
										// next action name.
										LOGGER.info("UPNP: ERROR: "+e.getMessage());	
									} 
									catch (UPNPResponseException e) {  
										LOGGER.info("UPNP: ERROR: "+e.getMessage());
									}
								}
							}

							Iterator<String> stateIter = myserv.getAvailableStateVariableName();
							while(stateIter.hasNext()){
								String stateName = stateIter.next();

								try {
									if(staticStates.contains(stateName)){
										// Any exception for a single variable, including a null
										// from getUPNPServiceStateVariable, is logged and the loop
										// continues.
										staticTypesToVals.put(stateName, myserv.getUPNPServiceStateVariable(stateName).getValue());
									}
								} catch (Exception e) {
									LOGGER.info("UPNP: ERROR: "+e.getMessage());
								} 
							}
						}
					}
				}

				return staticTypesToVals;
			}
		}
		catch (RuntimeException e){
			// Only unchecked exceptions reach this point; they discard the partly filled map and
			// lead to a null return.
			LOGGER.info("UPNP: ERROR: "+"RuntimeException: "+e.getMessage());
		}
		return null;
	}


	//Gets the UPNP info for all devices and the state variables defined in dynamicStates and the actions defined in dynamicActions  
	public static HashMap<String, String> getUPNPDynamicInfo(String interfaceName){
		//Gets values for all the fields and actions defined here:
		HashSet<String> dynamicStates = new HashSet<String>();
		dynamicStates.add("NumberOfActiveConnections");

		HashSet<String> dynamicActions = new HashSet<String>();
		dynamicActions.add("GetTotalBytesReceived");
		dynamicActions.add("GetTotalBytesSent");
		dynamicActions.add("GetTotalPacketsReceived");
		dynamicActions.add("GetTotalPacketsSent");
		dynamicActions.add("GetStatusInfo");

		// Created before discovery, so the final size check covers both no gateway and no values
		// found.
		HashMap<String, String> dynamicTypesToVals = new HashMap<String, String>();



		InternetGatewayDevice[] gatewayDevices = getGatewayDevices(interfaceName);

		if(gatewayDevices!=null){
			for(InternetGatewayDevice d : gatewayDevices){

				List<UPNPDevice> upnpdevice = d.getIGDRootDevice().getChildDevices();

				Iterator<UPNPDevice> deviceIter = upnpdevice.iterator();

				while(deviceIter.hasNext()){
					UPNPDevice mydev = deviceIter.next();

					List<UPNPService> devServices = mydev.getServices();
					Iterator<UPNPService> serviceIter = devServices.iterator();
					while(serviceIter.hasNext()){
						UPNPService myserv = serviceIter.next();
						UPNPMessageFactory msgFactory = UPNPMessageFactory.getNewInstance(myserv);

						Iterator<String> actionIter = myserv.getAvailableActionsName();
						while(actionIter.hasNext()){
							String action = actionIter.next();

							ServiceAction servact = myserv.getUPNPServiceAction(action);
							if(servact!=null && dynamicActions.contains(action)){
								ActionMessage msg = msgFactory.getMessage(action);
								try {
									List<String> serviceActions = servact.getOutputActionArgumentsNames();
									if(serviceActions!=null){
										for(int ii=0;ii<serviceActions.size();ii++){
											String servActArg = serviceActions.get(ii).toString();
											String response = msg.service().getOutActionArgumentValue(servActArg);
											dynamicTypesToVals.put(servActArg.replaceFirst("New", ""), response);
										}
									}

								} catch (IOException e) {
									// Errors here go to standard error rather than the logger, and
									// the action is skipped.
									e.printStackTrace();
								} catch (UPNPResponseException e) {
									e.printStackTrace();
								}
							}

						}

						Iterator<String> stateIter = myserv.getAvailableStateVariableName();
						while(stateIter.hasNext()){
							String stateName = stateIter.next();
							try {
								if(dynamicStates.contains(stateName)){
									// Only UPNPResponseException and IOException are caught here;
									// any other exception leaves the method.
									dynamicTypesToVals.put(stateName, myserv.getUPNPServiceStateVariable(stateName).getValue());
								}
							} catch (UPNPResponseException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

				}



			}
		}
		//NB: if we can't find any dynamic info, return null 
		return dynamicTypesToVals.size()>0?dynamicTypesToVals:null;
	}
}
