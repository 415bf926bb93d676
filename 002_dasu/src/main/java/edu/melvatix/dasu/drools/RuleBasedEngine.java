package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.profilers.Profiler;
import edu.melvatix.dasu.util.logging.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderConfiguration;
import org.drools.builder.KnowledgeBuilderError;
import org.drools.builder.KnowledgeBuilderErrors;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;
import org.drools.logger.KnowledgeRuntimeLogger;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.rule.FactHandle;

/**
 * The engine that loads and executes Drools rules and facts
 */
public abstract class RuleBasedEngine extends Thread implements
		RuleBasedEngineInterface {

	private SourceType engineId = null;
	
	// flag to keep the engine alive during exeution
	private volatile boolean active = false;
	private boolean initialized = false;

	// parameters for the engine, to be used in case it requires loading
	// facts at startup
	protected String filename = null;
	protected String sigFilename = null;
	protected int taskId = -1;
	
	// this is the time to yield the CPU after firing all rules
	protected volatile int yieldInterval = -1; //millis

	// the knowledge base is the set of rules
	protected KnowledgeBase kbase = null;

	// session used to fire rules over facts
	protected StatefulKnowledgeSession ksession = null;

	// for the logging of facts and rules execution
	protected KnowledgeRuntimeLogger logger = null;
	
	protected ClassLoader classLoader = DasuManager
			.getDasuClassLoader();

	// handles to the current facts in the engine
	private Hashtable<Long, FactHandle> facts = new Hashtable<Long, FactHandle>();

	/**
	 * Handles of facts matched by a rule that is firing right now. The rule-firing thread adds and
	 * removes them while other threads read them in updateFact, so the set must be thread-safe.
	 */
	private Set<FactHandle> modifiedFacts = Collections.synchronizedSet(new HashSet<FactHandle>());
	private LinkedHashMap<String, ArrayList<Object>> firedRules = new LinkedHashMap<String, ArrayList<Object>>();
	
	/**
	 * Constructor - basic creates a executor with the name provided
	 * 
	 * @param name
	 *            - name of engine
	 * @param engineId 
	 * @throws Exception
	 */
	protected RuleBasedEngine(String name, SourceType engineId)
			throws Exception {
		super(name);
		this.engineId= engineId;
	}

	/**
	 * Constructor - to be used when the engine requires additional facts loaded
	 * 
	 * @param name
	 *            - name of engine
	 * @param filename
	 *            - file name of rules
	 * @param sigFilename
	 *            - signature file name of rules
	 * @param taskId
	 *            - the requiring task, for type of measurement, number and
	 *            creation of facts
	 * @throws Exception
	 */
	protected RuleBasedEngine(String name, String filename, String sigFilename,
			int taskId) throws Exception {
		super(name);
		this.filename = filename;
		this.sigFilename = sigFilename;
		this.taskId = taskId;
	}

	/**
	 * Adds the inner engine object to the list of current engines being executed
	 * to be profiled at the end
	 * 
	 * @param p
	 */
	public void profile(Profiler p) {
		p.addEngine(ksession);
	}

	/**
	 * id of this engine
	 * 
	 * @return
	 */
	public SourceType getEngineId() {
		return engineId;
	}
	
	/**
	 * Set the sleep period between rule executions
	 * 
	 * @param timeInMillis
	 */
	protected void setYieldInterval(int timeInMillis) {
		yieldInterval = timeInMillis;
	}

	/**
	 * Clear the set time for the sleep period
	 */
	protected void clearYieldInterval() {
		yieldInterval = -1;
	}

	/**
	 * adds a fact to its list if exists a previous fact it is updated. It
	 * doesn't allow added facts to be modified before the rules in section
	 * finish
	 * 
	 * @param factObject - new fact
	 * @param engineId - engine for which the fact is being added
	 */
	public void addFact(FactTemplate factObject, SourceType engineId) {
		if(isActive()) {
			// Facts are keyed by getId(). A second object with an id already present is treated as
			// an update of that fact, not a new insert.
			synchronized (facts) {
				if(!facts.containsKey(factObject.getId())) {
					FactHandle fh = null;
					fh= ksession.insert(factObject);
					facts.put(factObject.getId(), fh);
				}
			}
			// A fresh insert also goes through updateFact, so it meets the same
			// skip-while-firing check as a plain update.
			updateFact(factObject);
		}
	}

	/**
	 * adds a fact to its list if exists a previous fact it is updated. It
	 * doesn't allow added facts to be modified before the rules in section
	 * finish. It uses the default engine id for this RuleEngine instance
	 * 
	 * @param factObject - new fact
	 */
	public void addFact(FactTemplate factObject) {
		addFact(factObject, getEngineId());
	}
	
	/**
	 * updates an existing fact in the engine
	 * 
	 * @param factObject
	 */
	private void updateFact(FactTemplate factObject) {
		// Locking on the fact object means two threads updating the same fact run one at a time.
		synchronized (factObject) {
			if (isActive()) {
				FactHandle fh = ksession.getFactHandle(factObject);
				if (fh != null) {
					// While a firing rule holds this handle, the change is dropped, not queued.
					// The next addFact with this object will apply it.
					if (modifiedFacts.contains(fh)){
						Logging.debug("RULEENGINE", "updateFact(): Fact being modified, skip: %s", factObject.toJSON());
						return;
					} else{
						ksession.update(fh, factObject);
					}
				} else {
					// The session no longer knows this object, for example because a rule
					// retracted it. Dropping the stale id lets the next addFact insert it again.
					facts.remove(factObject.getId());
				}
			}
		}
	}

	/**
	 * removes a specified fact from the session
	 * 
	 * @param factObject
	 *            - old fact to be removed
	 */
	public void retractFact(FactTemplate factObject) {
		if (isActive()) {
			FactHandle fh = ksession.getFactHandle(factObject);
			if (fh != null) {
				ksession.retract(fh);
				facts.remove(factObject.getId());
			} else {
				facts.remove(factObject.getId());
			}
		}
	}

	/**
	 * initialize the engine by first loading the rules and then the facts
	 * 
	 * @throws Exception
	 */
	public void initialize() throws Exception {
		// Rules must load first because subclasses create ksession in loadRules, and loadFacts
		// inserts into that session.
		if (loadRules()) {
			loadFacts();
			setInitialized(true);
		} else {
			throw new Exception(
					"No rules to load... aborting engine startup...");
		}
	}

	/**
	 * loads the rules in the format decided by the engine
	 * 
	 * @return true or false depending on result of operation
	 * @throws Exception
	 */
	protected boolean loadRules() throws Exception {
		// This default returns false, so initialize throws unless a subclass overrides it.
		return false;
	}

	/**
	 * Executor thread for the engine
	 */
	public void run() {
		// If the engine is not initialized, active stays false and the loop below is skipped. The
		// thread then goes straight to cleanup.
		if (isInitialized()) {
			setActive(true);
			Logging.debug("START", "Starting execution Drools engine!");
		}

		try {
			while (isActive()) {
				ksession.fireAllRules();
				// Rules can end the loop by setting the "halt" global to a FactHalt whose isHalt()
				// is true. Without that global, only the active flag or an interrupt stops the
				// loop.
				if(ksession.getGlobal("halt")!=null
						&&((FactHalt)ksession.getGlobal("halt")).isHalt()){
					break;
				}
				// Each cycle pauses a fixed 100 ms, and yieldInterval adds to that. For example, a
				// yieldInterval of 400 gives about 500 ms between firings, plus the firing time.
				Thread.sleep(100);
				if(yieldInterval != -1) {
					try {
						// An interrupt during this extra pause is swallowed and the loop goes on.
						// An interrupt during the 100 ms pause ends the loop.
						Thread.sleep(yieldInterval);
					} catch (InterruptedException e1) {
						// just continue
					}
				}
			}
		} catch (InterruptedException e) {
		}

		// The running thread does its own shutdown here: it halts, clears the flag and disposes
		// the session, whether the loop ended by flag, halt global or interrupt.
		if (ksession != null)
			ksession.halt();
		Logging.debug("STOP", "Finishing execution of Drools engine");
		setActive(false);
		destroySession();
	}

	/**
	 * destroy the session
	 */
	protected void destroySession() {
		if(ksession!=null)
			ksession.dispose();
	}
	
	/**
	 * load rules from a vector of files into different IO streams
	 * 
	 * @param data
	 * @return
	 * @throws Exception
	 */
	protected KnowledgeBase loadRules(Vector<ByteArrayOutputStream> data)
			throws Exception {

		Properties props = new Properties();
		// The three loaders share this setup: rules whose consequences use the Java dialect are
		// compiled with Janino, and classes are resolved through the DasuManager class loader.
		props.setProperty("drools.dialect.java.compiler", "JANINO");

		KnowledgeBuilderConfiguration config = KnowledgeBuilderFactory
				.newKnowledgeBuilderConfiguration(props, classLoader);
		KnowledgeBuilder kbuilder = KnowledgeBuilderFactory
				.newKnowledgeBuilder(config);

		for (ByteArrayOutputStream baos : data) {
			kbuilder.add(
					ResourceFactory.newByteArrayResource(baos.toByteArray()),
					ResourceType.DRL);
			// Errors are checked after each resource, so the first bad one aborts the load. In
			// that case kbase is not replaced.
			KnowledgeBuilderErrors errors = kbuilder.getErrors();
			if (errors.size() > 0) {
				for (KnowledgeBuilderError error : errors) {
					Logging.error(error.toString());
				}
				throw new IllegalArgumentException("Could not parse knowledge.");
			}
		}

		// The knowledge base is stored in the kbase field as well as returned.
		kbase = KnowledgeBaseFactory.newKnowledgeBase();

		kbase.addKnowledgePackages(kbuilder.getKnowledgePackages());
		return kbase;
	}

	/**
	 * loads rules from directory files. This is what the engine will be using
	 * if flag set
	 * 
	 * @param dir
	 *            - the directory on disk from which to load rules
	 * @param firstName
	 *            - file to load first
	 * @return
	 * @throws MalformedURLException
	 */
	protected KnowledgeBase loadRulesFromDir(String dir, String firstName)
			throws MalformedURLException {

		Properties props = new Properties();
		props.setProperty("drools.dialect.java.compiler", "JANINO");

		KnowledgeBuilderConfiguration config = KnowledgeBuilderFactory
				.newKnowledgeBuilderConfiguration(props, classLoader);
		KnowledgeBuilder kbuilder = KnowledgeBuilderFactory
				.newKnowledgeBuilder(config);

		File dirFile = new File(dir);

		// firstName is always compiled before the rest. The order of listFiles is unspecified, so
		// this is the only load order the method guarantees.
		kbuilder.add(ResourceFactory.newFileResource(new File(dirFile,
				firstName)), ResourceType.DRL);
		KnowledgeBuilderErrors errors = kbuilder.getErrors();
		if (errors.size() > 0) {
			for (KnowledgeBuilderError error : errors) {
				Logging.error(error.toString());
			}
			throw new IllegalArgumentException("Could not parse knowledge.");
		}

		for (File f : dirFile.listFiles()) {
			// Skipping firstName keeps it from being added twice.
			if (f.getName().equals(firstName))
				continue;

			// Only files ending in ".drl" directly in dir are read. Subdirectories are not
			// searched.
			if (f.getName().endsWith(".drl")) {
				Logging.debug("START", "loading " + dir + "/" + f.getName());
				kbuilder.add(ResourceFactory.newFileResource(f),
						ResourceType.DRL);
				errors = kbuilder.getErrors();
				if (errors.size() > 0) {
					for (KnowledgeBuilderError error : errors) {
						Logging.error(error.toString());
					}
					throw new IllegalArgumentException(
							"Could not parse knowledge.");
				}
			}
		}

		kbase = KnowledgeBaseFactory.newKnowledgeBase();

		kbase.addKnowledgePackages(kbuilder.getKnowledgePackages());
		return kbase;
	}

	/**
	 * read the rules from a local file with this name
	 * 
	 * @param fileName
	 * @return
	 */
	protected KnowledgeBase loadRules(String fileName) {

		Properties props = new Properties();
		props.setProperty("drools.dialect.java.compiler", "JANINO");

		KnowledgeBuilderConfiguration config = KnowledgeBuilderFactory
				.newKnowledgeBuilderConfiguration(props, classLoader);
		KnowledgeBuilder kbuilder = KnowledgeBuilderFactory
				.newKnowledgeBuilder(config);

		kbuilder.add(ResourceFactory.newFileResource(fileName),
				ResourceType.DRL);
		KnowledgeBuilderErrors errors = kbuilder.getErrors();
		if (errors.size() > 0) {
			for (KnowledgeBuilderError error : errors) {
				Logging.error(error.toString());
			}
			throw new IllegalArgumentException("Could not parse knowledge.");
		}

		kbase = KnowledgeBaseFactory.newKnowledgeBase();

		kbase.addKnowledgePackages(kbuilder.getKnowledgePackages());
		return kbase;
	}

	/**
	 * loads all facts in the rule engine
	 */
	protected void loadFacts() {

	}

	/**
	 * traverses all the facts in the engine and prints them out. Use only for
	 * debugging
	 */
	public void displayFacts() {
		if (isActive()) {
			StringBuilder sb = new StringBuilder();
			// This reads handles straight from the session, not from the facts map. Handles whose
			// object is null are left out.
			for (Iterator f = ksession.getFactHandles().iterator(); f.hasNext();) {
				FactHandle fh = (FactHandle) f.next();
				Object obj = ksession.getObject(fh);
				if (obj != null)
					sb.append(getName() + " => " + obj.toString() + "\n");
			}

			Logging.debug("RULEENGINE",
					"\n**********\n" + sb.toString() + "***********\n");
		}
	}

	/**
	 * stops the engine execution and clears it from memory
	 */
	public void stopEngine() {
		Logging.debug("STOP", "stoping %s", engineId);
		// Clearing the flag makes the run loop exit after its current cycle. run then halts and
		// disposes the session.
		setActive(false);
		if (isActive()) {
			ksession.halt();
			destroySession();
		}
	}

	/**
	 * Is the engine active
	 * 
	 * @return
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * set the active flag
	 * 
	 * @param val
	 */
	public void setActive(boolean val) {
		active = val;
	}

	/**
	 * Flag to use for capturing if the engine has loaded facts and rules and is
	 * ready for execution
	 * 
	 * @param state
	 */
	public void setInitialized(boolean state) {
		initialized = state;
	}

	/**
	 * Flag to check quickly if the engine is initialized and ready for
	 * execution
	 * 
	 * @return
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * The set installed here is used by addFact and by the agenda listener on the firing thread,
	 * so it must tolerate concurrent access.
	 */
	public void setModifiedFacts(Set<FactHandle> modifiedFacts) {
		this.modifiedFacts = modifiedFacts;
	}

	public Set<FactHandle> getModifiedFacts() {
		return modifiedFacts;
	}
	
}
