package edu.melvatix.dasu.host;

import edu.melvatix.dasu.util.logging.Logging;

/**
 * Detects the appropriate implementation of a Host. Separate from Host because
 * it doesn't depend on it and is potentially more useful if it remains
 * standalone.
 */
public final class PlatformDetector {
  /**
   * Detects and returns the Platform constant identifying the current
   * platform.
  */
  public static final Host.Platform detect() {
    // The name is lowercased so the prefix checks ignore case. For example, "Mac OS X" matches
    // "mac" and "FreeBSD" ends with "bsd".
    String osName = System.getProperty("os.name").toLowerCase();

    if (osName.startsWith("win")) {
      return Host.Platform.WINDOWS;
    } else if (osName.startsWith("mac")) {
      return Host.Platform.OSX;
    } else if (osName.startsWith("linux")) {
      return Host.Platform.LINUX;
    } else if (osName.endsWith("bsd")) {
      return Host.Platform.BSD;
    } else {
      // This is a lie, but we can try to run on Linux regardless. This is here
      // so we don't have to treat this specially when detecting.
      return Host.Platform.LINUX;
    }
  }


  /**
   * Returns the class that implements Host for this platform.
   */
  public static Class<? extends Host> detectAppropriateHost() {
    // This stays null only for UNKNOWN, which detect() never returns.
    Class<? extends Host> hostImpl = null;

    switch (detect()) {
      case WINDOWS:
        hostImpl = WindowsHost.class;
        break;

      case BSD:
        // There is no break here: BSD deliberately falls through and uses LinuxHost after the
        // warning.
        Logging.warn("BSD is not supported, but pretending it's Linux may work. Watch your step.");
      case LINUX:
        hostImpl = LinuxHost.class;
        break;

      case OSX:
        hostImpl = OSXHost.class;
        break;

      case UNKNOWN:
      default:
    }

    return hostImpl;
  }
}
