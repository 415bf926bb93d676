/*
 * Loads classes from a jar archive named at construction and caches the ones it defines itself.
 * loadClass defines any class whose name contains "dynamic" directly from the open jar. Every
 * other name, and any failed read, goes to the parent loader. loadExternalClasses instead pushes
 * each class file found in the jar into the parent loader through reflection. Both paths read the
 * shared jar field, which updateJarFile can swap, so later definitions come from the newest
 * archive.
 */
package edu.melvatix.dasu.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

public class DasuClassLoader extends ClassLoader {


	public static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	private String jarName;
	private JarFile jar;

	/**
	 * Classes this loader defined itself, keyed by binary name. It is consulted before anything
	 * else, so a cached name is never read from the jar again.
	 */
	Hashtable<String,Class> loadedClasses = new Hashtable<String,Class>();

	public DasuClassLoader(ClassLoader parent,String jarFile) {

		super(parent);
		updateJarFile(jarFile);


	}

	public void updateJarFile(String file) {

		this.jarName = file;

		LOGGER.info("CLASSLOADER: "+jarName);
		try {
			// The new archive is opened before the old one is closed. If opening throws, jar still
			// refers to the previous archive while jarName already holds the new path.
			JarFile previous = this.jar;
			this.jar = new JarFile(jarName);
			if (previous != null) {
				previous.close();
			}
		}
		catch(Exception e) {
			LOGGER.severe("CLASSLOADER: could not open "+jarName);
		}

	}

	@Override
	public Class loadClass(String className) throws ClassNotFoundException { 


		try {
			if(loadedClasses.containsKey(className)) {
				LOGGER.info("CLASSLOADER: already loaded! "+className);
				return loadedClasses.get(className);
			}

			Class cl = null;
			if ((cl = findLoadedClass(className)) != null) {
				return cl;
			}

			//classes of the dynamic modules are defined from the jar by this loader itself
			if( className.contains("dynamic")) {
				try {
					// Maps the binary name to its jar entry path: "a.b.C" becomes "a/b/C.class".
					String clazzName = className.replace(".", "/") + ".class";
					JarEntry entry = jar.getJarEntry(clazzName);
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream(); 
					try (InputStream is = jar.getInputStream(entry)) {
						int nextValue = is.read();
						while (-1 != nextValue) { 
							byteStream.write(nextValue); 
							nextValue = is.read();
						} 
					}

					byte[] classByte = byteStream.toByteArray();

					// A null protection domain gives the class the loader's default domain.
					Class result = defineClass(className, classByte, 0, classByte.length, null);

					loadedClasses.put(className, result);

					return result;
				} 
				catch (Exception e) { 
				}
			}

		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		return super.loadClass(className);  
	} 

	/**
	 * Reads raw class bytes using the same name-to-entry mapping as loadClass. Any failure is
	 * rethrown as a ClassNotFoundException with no message or cause.
	 */
	public byte[] getClassByte(String className) throws ClassNotFoundException {
		try {
			String clazzName = className.replace(".", "/") + ".class";
			JarEntry entry = jar.getJarEntry(clazzName);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(); 
			try (InputStream is = jar.getInputStream(entry)) {
				int nextValue = is.read(); 
				while ( -1 != nextValue ) { 
					byteStream.write(nextValue); 
					nextValue = is.read(); 
				}
			}
			byte[] classByte = byteStream.toByteArray();
			return classByte;



		} catch (Exception e) {
			throw new ClassNotFoundException();

		} 
	}

	public void loadExternalClasses(){
		FindClass find = new FindClass();
		find.addLocations(jarName);
		find.addFile(".class");
		find.setRecurse(true);
		find.findFiles();

		//load all classes in the fqn_matches structure:
		try {
			Class<?> cls = Class.forName("java.lang.ClassLoader");
			// Looks up the protected defineClass(String, byte[], int, int) so it can be called on
			// another loader instance.
			Method m = cls.getDeclaredMethod("defineClass", new Class[] {String.class, byte[].class, int.class, int.class});
			m.setAccessible(true);

			for(String fqn : find.fqn_matches){
				try {
					// replace removes every occurrence of ".class", not just a trailing one.
					fqn = fqn.replace(".class", "");
					LOGGER.info("DYNAMIC: loading class from external jar: "+fqn);
					byte[] classBytes = getClassByte(fqn);
					// Invoking on the parent makes each class belong to the parent loader, not to
					// this one. A class that fails is logged and skipped, and the loop continues.
					m.invoke(this.getParent(), new Object[] {fqn, classBytes, 0, classBytes.length});
				} catch (Exception e) {
					LOGGER.info("ERROR: DYNAMIC: "+e.getMessage());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Builds a loader over a fixed jar with the system loader as parent and pushes all of its
	 * classes into that parent.
	 */
	public static void main(String[] args){
		DasuClassLoader d = new DasuClassLoader(ClassLoader.getSystemClassLoader(),"/Users/exampleuser/Library/Application Support/Vuze/plugins/dasu/DasuUiRulesModules_4.2.jar");
		d.loadExternalClasses();
	}

}
