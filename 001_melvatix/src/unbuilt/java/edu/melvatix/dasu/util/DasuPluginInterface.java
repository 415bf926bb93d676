/*
 * Wraps the host client's plugin interface so code typed against this package's PluginInterface
 * can reach the host's managers and settings. Nearly every method forwards unchanged to the
 * wrapped object. For that reason, setPluginInterface must run before any forwarding method, or
 * the call fails on a null reference. A few methods answer locally instead: the class loader can
 * be replaced, the plugin directory maps to the host's per-user directory, and several queries
 * return fixed null or false values.
 */
package edu.melvatix.dasu.util;

import java.util.Properties;

import org.gudy.azureus2.plugins.Plugin;
import org.gudy.azureus2.plugins.PluginConfig;
import org.gudy.azureus2.plugins.PluginEvent;
import org.gudy.azureus2.plugins.PluginEventListener;
import org.gudy.azureus2.plugins.PluginException;
import org.gudy.azureus2.plugins.PluginListener;
import org.gudy.azureus2.plugins.PluginManager;
import org.gudy.azureus2.plugins.PluginState;
import org.gudy.azureus2.plugins.clientid.ClientIDManager;
import org.gudy.azureus2.plugins.ddb.DistributedDatabase;
import org.gudy.azureus2.plugins.dht.mainline.MainlineDHTManager;
import org.gudy.azureus2.plugins.download.DownloadManager;
import org.gudy.azureus2.plugins.ipc.IPCInterface;
import org.gudy.azureus2.plugins.ipfilter.IPFilter;
import org.gudy.azureus2.plugins.logging.Logger;
import org.gudy.azureus2.plugins.messaging.MessageManager;
import org.gudy.azureus2.plugins.network.ConnectionManager;
import org.gudy.azureus2.plugins.platform.PlatformManager;
import org.gudy.azureus2.plugins.sharing.ShareException;
import org.gudy.azureus2.plugins.sharing.ShareManager;
import org.gudy.azureus2.plugins.torrent.TorrentManager;
import org.gudy.azureus2.plugins.tracker.Tracker;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.ui.config.ConfigSection;
import org.gudy.azureus2.plugins.ui.config.Parameter;
import org.gudy.azureus2.plugins.ui.config.PluginConfigUIFactory;
import org.gudy.azureus2.plugins.update.UpdateManager;
import org.gudy.azureus2.plugins.utils.ShortCuts;
import org.gudy.azureus2.plugins.utils.Utilities;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEventListener;

/**
 * PluginInterface here is resolved within this package; the host's own interface is held in self.
 */
public class DasuPluginInterface implements PluginInterface {

	/**
	 * Wrapped host interface; null until setPluginInterface runs.
	 */
	private org.gudy.azureus2.plugins.PluginInterface self;
	/**
	 * When non-null, getPluginClassLoader returns this instead of the host's loader, for example a
	 * DasuClassLoader so callers resolve classes through its jar.
	 */
	public ClassLoader dasuClassLoader=null;
	
	public DasuPluginInterface(){
	}
	
	/**
	 * Can be called again to rewrap, because each forwarding call reads self when it runs.
	 */
	public void setPluginInterface(org.gudy.azureus2.plugins.PluginInterface pi){
		self=pi;
	}
	
	@Override
	public void addConfigSection(ConfigSection section) {
		self.addConfigSection(section);
	}

	@Override
	public void addConfigUIParameters(Parameter[] parameters, String displayName) {
		self.addConfigUIParameters(parameters, displayName);
	}

	@Override
	public void addEventListener(PluginEventListener l) {
		self.addEventListener(l);
	}

	@Override
	public void addListener(PluginListener l) {
		self.addListener(l);
	}

	/**
	 * Views passed here are discarded, not forwarded to the host.
	 */
	@Override
	public void addView(UISWTViewEventListener view) {
	}

	@Override
	public void firePluginEvent(PluginEvent event) {
		self.firePluginEvent(event);
	}

	@Override
	public String getAzureusName() {
		return self.getAzureusName();
	}

	@Override
	public String getAzureusVersion() {
		return self.getAzureusVersion();
	}

	@Override
	public ClientIDManager getClientIDManager() {
		return self.getClientIDManager();
	}

	@Override
	public ConnectionManager getConnectionManager() {
		return self.getConnectionManager();
	}

	/**
	 * Answers null without asking the host, so callers see no sections even after addConfigSection
	 * has forwarded some.
	 */
	@Override
	public ConfigSection[] getConfigSections() {
		return null;
	}

	@Override
	public DistributedDatabase getDistributedDatabase() {
		return self.getDistributedDatabase();
	}

	@Override
	public DownloadManager getDownloadManager() {
		return self.getDownloadManager();
	}

