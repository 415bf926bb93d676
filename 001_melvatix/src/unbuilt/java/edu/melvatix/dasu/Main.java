/*
 * Connects Dasu's settings, views, logging and background services to the Azureus client, and
 * removes them again on shutdown. Setup happens in stages. initialize registers config parameters
 * and listeners. Only when the host reports that initialization is complete does a timer event fix
 * the clock offset, resolve the domain, load properties, configure ReportManager and start
 * DasuManager on a daemon thread; it then schedules periodic remote configuration pulls. Shutdown
 * also runs through a timer event, guarded by the static initialized and shuttingDown flags.
 * Static helpers handle address discovery, reverse-DNS domain lookup, downloads, object
 * persistence and download identifiers, and cache their results in static fields.
 */
package edu.melvatix.dasu;

import com.aelitis.azureus.core.impl.AzureusCoreImpl;

import edu.melvatix.cs.aqualab.cattle.ReportManager;
import edu.melvatix.cs.aqualab.cattle.jsonsimple.JSONObject;
import edu.melvatix.dasu.asn.NetworkAdminASNLookupImpl;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.simulator.SimulatedDownload;
import edu.melvatix.dasu.stats.StatManager;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.time.SntpClient;
import edu.melvatix.dasu.timer.AzureusTimer;
import edu.melvatix.dasu.timer.DasuTimerManager;
import edu.melvatix.dasu.timer.ITimer;
import edu.melvatix.dasu.timer.ITimerEvent;
import edu.melvatix.dasu.timer.ITimerEventPerformer;
import edu.melvatix.dasu.timer.TimerEntry;
import edu.melvatix.dasu.ui.DasuView;
import edu.melvatix.dasu.util.DasuPluginInterface;
import edu.melvatix.dasu.util.LoggerFilter;
import edu.melvatix.dasu.util.PingManager;
import edu.melvatix.dasu.util.PluginInterface;
import edu.melvatix.dasu.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.gudy.azureus2.core3.global.GlobalManager;
import org.gudy.azureus2.core3.logging.LogEvent;
import org.gudy.azureus2.core3.logging.LogIDs;
import org.gudy.azureus2.plugins.PluginException;
import org.gudy.azureus2.plugins.PluginListener;
import org.gudy.azureus2.plugins.UnloadablePlugin;
import org.gudy.azureus2.plugins.config.ConfigParameter;
import org.gudy.azureus2.plugins.config.ConfigParameterListener;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.logging.LoggerChannel;
import org.gudy.azureus2.plugins.logging.LoggerChannelListener;
import org.gudy.azureus2.plugins.ui.UIInstance;
import org.gudy.azureus2.plugins.ui.UIManagerListener;
import org.gudy.azureus2.plugins.ui.config.BooleanParameter;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.model.BasicPluginViewModel;
import org.gudy.azureus2.plugins.update.UpdateCheckInstance;
import org.gudy.azureus2.plugins.update.UpdateManagerListener;
import org.gudy.azureus2.plugins.utils.Utilities;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderException;
import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderFactory;
import org.gudy.azureus2.pluginsimpl.local.utils.resourcedownloader.ResourceDownloaderFactoryImpl;
import org.gudy.azureus2.ui.swt.plugins.UISWTInstance;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEventListener;
import org.xbill.DNS.Record;

/**
 * Nearly all state here is static, so the helpers and timer callbacks reach it without an
 * instance; the single instance the host creates fills that state in initialize.
 */
