package edu.melvatix.dasu.host;

import edu.melvatix.dasu.util.logging.ConsoleLogger;
import edu.melvatix.dasu.util.logging.Logger;

import java.io.File;

/**
 * An implementation of the various Host functions for GNU/Linux.
 */
public class LinuxHost extends StandaloneJVMHost {
  @Override
  public Platform getPlatform() {
    return Platform.LINUX;
  }

  @Override
  public String getDir() {
    String appdata = System.getProperty("user.home");

    // For example, user.home "/home/u" gives "/home/u/.local/share/dasu".
    String dasuRoot = appdata + "/.local/share/dasu";

    // This runs on every call and creates missing parents. Its result is ignored, so the path is
    // returned even if creation failed.
    new File(dasuRoot).mkdirs();

    return dasuRoot;
  }


  @Override
  public void displayMessage(String primaryString, String secondaryString) {
    // Not implemented for Linux, do nothing.
  }

  @Override
  public void displayTransientMessage(String primaryString, String secondaryString) {
    // Not implemented for Linux, do nothing.
  }

  @Override
  protected Logger getLogger() {
    return new ConsoleLogger();
  }
}