	@Override
	public IPCInterface getIPC() {
		return self.getIPC();
	}

	@Override
	public IPFilter getIPFilter() {
		return self.getIPFilter();
	}

	/**
	 * Forwards the same class and id; any PluginException from the host propagates unchanged.
	 */
	@Override
	public org.gudy.azureus2.plugins.PluginInterface getLocalPluginInterface(Class plugin,
			String id) throws PluginException {
		return self.getLocalPluginInterface(plugin,id);
	}

	@Override
	public Logger getLogger() {
		return self.getLogger();
	}

	@Override
	public MessageManager getMessageManager() {
		return self.getMessageManager();
	}

	@Override
	public PlatformManager getPlatformManager() {
		return self.getPlatformManager();
	}

	@Override
	public Plugin getPlugin() {
		return self.getPlugin();
	}

	/**
	 * The field is checked on each call, so the loader can be set or cleared at any time; the
	 * host's loader is used only while it is null.
	 */
	@Override
	public ClassLoader getPluginClassLoader() {
		
		if(dasuClassLoader!=null) {
			return dasuClassLoader;
		}
		
		return self.getPluginClassLoader();
	}

	@Override
	public PluginConfigUIFactory getPluginConfigUIFactory() {
		return self.getPluginConfigUIFactory();
	}

	/**
	 * Forwards to the host's per-user directory method rather than its plain directory method.
	 */
	@Override
	public String getPluginDirectoryName() {
		return self.getPerUserPluginDirectoryName();
	}

	@Override
	public String getPluginID() {
		return self.getPluginID();
	}

	@Override
	public PluginManager getPluginManager() {
		return self.getPluginManager();
	}

	@Override
	public String getPluginName() {
		return self.getPluginName();
	}

	@Override
	public Properties getPluginProperties() {
		return self.getPluginProperties();
	}

	@Override
	public String getPluginVersion() {
		return self.getPluginVersion();
	}

	@Override
	public PluginConfig getPluginconfig() {
		return self.getPluginconfig();
	}

	/**
	 * A ShareException from the host propagates unchanged.
	 */
	@Override
	public ShareManager getShareManager() throws ShareException {
		return self.getShareManager();
	}

	@Override
	public ShortCuts getShortCuts() {
		return self.getShortCuts();
	}

	@Override
	public TorrentManager getTorrentManager() {
		return self.getTorrentManager();
	}

	@Override
	public Tracker getTracker() {
		return self.getTracker();
	}

	@Override
	public UIManager getUIManager() {
		return self.getUIManager();
	}

	@Override
	public UpdateManager getUpdateManager() {
		return self.getUpdateManager();
	}

	@Override
	public Utilities getUtilities() {
		return self.getUtilities();
	}

	@Override
	public boolean isBuiltIn() {
		return self.isBuiltIn();
	}

	@Override
	public boolean isDisabled() {
		return self.isDisabled();
	}

	@Override
	public boolean isMandatory() {
		return self.isMandatory();
	}

	@Override
	public boolean isOperational() {
		return self.isOperational();
	}

	@Override
	public boolean isUnloadable() {
		return self.isUnloadable();
	}

	@Override
	public void openTorrentFile(String fileName) {
		self.openTorrentFile(fileName);
	}

	@Override
	public void openTorrentURL(String url) {
		self.openTorrentURL(url);
	}

	@Override
	public void reload() throws PluginException {
		self.reload();
	}

	@Override
	public void removeConfigSection(ConfigSection section) {
		self.removeConfigSection(section);
	}

	@Override
	public void removeEventListener(PluginEventListener l) {
		self.removeEventListener(l);
	}

	@Override
	public void removeListener(PluginListener l) {
		self.removeListener(l);
	}

	@Override
	public void setDisabled(boolean disabled) {
		self.setDisabled(disabled);
	}

	@Override
	public void uninstall() throws PluginException {
		self.uninstall();
	}

	@Override
	public void unload() throws PluginException {
		self.unload();
	}

	/**
	 * This method and the next four answer without consulting the host: false here, and null for
	 * the application name, per-user directory, mainline DHT manager and plugin state.
	 */
	@Override
	public boolean isShared() {
		return false;
	}

	@Override
	public String getApplicationName() {
		return null;
	}

	/**
	 * Returns null even though getPluginDirectoryName returns the host's per-user directory.
	 */
	@Override
	public String getPerUserPluginDirectoryName() {
		return null;
	}

	@Override
	public MainlineDHTManager getMainlineDHTManager() {
		return null;
	}

	@Override
	public PluginState getPluginState() {
		return null;
	}

	/**
	 * Returns false regardless of which thread calls it.
	 */
	@Override
	public boolean isInitialisationThread() {
		return false;
	}

}
