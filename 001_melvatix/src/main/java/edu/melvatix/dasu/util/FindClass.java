package edu.melvatix.dasu.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the files under some locations (jars or folders) whose names end with given suffixes,
 * and lists them by their fully qualified names: "a/b/C.class" in a jar gives "a.b.C.class".
 */
public class FindClass {

	public List<String> fqn_matches = new ArrayList<String>();

	private List<String> locations = new ArrayList<String>();
	private List<String> suffixes = new ArrayList<String>();
	private boolean recurse = false;

	public void addLocations(String location) {
		locations.add(location);
	}

	public void addFile(String suffix) {
		suffixes.add(suffix);
	}

	public void setRecurse(boolean recurse) {
		this.recurse = recurse;
	}

	public void findFiles() {
		for (String location : locations) {
			File file = new File(location);
			if (file.isDirectory()) {
				findInFolder(file, "");
			} else {
				try (JarFile jar = new JarFile(file)) {
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						if ((recurse || name.indexOf('/') < 0) && matches(name)) {
							fqn_matches.add(name.replace('/', '.'));
						}
					}
				} catch (IOException e) {
					// a location that is neither a folder nor a jar holds nothing
				}
			}
		}
	}

	private void findInFolder(File folder, String prefix) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				if (recurse) {
					findInFolder(f, prefix + f.getName() + ".");
				}
			} else if (matches(f.getName())) {
				fqn_matches.add(prefix + f.getName());
			}
		}
	}

	private boolean matches(String name) {
		for (String suffix : suffixes) {
			if (name.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}
}
