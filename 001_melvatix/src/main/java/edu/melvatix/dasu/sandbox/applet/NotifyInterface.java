/*
 * Remote callback the coordinator holds for a queued task: it reports its kind, parameter and
 * engine, and doneIt is called when a result is ready.
 */
package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.dasu.measurement.types.SourceType;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface NotifyInterface extends Remote {
	public String getNotifyClassName() throws RemoteException;
	public void doneIt() throws RemoteException;
	public Object getParameter() throws RemoteException;
	public SourceType getEngineId() throws RemoteException;	
}
