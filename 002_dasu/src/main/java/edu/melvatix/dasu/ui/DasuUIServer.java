/*
 * Runs a local Jetty HTTP server on fixed port 30000 that serves the web UI and answers its AJAX
 * calls with JSON. Any path containing "/ajax/" is sent to a handler chosen by the func parameter.
 * These handlers report the UI as loaded, send or update DasuData values, assert fire-action facts
 * to the engine, log browser script errors, or open http/https links. All other paths are served
 * as files, either from a ui directory on disk when the debug flag is set, or from in-memory files
 * the updater supplies. initialize() starts the server once; in normal mode a background thread
 * polls until the updater is ready and then starts the server.
 */
package edu.melvatix.dasu.ui;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import edu.melvatix.dasu.DasuData;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Debug;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.host.Host;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.util.logging.Logging;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;

/**
 * Serves the Dasu web interface from a local HTTP server and answers the
 * AJAX calls made by that interface.
 */
public class DasuUIServer {



	public static final String VIEWID = "Dasu";

	/**
	 * Host singleton captured at construction; initialize() uses it to create the starter thread
	 * and to check for shutdown.
	 */
	private final Host mHost;
	
	public DasuData dd;
	
	// singleton
	private static DasuUIServer sInstance;

	/**
	 * initialize() returns at once while either flag is true, so repeated calls do not start a
	 * second server.
	 */
	protected boolean mStarting = false;
	protected boolean mFailed = false;	
	/**
	 * Set when the UI sends dasu_loaded, cleared by delete().
	 */
	private boolean mIsLoaded = false;
	
	public boolean isLoaded() {
		return mIsLoaded ;
	}
	
	/**
	 * private constructor
	 */
	private DasuUIServer() {
		mHost = Host.getInstance();
	}
	
	private Server mServer = null;
	/**
	 * Maps a file path without its leading slash to that file's bytes; filled from the updater
	 * before the zip handler is created.
	 */
	private HashMap<String, ByteArrayOutputStream> uiFiles = null;
	

	public static int getServerPort() {
		return mServerPort;
	}
	
	public abstract class DasuPageHandler extends AbstractHandler {
		@Override
		public void handle(String target, Request baseRequest, HttpServletRequest request,
				HttpServletResponse response) throws IOException, ServletException {
			
			// Splits requests by target: any path containing "/ajax/" goes to the JSON dispatcher,
			// every other path to the subclass's file serving.
			if (!target.contains("/ajax/")) {
				this.handleFileRequest(target, baseRequest, request, response);
			} else {
				this.handleAjaxRequest(target, baseRequest, request, response);
			}
			
		}
		
