package edu.melvatix.dasu.host;

/**
 * An implementation of the various Host functions for when we're running in a
 * standalone JVM.
 */
public abstract class StandaloneJVMHost extends Host {
  /**
   * Concrete subclasses rely on their implicit public no-argument constructor for
   * Host.setImplementation().
   */
  protected StandaloneJVMHost() {
  }


  @Override
  public void createThread(String label, Runnable runnable) {
    // The thread inherits daemon status and priority from the caller and starts at once.
    Thread t = new Thread(runnable);
    t.setName(label);
    t.start();
  }
}
