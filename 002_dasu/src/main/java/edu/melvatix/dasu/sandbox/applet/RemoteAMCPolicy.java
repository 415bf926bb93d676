package edu.melvatix.dasu.sandbox.applet;

import java.io.File;
import java.io.FilePermission;
import java.net.SocketPermission;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.PropertyPermission;

import edu.melvatix.dasu.host.Host;

/**
 * The security policy of the sandboxed JVM. The client's own code (on the class path) may do
 * anything; code from elsewhere, such as an RMI codebase, may only talk RMI on loopback, read the
 * client's folder and read properties.
 */
public class RemoteAMCPolicy extends Policy {

	private static final String[] CLASS_PATH = System.getProperty("java.class.path").split(File.pathSeparator);

	@Override
	public PermissionCollection getPermissions(CodeSource codesource) {
		Permissions permissions = new Permissions();
		if (isOwnCode(codesource)) {
			permissions.add(new AllPermission());
		} else {
			permissions.add(new SocketPermission("127.0.0.1:1024-", "connect,accept,resolve"));
			permissions.add(new SocketPermission("localhost:1024-", "connect,accept,resolve"));
			permissions.add(new FilePermission(Host.getInstance().getDir() + File.separator + "-", "read"));
			permissions.add(new PropertyPermission("*", "read"));
		}
		return permissions;
	}

	@Override
	public PermissionCollection getPermissions(ProtectionDomain domain) {
		return getPermissions(domain.getCodeSource());
	}

	@Override
	public boolean implies(ProtectionDomain domain, java.security.Permission permission) {
		return domain.getCodeSource() == null || getPermissions(domain).implies(permission);
	}

	private static boolean isOwnCode(CodeSource codesource) {
		if (codesource == null || codesource.getLocation() == null) {
			return true;
		}
		try {
			String path = new File(codesource.getLocation().toURI()).getCanonicalPath();
			for (String entry : CLASS_PATH) {
				if (new File(entry).getCanonicalPath().equals(path)) {
					return true;
				}
			}
		} catch (Exception e) {
			// a location that is no file is not the client's
		}
		return false;
	}
}