		public abstract void handleFileRequest(String target, Request baseRequest,
				HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;
				
		public void handleAjaxRequest(String target, Request baseRequest,
				HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			Logging.debug("UI", request.getParameterMap().toString());
			
			// A func value that matches no branch writes no response and leaves the request
			// unmarked as handled.
			if (request.getParameter("func").equals("dasu_loaded")) {
				this.handleDasuLoadedFunction(target, baseRequest, request, response);
			} else if (request.getParameter("func").equals("dasu_update")) {
				this.handleUpdateFunction(target, baseRequest, request, response);
			} else if (request.getParameter("func").equals("dasu_fireAction")) {
				this.handleFireActionFunction(target, baseRequest, request, response);
			} else if (request.getParameter("func").equals("dasu_error")) {
				this.handleErrorFunction(target, baseRequest, request, response);
			} else if (request.getParameter("func").equals("dasu_updateUi")) {
				this.handleDasuUpdateUiFunction(target, baseRequest, request, response);
			} else if (request.getParameter("func").equals("dasu_openWebLink")) {
				this.handleOpenWebLink(target, baseRequest, request, response);
			}
		}
		public void handleDasuLoadedFunction(String target, Request baseRequest,
				HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			Logging.debug("UI", "ui loaded!");
			
			JSONObject json = new JSONObject();
			mIsLoaded = true;
			
			Locale def = Locale.getDefault();
			String defStr = "";
			// Sends the default locale's string form, e.g. "en_US", or an empty string when there
			// is none.
			if (def != null) {
				defStr = def.toString();
			}
			
			json.put("ui_locale", defStr);
			
			this.sendResponse(response, baseRequest, json);
		}
		
		// when the DasuUi is loaded, send it all the DasuData
		public void handleDasuUpdateUiFunction(String target, Request baseRequest,
				HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			
			JSONObject json = new JSONObject();
			
			// Each stored value is JSON text, parsed here so the response nests it as a structure
			// rather than a quoted string; a value that fails to parse is left out with a stack
			// trace, and the rest are still sent.
			Map<String, String> values = DasuData.getInstance().getAllValues();
            for(String key : values.keySet()) 
            {
                try {

					json.put(key, new JSONParser().parse(values.get(key)));
				} catch (ParseException e) {
					e.printStackTrace();
				}
            }
            
			this.sendResponse(response, baseRequest, json);
		}


		public void handleUpdateFunction(String target, Request baseRequest,
				HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			
			boolean success = true;
			
			try {
				String key = request.getParameter("key");
				// The value parameter is JSON text, so "5" becomes a number and "\"x\"" a string;
				// a parse error or a failing update makes the response report success false.
				Object newVal = new JSONParser().parse(request.getParameter("value"));
				
				DasuData.getInstance().updateFromUi(key, newVal);
			} catch (Exception e) {
				success = false;
				Logging.warn("UI", "Error: "+e.getMessage());
			}
			
			JSONObject json = new JSONObject();
			json.put("success", success);
			
			this.sendResponse(response, baseRequest, json);
		}
		
		public void handleFireActionFunction(String target, Request baseRequest,
				HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			
			boolean success = true;
			
			try {
				String action = request.getParameter("action");
				String args = request.getParameter("arguments");
				Object arguments = null;
				// Arguments are optional; a missing or empty parameter leaves them null.
				if (args != null && args.length() > 0) {
					arguments = new JSONParser().parse(args);
				}
				Logging.debug("UI", "fire action type %s action %s", action, arguments);
				// The action is asserted as a fact with source type RE.
				AMCoordinatorV2.assertToEngine(SourceType.RE, new FactFireAction(action, (String) arguments));
			} catch (Exception e) {
				Logging.warn("Error: "+request.getParameterMap());
				success = false;
			}
			
			JSONObject json = new JSONObject();
			json.put("success", success);
			
			this.sendResponse(response, baseRequest, json);
		}
		
		public void handleErrorFunction(String target, Request baseRequest,
				HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			
			boolean success = true;
			
			try {
				String msg = request.getParameter("message");
				String url = request.getParameter("url");
				String line = request.getParameter("line");

				// Message, URL and line come from the browser's script error report and are only
				// logged.
				Logging.warn("UI: Javascript error in [" + url + "] on line [" + line + "]: " + msg);
			} catch (Exception e) {
				Logging.warn("Error: "+e.getMessage());
				success = false;
			}
			
			JSONObject json = new JSONObject();
			json.put("success", success);
			
			this.sendResponse(response, baseRequest, json);
		}
		


		public void handleOpenWebLink(String target, Request baseRequest,
				HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			boolean success = true;
			try {
				String url = request.getParameter("url");
				
				// When the desktop API is not supported, nothing is opened and success stays true.
				if (Desktop.isDesktopSupported()) {
					Desktop desktop = Desktop.getDesktop();
					URI uri = new URI(url);
					String scheme = uri.getScheme();
					// Only http and https URIs are opened; other schemes, and URIs that fail to
					// parse, give success false.
					if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
						desktop.browse(uri);
					} else {
						success = false;
					}
				}
			} catch (Exception e) {
				Logging.warn("UI: Error: "+e.getMessage());
				success = false;
			}
			
			JSONObject json = new JSONObject();
			json.put("success", success);
			
			this.sendResponse(response, baseRequest, json);
		}

		
		private void sendResponse(HttpServletResponse response, Request baseRequest, JSONObject json) throws IOException, ServletException {
			
			response.setContentType("application/json;charset=utf-8");
			// Turns off caching so repeated AJAX calls always get fresh data.
			response.setHeader("Cache-Control", "no-cache");
			response.setStatus(HttpServletResponse.SC_OK);
			
			Logging.debug("UI", "response: %s", json.toJSONString());
			// length in bytes of the UTF-8 body, not in characters
			response.setContentLength(json.toJSONString().getBytes("UTF-8").length);
			
			response.getWriter().write(json.toJSONString());
			response.flushBuffer();
			
			// Marking the request as handled stops Jetty from passing it to any other handler.
			baseRequest.setHandled(true);

		}
		
	}
	
	
	public class ZipPageHandlerJetty extends DasuPageHandler
	{
		
