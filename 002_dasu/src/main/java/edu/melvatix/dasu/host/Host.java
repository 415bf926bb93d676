package edu.melvatix.dasu.host;

import edu.melvatix.cs.aqualab.cattle.ReportManager;
import edu.melvatix.dasu.util.logging.Logger;
import edu.melvatix.dasu.util.logging.Logging;

/**
 * An instance of this class is responsible for having the proper functions
 * (implementations), etc. enabled for whichever platform we're running on.
 */
public abstract class Host {
  /**
   * UNKNOWN is never returned by PlatformDetector.detect(), which maps unrecognised systems to
   * LINUX.
   */
  public static enum Platform { UNKNOWN, WINDOWS, OSX, LINUX, BSD };
  
  private static Host sInstance = null;
  private volatile boolean mShuttingDown = false;

  /**
   * Use this method to change the implementation of Host that will be used by
   * getInstance().
   * 
   * Note: This doesn't disturb already initialized things.
   * 
   * @param subclass  The instance of Class that represents the Host subclass.
   */
  public static final void setImplementation(Class<? extends Host> subclass) {
    try {
      // The subclass needs an accessible no-argument constructor. Either reflective failure is
      // rethrown as an unchecked RuntimeException.
      sInstance = subclass.newInstance();
    } catch (InstantiationException ie) {
      RuntimeException re
          = new RuntimeException("InstantiationException while instantiating Host subclass");
      
      throw re;
    } catch (IllegalAccessException iae) {
      RuntimeException re
          = new RuntimeException("IllegalAccessException while instantiating Host subclass");
      
      throw re;
    }

    // The logger is switched to the new host's logger before anything is logged, so the success
    // line already goes through it.
    Logging.setLogger(sInstance.getLogger());
    Logging.info("Successfully initialized Host subclass %s.", subclass.getSimpleName());

    if (inSubprocess()) {
      Logging.info("Running in a subprocess.");
    }
  }


  /**
   * Call this method to obtain the correct instance of its subclasses for the
   * platform we're running on.
   */
  public static final Host getInstance() {
    // The instance is created on the first call only. An earlier setImplementation() call takes
    // precedence over platform detection.
    if (sInstance == null) {
      Class<? extends Host> hostImpl = PlatformDetector.detectAppropriateHost();

      if (hostImpl == null) {
        Logging.error("Couldn't detect platform! Bailing.");
        // This terminates the JVM, so setImplementation() is never reached with a null class.
        System.exit(1);
      }

      setImplementation(hostImpl);
    }

    return sInstance;
  }

  protected abstract Logger getLogger();

  public abstract Platform getPlatform();
  public abstract String getDir();


  /**
   * Create a thread.
   */
  public abstract void createThread(String label, Runnable runnable);

  
  /**
   * Display an obtrusive message.
   */
  public abstract void displayMessage(String primaryString, String secondaryString);

  /**
   * Display a transient message.
   */
  public abstract void displayTransientMessage(String primaryString, String secondaryString);


  public void shutdown() {
    // The flag is set before ReportManager shuts down, so loops polling isShuttingDown() stop
    // taking new work.
    mShuttingDown = true;
    ReportManager.shutdown();
  }

  
  public boolean isShuttingDown() {
    return mShuttingDown;
  }


  /**
   * This method, statically, indicates whether this is a subprocess, based on
   * the "dasusubproc" system property.
   */
  public static boolean inSubprocess() {
    // Only the exact value "yep" marks a subprocess. An absent property or any other value does
    // not.
    String subprocProperty = System.getProperty("dasusubproc", "");
    return subprocProperty.equals("yep");
  }
}
