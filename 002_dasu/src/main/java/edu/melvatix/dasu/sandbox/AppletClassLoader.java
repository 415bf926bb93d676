package edu.melvatix.dasu.sandbox;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of the sandboxed JVM: the class path entries it is given, its parent first.
 */
public class AppletClassLoader extends URLClassLoader {

	public AppletClassLoader(URL url, ClassLoader parent) {
		super(new URL[] { url }, parent);
	}

	/** Adds a class path entry (a jar or a folder). */
	public void addJar(String classpathEntry) throws MalformedURLException {
		addURL(new File(classpathEntry).toURI().toURL());
	}
}
