/*
 * Demo entry point that drives a ZooKeeperConnection built from a hard-coded host and port. It
 * calls registerWithZookeeper, then prints the result of pullUpdatedLease, then calls
 * reportProbedIps with three sample addresses under ProbeType PING, in that order.
 */
package edu.melvatix.dasu.dynamic.coordination;

import edu.melvatix.dasu.measurement.types.ProbeType;

import java.util.ArrayList;

public class BaseClass {
	
	public static void main(String[] args) {
		String UUID_No = "UUID_001";
		String hostPort = "localhost:2181";
		
		String TaskID = "Task01";
		ArrayList<String> ListOfIPs = new ArrayList<String>();
		ListOfIPs.add("203.0.113.1");ListOfIPs.add("203.0.113.2");ListOfIPs.add("203.0.113.3");
		ZooKeeperConnection Client = new ZooKeeperConnection(hostPort);
		Client.registerWithZookeeper(UUID_No, TaskID);
		System.out.println(Client.pullUpdatedLease(TaskID));
		
		Client.reportProbedIps(UUID_No, TaskID, ListOfIPs, ProbeType.valueOf("PING"));
	}
}
