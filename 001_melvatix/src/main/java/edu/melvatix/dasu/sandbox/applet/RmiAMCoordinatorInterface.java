/*
 * Remote coordinator API: async tasks are queued with a notifier that is later called back,
 * results are fetched per engine, and other calls are forwarded by method name.
 */
package edu.melvatix.dasu.sandbox.applet;

import edu.melvatix.dasu.drools.FactTemplate;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RmiAMCoordinatorInterface extends Remote {
	public boolean nextAsyncTask(NotifyInterface notify) throws RemoteException;
	public Object syncMethodCall(String methodName, Object[] args) throws RemoteException;
	public FactTemplate getResult(NotifyInterface notify) throws RemoteException;
}
