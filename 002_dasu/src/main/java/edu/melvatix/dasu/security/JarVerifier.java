package edu.melvatix.dasu.security;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks that a jar is signed, whole, by a certificate that the client trusts.
 */
public class JarVerifier {

	/**
	 * Returns only when every entry of the jar (its signature files aside) is signed, unaltered,
	 * by a signer with a certificate in <code>trusted</code>; throws otherwise, saying why.
	 */
	public static void verify(String jarPath, KeyStore trusted) throws Exception {
		Set<Certificate> trustedCerts = new HashSet<Certificate>();
		for (String alias : Collections.list(trusted.aliases())) {
			if (trusted.getCertificate(alias) != null) {
				trustedCerts.add(trusted.getCertificate(alias));
			}
		}
		int signedEntries = 0;
		try (JarFile jar = new JarFile(jarPath, true)) {
			Enumeration<JarEntry> entries = jar.entries();
			byte[] buffer = new byte[8192];
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				// reading the whole entry checks its digest (a SecurityException when altered)
				try (InputStream in = jar.getInputStream(entry)) {
					while (in.read(buffer) != -1) {
					}
				}
				String name = entry.getName().toUpperCase();
				if (entry.isDirectory() || name.startsWith("META-INF/")
						&& (name.endsWith(".MF") || name.endsWith(".SF") || name.endsWith(".RSA")
								|| name.endsWith(".DSA") || name.endsWith(".EC"))) {
					continue;
				}
				if (!isTrusted(entry.getCodeSigners(), trustedCerts)) {
					throw new SecurityException(jarPath + ": entry " + entry.getName()
							+ " is not signed by a trusted certificate");
				}
				signedEntries++;
			}
		}
		if (signedEntries == 0) {
			throw new SecurityException(jarPath + ": no signed entries");
		}
	}

	private static boolean isTrusted(CodeSigner[] signers, Set<Certificate> trustedCerts) {
		if (signers != null) {
			for (CodeSigner signer : signers) {
				for (Certificate cert : signer.getSignerCertPath().getCertificates()) {
					if (trustedCerts.contains(cert)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