public class
Main
    implements UnloadablePlugin {

    /**
     * initialize reads this flag to decide whether to attach a debug.log file handler in the
     * plugin directory; setLogFilter turns it on.
     */
    public static boolean DEBUG = false;
    public static boolean AME_DEBUG_SKIP_VERIFICATION = false;
    public static boolean AME_DEBUG_SKIP_DOWNLOAD = false;
    public static boolean RE_DEBUG_SKIP_VERIFICATION = false;
    public static boolean SKIP_UPDATE_UI_RULES = false;

    final static Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
    /**
     * At INFO, messages logged with fine, such as the IP and domain lines in getDomainName, are
     * dropped.
     */
    private final static Level LOGLEVEL = Level.INFO; //to disable logging we could use Level.OFF
    /**
     * The default filter the constructor installs; setLogFilter replaces it with a filter built
     * from the caller's arguments.
     */
    private static final Filter LOGFILTER = new LoggerFilter(
            new String[] { "LOGFILTER" }
    );

    /**
     * Set by the constructor and returned by getInstance, so getInstance returns null until the
     * host has created the plugin.
     */
    private static Main self = null;

    /**
     * The last address that getPublicIpAddressFirstTime or getPublicIpAddress returned;
     * getPublicIpAddress compares each new address with it to report changes.
     */
    private static String publicIp;
    /**
     * Written only by checkForLocalIpAddress, and only for a site-local address on the interface
     * named by getInterfaceName, so it can stay null.
     */
    private static String localIp;
    /**
     * Cache for getDomainName; the value "default" does not count as cached, so a failed lookup is
     * tried again on the next call.
     */
    private static String dasuDomain;

    /**
     * Whether the plugin is shutting down.
     */
    private static boolean shuttingDown = false;
    /**
     * Created lazily by getRandom and then shared.
     */
    private static Random rand;

    /**
     * Whether the update manager wants to uninstall the plugin, and
     * if so, when.  Zero means there is no current request.
     */
    private static long uninstallRequest = 0;

    /**
     * User interface.
     */
    private static UISWTInstance swtInstance = null;
    /**
     * Replaced on each SWT attach and set to null during unload; it is static so the unload timer
     * callback can reach it.
     */
    private static UISWTViewEventListener myView = null;

    /**
     * Azureus plugin interface.
     */
    public static PluginInterface pi_az = null;

    /**
     * Azureus utilities.
     */
    private Utilities ut;
    /**
     * View model whose log area receives every message on pluginLog through logListener; it is
     * destroyed during unload.
     */
    private static BasicPluginViewModel   model;
    private static LoggerChannel          pluginLog;

    /**
     * Collects a file URL for each file that writeAndLoadFile writes.
     */
    private ArrayList<URL>             urls = new ArrayList<URL>();

    /**
     * Listeners
     */
    private static UIManagerListener           uiListener;
    /**
     * Holds the three toggles and the labels on the plugin's config page; destroyed during unload.
     */
    private static BasicPluginConfigModel      config_model;
    private static LoggerChannelListener       logListener;
    /**
     * Routes the host's closedown to unload; removed during teardown.
     */
    private static PluginListener              pluginListener;
    /**
     * Reacts only to initializationComplete so that the heavy startup waits for the host; removed
     * during unload in case startup never finished.
     */
    private static PluginListener              initializationCompleteListener;

    /**
     * These parameters keep the stored config, the DasuData entries and the reported configEvent
     * facts in step through their listeners.
     */
    private BooleanParameter enableStatsParam;
    private BooleanParameter enablePopupsParam;
    private BooleanParameter enableRunExperimentsParam;

    /**
     * Set true once startup succeeds, and also when properties fail to load, because the unload
     * timer skips all teardown while this is false.
     */
    public static boolean initialized =  false;

    /**
     * Records when the update manager starts an uninstall check; the unload timer reads that time.
     */
    private static UpdateManagerListener updateListener;
    /**
     * Shared factory that downloadFromURL uses to create downloaders and wrap them with timeouts.
     */
    private static ResourceDownloaderFactory rd_factory =
        ResourceDownloaderFactoryImpl.getSingleton();

    /**
     * Reads pi_az, so it only works after initialize has set it; it is true only on Windows, OSX
     * and Linux.
     */
    public static boolean isSupportedPlatform() {
        Utilities ut = pi_az.getUtilities();

        if (ut.isWindows() || ut.isOSX() || ut.isLinux()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets log filter for the Dasu logger.
     *
     * @param filterArgs Arguments to setup the filter.
     */
    public static void setLogFilter(String[] filterArgs) {
        // Replaces the constructor's default filter and sets DEBUG; because initialize checks
        // DEBUG before adding the debug.log handler, calling this before initialize also sends log
        // output to that file.
        LoggerFilter lf = new LoggerFilter(filterArgs);
        LOGGER.setFilter(lf);
        DEBUG = true;
    }

    /**
     * Class constructor.
     */
    public Main() {
        // Publishes the instance for getInstance and applies the default level and filter before
        // initialize runs.
        self = this;
        LOGGER.setLevel(LOGLEVEL);
        LOGGER.setFilter(LOGFILTER);
    }

    /**
     * Get an handle to the Main class instance.
     * @return Main
     */
    public static Main getInstance() {
        return self;
    }

    /**
     * Perform initialization (for Azureus).
     */
    @Override
    public void initialize(final org.gudy.azureus2.plugins.PluginInterface arg0)
            throws PluginException {

        // Wraps the host's interface so the rest of Dasu works through its own PluginInterface
        // type, which carries this plugin's class loader.
        pi_az = new DasuPluginInterface();

        ((DasuPluginInterface) pi_az).setPluginInterface(arg0);
        ((DasuPluginInterface) pi_az).dasuClassLoader =
                    this.getClass().getClassLoader();
        // Every logPlugin message goes to this "Dasu" channel, and logListener copies it into the
        // log view.
        pluginLog = pi_az.getLogger().getChannel("Dasu");

        // setup listener for closing phase
        pluginListener = new PluginListener() {
            // Host closedown only schedules the unload timer through unload; the teardown itself
            // runs later, when that timer fires.
            public void closedownInitiated() {
                try {
                    unload();
                } catch (PluginException e) {
                    e.printStackTrace();
                }
            }

            public void closedownComplete() {
            }

            public void initializationComplete() {
            }
        };
        // Registered before any other setup so that a closedown during initialization still
        // reaches unload.
        pi_az.addListener(pluginListener);

        this.ut = this.pi_az.getUtilities();

        // Cleared so that a plugin initialized again can start threads, since createThread does
        // not start threads while this flag is true.
        shuttingDown = false;
        PingManager.activate();

        try {
            // The debug file goes into the plugin's user directory; a failure to open it is
            // printed and does not stop initialization.
            if (DEBUG) {
                FileHandler fh = new FileHandler(
                        getDir() + File.separator + "debug.log"
                );
                fh.setFormatter(new SimpleFormatter());
                LOGGER.addHandler(fh);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // The message bundle must be integrated before the config model is built, because the
        // parameter labels below are resolved through it.
        ut.getLocaleUtilities().integrateLocalisedMessageBundle(
                "edu.melvatix.dasu.messages"
        );
        // The stored configuration seeds each toggle's starting value and its DasuData entry, so
        // the UI and the runtime data begin in agreement.
        config_model = pi_az.getUIManager().createBasicPluginConfigModel(
                "plugins",
                "Dasu.name"
        );

        // Boolean Button for the default config panel in Vuze
        this.enableStatsParam = config_model.addBooleanParameter2(
                "dasu.config.enable.report",
                "dasu.config.enable.report",
                DasuConfiguration.getInstance().isSendToDatabase()
        );

        // Initialize dasu data.
        DasuData.getInstance().update(
                "dasu.config.enable.report",
                DasuConfiguration.getInstance().isSendToDatabase()
        );

        // Callback called when the configuration has been changed
        this.enableStatsParam.addConfigParameterListener(
            new ConfigParameterListener() {
                // Runs on each toggle of reporting: it updates DasuData, records a configEvent
                // fact, stores the flag and saves the properties JSON.
                public void configParameterChanged(ConfigParameter param) {
                    DasuData.getInstance().update(
                            "dasu.config.enable.report",
                            enableStatsParam.getValue()
                    );

                    // When reporting is turned on, the flag is stored before the fact is recorded
                    // and usage is registered. When it is turned off, the fact is recorded while
                    // the stored flag is still true, and only then is the flag cleared.
                    if (Main.this.enableStatsParam.getValue()) {
                        DasuConfiguration.getInstance().setSendToDatabase(
                            Main.this.enableStatsParam.getValue()
                        );
                        ReportableFact rf =
                                new ReportableFact("configEvent");
                        rf.addContentsObject(
                            "event", "enable.report="
                            + Main.this.enableStatsParam.getValue()
                        );
                        Statistics.getInstance().
                                addReportableFact(rf);

                        StatManager.registerUsage();
                    } else {
                        ReportableFact rf =
                                new ReportableFact("configEvent");
                        rf.addContentsObject(
                            "event", "enable.report="
                            + Main.this.enableStatsParam.getValue()
                        );
                        Statistics.getInstance().
                                addReportableFact(rf);
                        DasuConfiguration.getInstance().setSendToDatabase(
                                Main.this.enableStatsParam.getValue()
                        );
                    }

                    // Saves the changed flag so it survives a restart; the other two listeners do
                    // the same.
                    DasuConfiguration.getInstance().updatePropertiesJson();
            }
        });

        // The popups toggle follows the same pattern and also starts or stops DasuManager's
        // message manager.
        this.enablePopupsParam = config_model.addBooleanParameter2(
                "dasu.config.enable.popups",
                "dasu.config.enable.popups",
                DasuConfiguration.getInstance().isEnablePopups()
        );

        // Initialize dasu data.
        DasuData.getInstance().update(
                "dasu.config.enable.popups",
                DasuConfiguration.getInstance().isEnablePopups()
        );

        // Callback called when the configuration has been changed
        this.enablePopupsParam.addConfigParameterListener(
            new ConfigParameterListener() {
                // Stores and saves the flag first, then mirrors it into DasuData and records a
                // configEvent fact.
                public void configParameterChanged(ConfigParameter param) {
                    DasuConfiguration.getInstance().setEnablePopups(
                        Main.this.enablePopupsParam.getValue()
                    );
                    DasuConfiguration.getInstance().updatePropertiesJson();
                    DasuData.getInstance().update(
                            "dasu.config.enable.popups",
                            Main.this.enablePopupsParam.getValue()
                    );
                    ReportableFact rf =
                            new ReportableFact("configEvent");
                    rf.addContentsObject(
                        "event", "enable.popups="
                        + Main.this.enablePopupsParam.getValue()
                    );
                    Statistics.getInstance().addReportableFact(rf);

                    // The new value acts at once: true starts the message manager and false stops
                    // it.
                    if (Main.this.enablePopupsParam.getValue()) {
                        DasuManager.getInstance().startMessageManager();
                    } else {
                        DasuManager.getInstance().stopMessageManager();
                    }
            }
        });

        // The experiments toggle follows the same pattern as the popups toggle.
        this.enableRunExperimentsParam = config_model.addBooleanParameter2(
                "dasu.config.enable.experiments",
                "dasu.config.enable.experiments",
                DasuConfiguration.getInstance().isRunExperiments()
        );

        // Initialize dasu data.
        DasuData.getInstance().update(
                "dasu.config.enable.experiments",
                DasuConfiguration.getInstance().isRunExperiments()
        );

        // Callback called when the configuration has been changed
        this.enableRunExperimentsParam.addConfigParameterListener(
            new ConfigParameterListener() {
                // Stores and saves the flag, mirrors it into DasuData and records the change as a
                // configEvent fact.
                public void configParameterChanged(ConfigParameter param) {
                    DasuConfiguration.getInstance().setRunExperiments(
                            Main.this.enableRunExperimentsParam.getValue()
                    );
                    DasuConfiguration.getInstance().updatePropertiesJson();

                    DasuData.getInstance().update(
                            "dasu.config.enable.experiments",
                            Main.this.enableRunExperimentsParam.getValue()
                    );
                    ReportableFact rf =
                            new ReportableFact("configEvent");
                    rf.addContentsObject(
                        "event", "enable.runExperiments="
                        + Main.this.enableRunExperimentsParam.getValue()
                    );
                    Statistics.getInstance().addReportableFact(rf);

                    // Only turning experiments off has an immediate effect, which is to stop AME;
                    // turning them on only changes the stored flag.
                    if (!Main.this.enableRunExperimentsParam.getValue()) {
                        DasuManager.getInstance().stopAME();
                    }
            }
        });
        config_model.addLabelParameter2("dasu.config.privacynote");
        // compareVersions returns 0 or less when the running client is at least 2.5.0.2. Such
        // clients get a clickable team link; older ones get a plain label.
        if ( pi_az.getUtilities().compareVersions(
                "2.5.0.2", pi_az.getAzureusVersion()) <= 0) {
            config_model.addHyperlinkParameter2(
                "aqualab.teamSig",
                "http://research-group.example"
            );
        } else {
            config_model.addLabelParameter2("aqualab.teamSig");
        }

        // register UI
        model = pi_az.getUIManager().createBasicPluginViewModel("Dasu Logs");
        // The log view only shows text, so its activity and progress widgets are hidden.
        model.getActivity().setVisible(false);
        model.getProgress().setVisible(false);

        // Only SWT user interfaces get the Dasu view; other UI kinds are ignored when they attach
        // and when they detach.
        uiListener = new UIManagerListener() {
            // Each attach creates a new DasuView and registers it under the "Main" parent with the
            // id "Dasu".
            public void UIAttached(UIInstance instance) {
                if (instance instanceof UISWTInstance) {
                    Main.swtInstance = (UISWTInstance) instance;
                    Main.myView = new DasuView();
                    Main.swtInstance.addView(
                                "Main",
                                "Dasu",
                                myView
                    );
                    LOGGER.info("UI: UIAttached");
                }
            }

            // Removes the same views that UIAttached added and clears swtInstance, so unload will
            // not try to remove them a second time.
            public void UIDetached(UIInstance instance) {
                if (instance instanceof UISWTInstance) {
                    Main.swtInstance.removeViews(
                            "Main",
                            "Dasu"
                    );
                    Main.swtInstance = null;
                    LOGGER.info("UI: UIDetached");
                }
            }
        };
        pi_az.getUIManager().addUIListener(uiListener);

        // check for dasu removal
        updateListener = new UpdateManagerListener() {
            // Type 3 marks an uninstall check; storing its time lets the unload timer report a
            // removal if unload follows within ten seconds.
            public void checkInstanceCreated(
                        UpdateCheckInstance instance) {
                // type 3: uninstall check
                if (instance.getType() == 3) {
                    uninstallRequest = Util.currentTimeMillis();
                }
            }
        };
        pi_az.getUpdateManager().addListener(updateListener);

        logListener = new LoggerChannelListener() {

            // Copies each message logged on pluginLog into the view's log area, one message per
            // line.
            public void messageLogged(int type, String message) {
                    model.getLogArea().appendText(message + "\n");
            }

            // Adds the error's toString after the message, for example "load failed:
            // java.io.IOException: x".
            public void messageLogged(String str, Throwable error) {
                model.getLogArea().appendText(
                                            str + ": " + error.toString()
                                            + "\n");
            }
        };
        pluginLog.addListener(logListener);
        // END of register UI

        initializationCompleteListener = new PluginListener() {

            public void closedownComplete() {
            }

            public void closedownInitiated() {
            }

            // Startup is deferred to a timer event so it runs off the host's initialization path.
            public void initializationComplete() {
                startInitializeConfigTimer();
            }
        };
        pi_az.addListener(initializationCompleteListener);
    }

    /**
     * Schedules the one-shot startup: the entry is built from the current time plus 1000 ms and
     * false, unlike the update timer, which passes a period and true.
     */
    public static void startInitializeConfigTimer() {
        DasuTimerManager.getInstance().createEvent(
                "DasuInitializeConfigTimer",
                new TimerEntry(
                    Util.currentTimeMillis() + 1000, // just do it!
                    false
                ),
                new ITimerEventPerformer() {
                    // Order matters here: the clock offset comes first, then the domain, then the
                    // properties, which depend on the domain; ReportManager is set up next and
                    // DasuManager is started last.
                    public void perform(ITimerEvent event) {
                        LOGGER.info("TIMER: DasuInitializeConfigTimer fired");

                        // Refreshes the offset before the three clocks below are read, so the
                        // logged Dasu and GMT times reflect the new drift measurement.
                        getDasuTime();    //always get and record drift...

                        // The true or false argument picks the daylight-saving form of the zone's
                        // long name whenever the zone has DST savings.
                        String tz = TimeZone.getDefault().getDisplayName(
                                TimeZone.getDefault().getDSTSavings() != 0,
                                TimeZone.LONG
                        );
                        long initUserUtc = Util.currentTimeMillis();
                        long initNtpLocal = Util.currentDasuTime();
                        long initNtpUtc = Util.currentGMTTime();

                        LOGGER.info(
                            "CONFIG: currentMillis(): "
                            + new Date(initUserUtc)
                            + " " + initUserUtc
                        );
                        LOGGER.info(
                            "CONFIG: currentDasu(): "
                            + new Date(initNtpLocal)
                            + " " + initNtpLocal
                        );
                        LOGGER.info(
                            "CONFIG: currentGMT(): "
                            + new Date(initNtpUtc)
                            + " " + initNtpUtc
                        );
                        LOGGER.info("CONFIG: TimeZone(): " + tz);

                        LOGGER.info(
                                "Initializing dasu version "
                                        + Main.pi_az.getPluginVersion()
                        );

                        // May perform a reverse DNS lookup on the public address, so this event
                        // can block on the network.
                        String domain = getDomainName();

                        // If the properties cannot load, the plugin unloads itself. initialized is
                        // set first, because the unload callback does nothing while it is false.
                        if (!DasuConfiguration.getInstance().
                                initializeProperties(domain)) {
                            LOGGER.severe(
                                "CONFIG: could not load Dasu's properties"
                                + " file, unloading..."
                            );
                            initialized = true;
                            startUnloadConfigTimer();
                            return;
                        }

                        Main.logPlugin(
                                "Initializing Dasu version "
                                    + pi_az.getPluginVersion()
                        );

                        // Reports are spooled under the plugin directory, in a "reports"
                        // subdirectory, until ReportManager sends them.
                        ReportManager.init("reports.research-group.example",
                                           DasuConfiguration.DASU_REPORT_SERVER_PORT,
                                           true, "dasuv5",
                                           getDir() + File.separator + "reports",
                                           false);
                        ReportManager.setThreadNamePrefix("Dasu");
                        // UUID.fromString throws if the stored UUID string is malformed, and that
                        // exception would end this event before DasuManager starts.
                        ReportManager.setClientUUID(UUID.fromString(DasuConfiguration.getInstance().getUUID()));
                        // The disk limit and loop delay come from the loaded properties; the
                        // update timer sets the loop delay again after each remote change.
                        ReportManager.setDiskUsageLimit(DasuConfiguration.getInstance().getMaxAllowableReportBytes());
                        ReportManager.setThreadLoopDelay(DasuConfiguration.getInstance().getWranglerSetLoopDelay());
                        // Registers Callables rather than fixed values, so each time ReportManager
                        // calls them it gets the current plugin version, inference version and
                        // resource.
                        ReportManager.getAutokeys().put("_clientversion", new Callable<Object>(){
                            public Object call() throws Exception {
                                return Main.getPluginInterface().getPluginVersion();
                            }
                        });
                        ReportManager.getAutokeys().put("_rulesuiversion", new Callable<Object>(){
                            public Object call() throws Exception {
                                return DasuConfiguration.getInstance().getInferenceVersion();
                            }});
                        ReportManager.getAutokeys().put("_resource", new Callable<Object>(){
                            public Object call() throws Exception {
                                return DasuConfiguration.getInstance().getDasuConfigDynamicResource();
                            }});

                        // Runs DasuManager on a daemon thread, which is not started if shutdown
                        // has already begun.
                        createThread("DasuManager", DasuManager.getInstance());

                        // initialized is set only after DasuManager is launched, so an unload
                        // before this point skips teardown.
                        initialized = true;
                        startUpdateConfigTimer();
                    }
        } );
    }

    /**
     * Repeats every getUpdateCheckFreqSec seconds; for example, a value of 3600 gives an entry of
     * 3,600,000 ms marked repeating.
     */
    public static void startUpdateConfigTimer() {
        DasuTimerManager.getInstance().createEvent(
                "DasuUpdateConfigTimer",
                new TimerEntry(
                        DasuConfiguration.getInstance().getUpdateCheckFreqSec() * 1000,
                        true
                ),
                new ITimerEventPerformer() {
                    public void perform(ITimerEvent event) {
                        LOGGER.info("CONFIG: Pulling configuration update");
                        // The query string from getResourceScriptRequest is appended to the fixed
                        // update script path.
                        JSONObject json = DasuManager.getInstance().getConfigService().
                                GETData("/data/dasu/dynamic/UpdateConfig.php" +
                                        DasuConfiguration.getInstance().getResourceScriptRequest()
                        );
                        // A missing response, or one with a single key or none, is ignored, so
                        // only replies with at least two keys change the configuration.
                        if(json == null  || json.size() <= 1) {
                            // do nothing
                        } else {
                            LOGGER.info("CONFIG: Remote configuration update");
                            LOGGER.info("CONFIG: " + json);
                            // Applies the remote keys and then pushes the new loop delay to
                            // ReportManager, which would otherwise keep the value it got at
                            // startup.
                            DasuConfiguration.getInstance().updatePropertiesJson(json);
                            ReportManager.setThreadLoopDelay(DasuConfiguration.getInstance().getWranglerSetLoopDelay());
                        }
                    }
        } );
    }

    /**
     * The output name keeps everything from the last '/' onward; for example, a downloader named
     * "x/y/lib.jar" produces the plugin directory, a separator and then "/lib.jar".
     */
    protected void writeAndLoadFile(ResourceDownloader downloader, InputStream data) {
        File outputFile = new File(
                getDir() + File.separatorChar
                        + downloader.getName().substring(downloader.getName().lastIndexOf('/'))
        );
        // An existing file of that name is deleted first, so the download replaces it instead of
        // being mixed with old content.
        if (outputFile.exists()) {
            outputFile.delete();
        }
        try {
            OutputStream out = new FileOutputStream(outputFile);
            try {
                int c;
                // Copies one byte per read until the stream ends; the finally block closes the
                // file even when a read fails.
                while ((c = data.read()) != -1) {
                    out.write(c);
                }
                out.flush();
            } finally {
                out.close();
            }
            // The URL is recorded only after the copy and close have succeeded; an IOException
            // skips it.
            urls.add( outputFile.toURL() );
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls unload as a fallback if the host never asked for it; the shuttingDown check in the
     * unload timer stops a second teardown.
     */
    @Override
    protected void finalize() throws Throwable {
        // just in case we don't get an unload...
        unload();
    }

    /**
     * Schedules the teardown one second ahead. It does nothing until startup has set initialized,
     * and it returns early once shutdown has begun.
     */
    public static void startUnloadConfigTimer() {
        DasuTimerManager.getInstance().createEvent(
                "DasuInitializeUnloadTimer",
                new TimerEntry(
                    Util.currentTimeMillis() + 1000, // just do it!
                    false
                ),
                new ITimerEventPerformer() {
                    public void perform(ITimerEvent event) {
                        LOGGER.info("TIMER: DasuInitializeUnloadTimer fired");
                        // Before startup has finished there are no threads, listeners or views of
                        // Dasu's own to remove.
                        if (!initialized) {
                            // not initialized: nothing to clean up
                        } else {
                            // Stats: check for uninstall
                            if (Util.currentTimeMillis() - uninstallRequest < 10000) {
                                // The uninstall fact is recorded only when an uninstall check
                                // started less than 10,000 ms ago; with no request,
                                // uninstallRequest is 0 and the difference far exceeds the window.
                                ReportableFact rf = new ReportableFact("configEvent");
                                rf.addContentsObject("event", "remove.dasu=true");
                                Statistics.getInstance().addReportableFact(rf);
                            }

                            // Whichever unload request arrives first sets shuttingDown; later
                            // requests return here and do not tear down twice.
                            if (isShuttingDown())
                                return;

                            // Set before the components stop, so createThread will not start any
                            // new thread while they are being torn down.
                            startShutdown();
                            try {
                                try {
                                    // Stops Dasu's own components and saves the configuration
                                    // before the host hooks are removed.
                                    dasuUnload();

                                    // Each listener registered in initialize is removed, including
                                    // the completion listener, in case startup never finished.
                                    pluginLog.removeListener(logListener);
                                    pi_az.getUIManager().removeUIListener(
                                                uiListener);
                                    pi_az.getUpdateManager().removeListener(
                                                updateListener);
                                    pi_az.removeListener( pluginListener );
                                    pi_az.removeListener(initializationCompleteListener);  // not going to finish
                                    if (swtInstance != null) {
                                        swtInstance.removeViews(
                                                    "Main", "Dasu");
                                    }
                                    config_model.destroy();
                                    model.destroy();
                                    myView = null;
                                    // The timer manager stops only after its other work, even
                                    // though this code itself runs inside one of its events.
                                    DasuTimerManager.getInstance().stopManager();
                                    // ReportManager is shut down last, after the components that
                                    // add facts to it have stopped.
                                    ReportManager.shutdown();
                                    LOGGER.info("STOP: dasu unloaded...");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
        } );
    }

    /**
     * Only schedules the unload timer and returns; the actual teardown happens about one second
     * later on the timer.
     */
    public void unload() throws PluginException {

        LOGGER.info("STOP: Stopping Dasu at request from Vuze...");
        startUnloadConfigTimer();
    }

    /**
     * Only acts on a running manager: it stops it and then starts the same instance on a new
     * daemon thread; a manager that is not running stays as it is.
     */
    public void restartDasuManager() {
        if (DasuManager.getInstance() != null && DasuManager.getInstance().isRunning()) {
            DasuManager.getInstance().stop();
            createThread("DasuManager", DasuManager.getInstance());
        }
    }

    /**
     * Gets the offset from NTP time and stores it as Dasu's time offset.
     */
    static void getDasuTime() {
        // If the NTP query fails, the offset stays at -1 and is still stored.
        long offset = -1;
        // Get NTP offset
        try {
            // The offset from an NTP pool server is negated before it is stored; for example, a
            // returned 250 is stored as -250.
            offset = -1L * SntpClient.getOffset("pool.ntp.org");
        } catch (SocketException | UnknownHostException e) {
            // keep the default offset
        } catch (IOException e) {
            // keep the default offset
        }

        Util.setDasuTimeOffset(offset);
    }

    /**
     * Any platform that is neither Windows nor OSX is reported as "linux".
     */
    public static String getPlatform() {
        String platform = null;
        if (getPluginInterface().getUtilities().isWindows()) {
            platform = "windows";
        } else if (getPluginInterface().getUtilities().isOSX()) {
            platform = "OSX";
        } else {
            platform = "linux";
        }
        return platform;
    }

    public static PluginInterface getPluginInterface() {
        return pi_az;
    }

    /**
     * Asking for a plugin user file with an empty name yields the plugin's user directory; before
     * initialize has run, the working directory is used instead.
     */
    public static String getDir() {
        if (pi_az != null) {
            return pi_az.getPluginconfig().getPluginUserFile("").
                    getAbsolutePath();
        } else {
            return new File(".").getAbsolutePath();
        }
    }

    /**
     * Reaches the global manager through the core singleton, not through the plugin interface.
     */
    public static GlobalManager getGlobalManager() {
        return AzureusCoreImpl.getSingleton().getGlobalManager();
    }

    /**
     * Adds a timestamp to the message and logs it on the Dasu channel, which also shows it in the
     * log view.
     */
    public static void logPlugin(String text) {
        pluginLog.log("[" + new Date() + "]: " + text);
    }

    /**
     * These three methods write to the host's own log at information, warning or error level, with
     * the prefix "[Dasu] ".
     */
    public static void logVuzeInfo(String text) {
        org.gudy.azureus2.core3.logging.Logger.log(new LogEvent(LogIDs.PLUGIN,
                LogEvent.LT_INFORMATION, "[Dasu] " + text));
    }

    public static void logVuzeWarning(String text) {
        org.gudy.azureus2.core3.logging.Logger.log(new LogEvent(LogIDs.PLUGIN,
                LogEvent.LT_WARNING, "[Dasu] " + text));
    }

    public static void logVuzeError(String text) {
        org.gudy.azureus2.core3.logging.Logger.log(new LogEvent(LogIDs.PLUGIN,
                LogEvent.LT_ERROR, "[Dasu] " + text));
    }



    /**
     *  Gets a valid public IP address and records it.
     *  @return String
     */
    public static String
    getPublicIpAddressFirstTime() {
        // Unlike getPublicIpAddress, it records the address without reporting an ipChange fact,
        // and it logs any exception before returning null.
        String s;
        // Refreshes localIp as a side effect before the public address is looked up.
        checkForLocalIpAddress();
        try {
             if (getPluginInterface().getUtilities().getPublicAddress() != null) {
                 NetworkAdminASNLookupImpl.getInstance().setAddress(
                         getPluginInterface().getUtilities().getPublicAddress()
                 );
                 s = getPluginInterface().getUtilities().getPublicAddress().
                         toString().substring(1);
                 publicIp = s;
                 return s;
             } else {
                // Falls back to the first address of the local host that is not site-local; an
                // address beginning "192.168" is rejected with null.
                s = getLocalPublicAddress();
                if (s.startsWith("192.168")) {
                    return null;
                } else {
                    publicIp = s;
                    return s;
                }
            }
        } catch (Exception e) {
              LOGGER.warning( e.getMessage() );
        }
        return null;
    }

    /**
     * Gets a valid public IP address.
     *
     * @return String
     */
    public static String
    getPublicIpAddress() {
        // Each successful call updates publicIp. Any exception, including one from the
        // local-address lookup used for the report, makes the method return null.
        String s;
        try {
            checkForLocalIpAddress();

            if (getPluginInterface().getUtilities().getPublicAddress() != null) {
                NetworkAdminASNLookupImpl.getInstance().
                    setAddress(
                        getPluginInterface().
                        getUtilities().getPublicAddress()
                );
                s = getPluginInterface().getUtilities().
                        getPublicAddress().toString().substring(1);
                // Loads the properties JSON when no UUID has been set yet.
                if (DasuConfiguration.getInstance().getUUID() == null) {
                    DasuConfiguration.getInstance().loadPropertiesJson();
                }
                // A change from a known address records an ipChange fact holding the old and new
                // addresses and the address of the local interface.
                if (Main.publicIp != null && !s.equals(Main.publicIp)) {
                    ReportableFact rf = new ReportableFact("ipChange");
                    rf.addContentsObject("oldIp", Main.publicIp);
                    rf.addContentsObject("newIp", s);
                    rf.addContentsObject("localIp",
                            Main.getLocalIPAddress().getHostAddress()
                    );
                    Statistics.getInstance().addReportableFact(rf);
                } else if(Main.publicIp == null && s != null && s.length() > 0) {
                    // On the first address seen, the fact carries that same address as both the
                    // old and the new value.
                    ReportableFact rf = new ReportableFact("ipChange");
                    rf.addContentsObject("oldIp", s);
                    rf.addContentsObject("newIp", s);
                    rf.addContentsObject("localIp",
                            Main.getLocalIPAddress().getHostAddress()
                    );
                    Statistics.getInstance().addReportableFact(rf);
                }
                publicIp = s;
                return s;
           } else {
                s = getLocalPublicAddress();
                if (s.startsWith("192.168")) {
                    return null;
                } else {
                    publicIp = s;
                    return s;
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCurrentLocalIpAddress() {
        return Main.localIp;
    }

    public static String getCurrentPublicIpAddress() {
        return Main.publicIp;
    }

    /**
     * Scans every address of the local host name. Only a site-local address on the interface that
     * getInterfaceName picks is kept, and when several match, the last one wins.
     */
    private static void checkForLocalIpAddress() {
        try {
            InetAddress addresses[] = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());

            for (InetAddress addr : addresses) {
                if (addr.isSiteLocalAddress()) {
                    NetworkInterface eth = NetworkInterface.getByInetAddress(addr);
                    String interfaceName = getInterfaceName();
                    if (eth != null && eth.getDisplayName().equals(interfaceName)) {
                        Main.localIp = addr.getHostAddress();
                    }
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets address of the interface that binds to a public ip
     * @return InetAddress
     */
    public static InetAddress getLocalIPAddress(){
        // Opens a TCP connection to a public web host and reads the local address the system bound
        // it to, which is the address of the interface used for outbound traffic.
        URL origin = null;
        String hostName = null;
        String strProtocol=null;
        Socket local = null;
        InetAddress objLocalHost = null;
        try{
            // Create a URL for the desired page,
            // In this we are taking the website "google.com".
            origin = new URL("http://www.google.com");
            hostName = origin.getHost();
            strProtocol = origin.getProtocol();

            // Open a socket to the host
            if (origin.getPort()!= -1){
                // The URL has no explicit port and uses http, so the connection in practice goes
                // to port 80.
                local = new Socket(hostName, origin.getPort());
            }
            else if(strProtocol.equalsIgnoreCase("http")){
                local = new Socket(hostName,80);
            }
            else if(strProtocol.equalsIgnoreCase("https")){
                local = new Socket(hostName,443);
            }

            // Connecting to a socket will bind it automatically
            // to a port & local address
            objLocalHost = local.getLocalAddress();
            // Any failure, including an unreachable host, returns null; the finally block closes
            // the socket in every case.
            return objLocalHost;
        }
        catch (Exception objException){
        }
        finally{
            // The socket is used only to discover the binding, so it is closed right after the
            // address is read.
            try {
                if (local != null){
                    local.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return objLocalHost;
    }

    /**
     * Once set, getInterfaceName returns this value without probing the network again.
     */
    private static String interfaceName = null;

    /**
     * Gets the Interface name that binds to a public ip
     * @return String
     */
    public static String getInterfaceName() {
        // Only the first call does network work; both a found name and the "eth0" fallback are
        // cached.
        if (interfaceName != null)
            return interfaceName;
        // "eth0" stays as the result when no interface owns the address.
        String ret = "eth0";
        try {
            NetworkInterface eth = NetworkInterface.
                getByInetAddress(
                        getLocalIPAddress()
            );

            if (eth != null)
            {
                ret = eth.getDisplayName();
            }
        } catch (Exception e) {
            // A null address from getLocalIPAddress makes getByInetAddress throw, and this catch
            // then caches "eth0".
            interfaceName = "eth0";
            return "eth0";
        }
        interfaceName = ret;
        return ret;
    }

    /**
     * Uses the interface of the local host address, not the outbound interface. It returns "eth0"
     * when no interface or MAC is found, and "unk" on lookup errors.
     */
    public static String getInterfaceMAC() {
        String ret = "eth0";
        try {
            NetworkInterface eth = NetworkInterface.
                getByInetAddress(InetAddress.getLocalHost());

            if (eth != null)
            {
                byte[] mac = eth.getHardwareAddress();
                StringBuilder macaddress = new StringBuilder();
                if (mac!=null) {
                    for (int i=0; i<mac.length; i++) {
                        // Each byte becomes two uppercase hex digits, with dashes between bytes;
                        // for example, the bytes 0x00, 0x1A and 0xFF give "00-1A-FF".
                        macaddress.append(String.
                                format("%02X%s",
                                        mac[i],
                                         (i < mac.length - 1) ? "-" : ""
                        ));
                    }
                    ret = macaddress.toString();
                }
            }
        } catch (UnknownHostException e) {
            return "unk";
        } catch (SocketException e) {
            return "unk";
        }
        return ret;
    }

    /**
     * Returns the first address of the local host name that is not site-local, or an empty string
     * when every address is site-local.
     */
    private static String getLocalPublicAddress() throws UnknownHostException {
        InetAddress addresses[] = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        for (InetAddress addr : addresses) {
            if (!addr.isSiteLocalAddress()) {
                return addr.getHostAddress();
            }
        }
        return "";
    }

    public static boolean isShuttingDown () {
        return shuttingDown;
    }

    /**
     * Creates the generator on the first call and returns the same instance after that.
     */
    public static Random getRandom() {
        if (rand == null) {
            rand = new Random();
        }
        return rand;
    }

    /**
     * Every thread is named and made a daemon, so it does not keep the JVM alive when the host
     * exits.
     */
    public static Thread createThread (
                String name,
                Runnable target)
    {
        LOGGER.info("THREAD: createThread: "
                + target.toString() + " "
                + target.getClass().getClassLoader());
        Thread t = new Thread(target);
        t.setDaemon(true);
        t.setName(name);
        // During shutdown the thread is created but not started, and it is still returned to the
        // caller.
        if (!Main.isShuttingDown())
            t.start();
        return t;
    }

    /**
     * Wraps a host utility timer in AzureusTimer under the same name.
     */
    private static ITimer createTimer(String name) {
        return new AzureusTimer(
            getPluginInterface().getUtilities().createTimer(name),
            name);
    }

    /**
     * Stops the view, PingManager, StatManager, Statistics and DasuManager in that order, then
     * saves the configuration JSON.
     */
    public static void dasuUnload() {
        LOGGER.info("STOP: Stopping DasuView");
        DasuData.getInstance().getUi().stopDasuView();
        LOGGER.info("STOP: Stopping ping manager");
        PingManager.stop();

        // A failure in StatManager is printed and does not stop the steps that follow.
        try {
            LOGGER.info("STOP: Stopping stat manager");
            StatManager.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LOGGER.info("STOP: Stopping statistics");
        Statistics.getInstance().stop();

        LOGGER.info("STOP: Stopping dasu manager");
        // DasuManager is checked for null before it is stopped.
        if (DasuManager.getInstance() != null) {
            DasuManager.getInstance().stop();
        }

        // The configuration is saved after every component has stopped.
        DasuConfiguration.getInstance().updatePropertiesJson();

        LOGGER.info("STOP: done...");
    }

    /**
     * Once set, this flag stays true; only initialize clears it.
     */
    protected static void startShutdown () {
        shuttingDown = true;
    }

    /**
     * Get the domain name of the machine
     *
     * @return domainName, string.
     */
    public static String
    getDomainName() {
        // A successful lookup is cached; "default" is not, so later calls try the lookup again.
        if (Main.dasuDomain != null &&
                !Main.dasuDomain.equals("default")) {
            return Main.dasuDomain;
        }

        String myDomain = "default";
        String myIp = null;

        // This is the recording variant, which does not report an ipChange fact; a null address
        // skips the DNS lookup and keeps "default".
        myIp = getPublicIpAddressFirstTime();
        LOGGER.info("getPublicIpAddressFirstTime() => ip: " + myIp);

        if (myIp != null) {
            // Runs a reverse lookup on the public address through Util.doLookup with the "-x"
            // option.
            Record[] records = Util.doLookup(new String[] { "-x", myIp });

            // A null result returns "default" without caching it.
            if (records==null) {
                return myDomain;
            }
            String domain = null;
            //proceed only when there are results
            if (records.length > 0) {
                // Only the text of the first record is used.
                domain = records[0].toString();
            }
            if (domain != null) {
                //substract 2nd level domain:
                String[] parts = domain.split("\\."); //split the domain by dot
                int length = parts.length;
                if (length > 3 && parts[length-1].length()<3) { //process country domains
                    myDomain = parts[length-3]+"."+parts[length-2]+"."+parts[length-1];
                } else {
                    myDomain = parts[length-2]+"."+parts[length-1]; //get the 2 last parts
                }
            }
        }
        LOGGER.fine("IP " + myIp);
        LOGGER.fine("DOMAIN " + myDomain);
        // Caches the result, including "default", for the check at the top of this method.
        Main.dasuDomain = myDomain;
        return myDomain;
    }

    /**
     *
     * @param url
     * @param timeout
     * @return props: Properties from the url loaded to by a properties object
     */
    @Deprecated
    public static Properties
    downloadFromURL(String url, int timeout) {
        // Returns an empty Properties object, never null, when the URL is malformed, the download
        // fails or the timeout passes.
        InputStream is = null;
        ResourceDownloader dl = null;
        Properties details = new Properties();

        try {
            dl = rd_factory.create(
                    new URL(
                            url
            ));

            // Wraps the downloader so that download gives up after the given number of
            // milliseconds.
            dl = rd_factory.getTimeoutDownloader(dl, timeout);

            is = dl.download();

            details.load(is);
            // Cancels the downloader once its properties are loaded; the stream is closed in the
            // finally block.
            dl.cancel();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ResourceDownloaderException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return details;
    }

    /**
     * Downloads data from a url and copies it to a local file.
     *
     * @param url to get the file from.
     * @param localFileName file where the output will be copied to.
     * @param destinationDir directory where the file will be copied to
     *
     * @return true if succeed, false otherwise.
     */
    @Deprecated
    public static boolean
    downloadFileFromURL(String url,
            String localFileName,
            String destinationDir) {

        // Joins the directory and file name with the platform separator and passes the result to
        // the two-argument method.
        return downloadFileFromURL(url,
            destinationDir + File.separator + localFileName);
    }

    /**
     * Downloads data from a url and copies it to a local file.
     *
     * @param url to get the file from.
     * @param file file where the output will be copied to.
     *
     * @return true if succeed, false otherwise.
     */
    @Deprecated
    public static boolean
    downloadFileFromURL(String url, String file) {

        // Copies the URL's content into the file in 1024-byte chunks. It returns true only if the
        // whole copy and both closes succeed.
        int chunkSize = 1024;
        URLConnection uCon = null;
        OutputStream outStream = null;
        InputStream is = null;
        boolean downloaded = false;

        try {
            int ByteRead, ByteWritten = 0;
            URL Url = new URL(url);
            outStream = new BufferedOutputStream(
                    new FileOutputStream(file));

            uCon = Url.openConnection();
            is = uCon.getInputStream();
            byte[] buf = new byte[chunkSize];

            // Each chunk is written as soon as it is read.
            while ((ByteRead = is.read(buf)) != -1) {
                outStream.write(buf, 0, ByteRead);
                ByteWritten += ByteRead;
            }
            downloaded = true;
            LOGGER.info("Downloaded Successfully (" + url + ")");

        } catch (Exception e) {
            // Every failure, whatever its cause, is logged as a timeout and returns false.
            LOGGER.info("downloadFileFromURL: Timeout: " + url);
            downloaded = false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                // A failure while closing the streams returns false, even if the copy itself
                // finished.
                LOGGER.warning("downloadFileFromURL: File not found!: " + file);
                return false;
            }
        }
        return downloaded;
    }

    /**
     * Blocks the calling thread until the server returns at least one property.
     */
    public static HashMap<String, String> getPropertiesFromServer( String url ) {

        //try to get all this stuff from a the server
        Properties listProperties = null;
        HashMap<String, String> retList = new HashMap<String, String>();

        // Each attempt has a 30-second timeout, and an empty result is followed by a 60-second
        // pause, with no limit on the number of retries.
        while (listProperties == null || ( listProperties.isEmpty() ) ) {
            LOGGER.info("DasuManager: Connecting to "+url);
            listProperties = Main.downloadFromURL(url, 30*1000);
            if (listProperties.isEmpty() ) {
                LOGGER.warning("DasuManager: ERROR loading "+url);
                LOGGER.info("DasuManager: Retrying url in 60 seconds... ");
                try {
                    Thread.sleep(60*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (listProperties != null) {
            // Collects key.1, key.2 and so on, and stops at the first missing number; for example,
            // with key.1, key.2 and key.4 present, only the first two are returned.
            for (Integer i = 1;
                    listProperties.containsKey("key."+i.toString()); i++) {
                String key = "key."+i.toString();
                String value = (String) listProperties.get(key);
                retList.put(key, value);
            }
        } else {
            return retList;
        }

        return retList;
    }

    /**
     * Overwrites the file with the serialized object; errors are printed, and the caller is not
     * told.
     */
    public static void saveObject( Serializable object, String filename) {
        try {
            ObjectOutputStream objstream =
                    new ObjectOutputStream(new FileOutputStream(filename));
            try {
                objstream.writeObject(object);
            } finally {
                objstream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the path is not a regular file, or on any I/O or class-loading error,
     * which are ignored without output.
     */
    public static Object loadObject(String filename) {
        Object object = null;
        try {
            File f = new File(filename);
            if (f.isFile()) {
                ObjectInputStream objstream =
                        new ObjectInputStream(new FileInputStream(f));
                try {
                    object = objstream.readObject();
                } finally {
                    objstream.close();
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {}
        return object;
    }

    /**
     * Gets an identifier for a download.
     *
     * @param d the download
     * @return the download's identifier
     */
    public static int getId(
            Download d
    ) {
        // If this a simulated download, just return its id...
        if (d instanceof SimulatedDownload) {
            // A simulated download supplies its own id, so no hash is computed.
            return ((SimulatedDownload)d).getDownloadId();
        } else {
            // If we don't have a simulated download then we do
            // need to compute the hash.

            try {
                // Compute sha over the name of the download.
                MessageDigest md = MessageDigest.getInstance("SHA");
                // The name and the creation time both go into the digest, so two downloads with
                // the same name but different creation times get different digests.
                md.update(d.getName().getBytes());

                // Add creation time to sha
                // (helps when there's collision in downloads names)
                md.update(Util.convertLong(d.getCreationTime()));

                // The digest bytes are turned into a String with the default charset, and that
                // String's hashCode becomes the id; if SHA is unavailable, the fallback below adds
                // the name's hashCode to the creation time instead.
                byte[] hash = md.digest();
                // Convert bytes into string
                String s = new String(hash);
                // Return signature of the string
                return s.hashCode();
            } catch (NoSuchAlgorithmException e) {
                // If we have an exception when computing the
                // sha, return simple hash of the download name and
                // creation time.
                return (int) (d.getName().hashCode() + d.getCreationTime());
            }
        }
    }
}
