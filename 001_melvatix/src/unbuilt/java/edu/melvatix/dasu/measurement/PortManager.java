/*
 * Opens ports by registering one listener per port number with the plugin interface; once
 * initialization completes, the listener asks the UPnP plugin to add a mapping for that port and
 * starts a PathloadSender thread. The map from port to listener keeps a port from being registered
 * twice and lets closePort detach it.
 */
package edu.melvatix.dasu.measurement;

import com.aelitis.azureus.plugins.upnp.UPnPPlugin;

import edu.melvatix.pathload.PathloadSender;

import java.util.HashMap;

import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.PluginListener;

public class PortManager {

	HashMap<Integer, PluginListener> upnps;
	public PluginInterface pi_upnp;
	PluginInterface pi_az;
	public PortManager(PluginInterface pi_az){
		this.pi_az=pi_az;
		//Getting UPNP interface
		pi_upnp = pi_az.getPluginManager().getPluginInterfaceByClass(UPnPPlugin.class);
		upnps=new HashMap<Integer,PluginListener>();
	}
	
	/**
	 * Returns true whether or not a listener was added; a repeat call for an open port does
	 * nothing.
	 */
	public boolean openPort(int portNumber){
		final int myPort=portNumber;
		if(!upnps.containsKey(portNumber))
		{
			PluginListener listener= new PluginListener() {
				@Override
				public void initializationComplete() {
					((UPnPPlugin)pi_upnp.getPlugin()).addMapping(pi_az.getPluginName() , true, myPort, true);
					((UPnPPlugin)pi_upnp.getPlugin()).getMappings();
					pi_az.getUtilities().createThread("Pathload Sender",
							new PathloadSender());
				}

				@Override
				public void closedownComplete() {
				}

				@Override
				public void closedownInitiated() {
				}
			};

			pi_az.addListener(listener);
			upnps.put(portNumber, listener);
			return true;
		}
		return true;
	}

	public void closePort(int portNumber){
		// The listener and its map entry are removed, so a later openPort for this port
		// registers again.
		pi_az.removeListener(upnps.remove(portNumber));
	}

}
