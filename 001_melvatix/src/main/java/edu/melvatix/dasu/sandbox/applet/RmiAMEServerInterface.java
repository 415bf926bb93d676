/*
 * Remote server API that returns a list of strings for an experiment id, records that experiment's
 * completion, answers a liveness check and accepts reportable facts.
 */
package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.dasu.drools.ReportableFact;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

public interface RmiAMEServerInterface extends Remote {
	public ArrayList<String> getAMExperiment(String id) throws RemoteException;
	public void AMECompleted(String id, boolean reset) throws RemoteException;
	public boolean isServerAlive() throws RemoteException;
	public void commitReportableFact(ReportableFact factObject) throws RemoteException;
}
