package edu.melvatix.dasu.host;

import edu.melvatix.dasu.util.logging.ConsoleLogger;
import edu.melvatix.dasu.util.logging.Logger;

import java.io.File;

/**
 * An implementation of the various Host functions for Apple OS X.
 */
public class OSXHost extends StandaloneJVMHost {
  @Override
  public Platform getPlatform() {
    return Platform.OSX;
  }

  @Override
  public String getDir() {
    String appdata = System.getProperty("user.home");

    // For example, "/Users/u/Library/Application Support/Dasu". The space is kept unescaped.
    String dasuRoot = appdata
      + "/Library/Application Support/"
      + "Dasu";

    // This runs on every call. Its result is ignored, so the path is returned even if creation
    // failed.
    new File(dasuRoot).mkdirs();

    return dasuRoot;
  }


  @Override
  public void displayMessage(String primaryString, String secondaryString) {
    // Not implemented for OS X, do nothing.
  }

  @Override
  public void displayTransientMessage(String primaryString, String secondaryString) {
    // Not implemented for OS X, do nothing.
  }

  @Override
  protected Logger getLogger() {
    return new ConsoleLogger();
  }
}