		@Override
		public void handleFileRequest(String target, Request baseRequest,
				HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			// Drops the leading slash, so "/index.html" is looked up as "index.html".
			String fileName = target.substring(1);
			if(!uiFiles.containsKey(fileName))
			{
				// Unknown names get a 404 status with an empty body.
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				baseRequest.setHandled(true);
				return;	
			}
			response.setStatus(HttpServletResponse.SC_OK);
			baseRequest.setHandled(true);
			response.getOutputStream().write(uiFiles.get(fileName).toByteArray());
		}
	}
	
	
	public class DefaultResourceHalnderJetty extends DasuPageHandler{
		
		
		/**
		 * Jetty's ResourceHandler serves files from the directory given to the constructor, with
		 * directory listings turned on.
		 */
		ResourceHandler handler = new ResourceHandler();
		
		public DefaultResourceHalnderJetty(String file)
		{
			Logging.debug("UI", file);
			handler.setDirectoriesListed(true);
			handler.setResourceBase(file);
		}

		@Override
		public void handleFileRequest(String target, Request baseRequest,
				HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			handler.handle(target, baseRequest, request, response);
		}
		
		
	}
	
	/**
	 * Returns the port once the server has started, or -1 if starting fails, in which case it
	 * tries to stop the half-started server.
	 */
	public int startHttpServer(int port, AbstractHandler handler)
	{
		try
		{
			mServer = new Server(port);
			
			mServer.setHandler(handler);
			mServer.start();
			
			return port;
		}catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				mServer.stop();
			}catch(Exception e1)
			{
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	/**
	 * getInstance getter for singleton
	 * 
	 * @return
	 */
	public synchronized static DasuUIServer getInstance() {
		// Synchronized, so concurrent first calls still create only one instance.
		if (sInstance == null) {
			sInstance = new DasuUIServer();
		}

		return sInstance;
	}

	/**
	 * Return some information on the data model that the view is working on
	 */
	public String getFullTitle() {
		return "Dasu";
	}

	/**
	 * Return some information on the data model that the view is working on
	 */
	public String getData() {
		return "Dasu";
	}

	private AbstractHandler handler;
	/**
	 * Both start paths use this fixed port; if it is already taken, starting fails and
	 * startHttpServer returns -1.
	 */
	public static final int mServerPort = 30000;
	
	public void delete() {
		// Only clears the loaded flag; the server keeps running.
		mIsLoaded = false;
	}

	public void initialize() {
		if (mStarting || mFailed)
			return;
		mStarting = true;
		// Debug mode serves the UI straight from the host's ui directory and starts the server on
		// the calling thread.
		if(Debug.SKIP_UPDATE_UI_RULES)
		{
			Logging.error("OK if debugging, not for release! Not serving UI from ZIP, or doing anything to keep the UI updated!");
			handler = new DefaultResourceHalnderJetty(Host.getInstance().getDir() + File.separator + "ui");
			startHttpServer(mServerPort, handler);		
			mStarting = false;
		}else
		{
			Runnable serverStarter = new Runnable()
			{
				@Override
				public void run() {
					Logging.info("Waiting for updater to finish before starting the UI");
					while(true)
					{
						// Polls every 500 ms until the updater exists and is ready; an interrupted
						// sleep is ignored.
						if(DasuManager.updater != null && DasuManager.updater.isReady())
						{
							Logging.info("Updater finished, UI can be started");
							break;
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
					
						}
						// On host shutdown the thread returns without starting the server, and
						// mStarting stays true, so later calls to initialize() return early.
						if(mHost.isShuttingDown())
							return;
					}
					// uiFiles has to be set before the handler serves requests, because the zip
					// handler reads from it.
					uiFiles = DasuManager.updater.getUiData();
					handler = new ZipPageHandlerJetty();
					startHttpServer(mServerPort, handler);		
					mStarting = false;
				}
			};
			
			mHost.createThread("DasuUIServerStarter", serverStarter);
			
		}
		
	}

	public void stopDasuView() {
		Logging.debug("STOP", "Stopping DasuUiServer...");
		// Stops the server only if one was created; the loaded and starting flags are left
		// unchanged.
		if(mServer != null)
		{
			try
			{
				mServer.stop();
			}catch(Exception e)
			{
				e.printStackTrace();
				Logging.error(e.getMessage());
			}
		}
	}
}
