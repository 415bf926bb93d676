package edu.melvatix.dasu.host;

import edu.melvatix.dasu.util.logging.ConsoleLogger;
import edu.melvatix.dasu.util.logging.Logger;

import java.io.File;

/**
 * An implementation of the various Host functions for Microsoft Windows.
 */
public class WindowsHost extends StandaloneJVMHost {
  @Override
  public Platform getPlatform() {
    return Platform.WINDOWS;
  }


  @Override
  public String getDir() {
    String appdata = System.getenv("APPDATA");
    // If APPDATA is unset this yields "null" plus the separator plus "Dasu", which the check below
    // replaces.
    String dasuRoot = appdata + File.separator + "Dasu";

    if (appdata == null) {
      dasuRoot = System.getProperty("user.home")
          + File.separator
          + "Application Data"
          + File.separator
          + "Dasu";
    }

    // Its result is ignored, so the path is returned even if creation failed.
    new File(dasuRoot).mkdirs();

    return dasuRoot;
  }


  @Override
  public void displayMessage(String primaryString, String secondaryString) {
    // Not implemented for Windows, do nothing.
  }

  @Override
  public void displayTransientMessage(String primaryString, String secondaryString) {
    // Not implemented for Windows, do nothing.
  }

  @Override
  protected Logger getLogger() {
    return new ConsoleLogger();
  }
}
