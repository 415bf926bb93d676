/*
 * Builds an SSL socket factory whose trust rests only on the certificates copied out of the given
 * key stores, and passes every socket and cipher-suite call on to that inner factory. The
 * constructor gathers the certificates into one in-memory store, hands it to a trust manager of
 * the platform's default algorithm, and starts a TLS context with those trust managers.
 */
package edu.melvatix.cs.aqualab.cattle.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * An SSL socket factory that trusts exactly the certificates held in the given key stores, such
 * as the self-signed certificate of a report server.
 */
public class SelfSignedSSLSocketFactory extends SSLSocketFactory {

    /**
     * Set once in the constructor; every overridden method delegates to it.
     */
    private final SSLSocketFactory mFactory;

    public SelfSignedSSLSocketFactory(List<KeyStore> trusted)
            throws KeyManagementException, NoSuchAlgorithmException {
        try {
            KeyStore all = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store, which must happen before any
            // entry can be added.
            all.load(null, null);
            int n = 0;
            for (KeyStore ks : trusted) {
                for (String alias : Collections.list(ks.aliases())) {
                    Certificate cert = ks.getCertificate(alias);
                    if (cert != null) {
                        // Aliases with no certificate are skipped. Each kept certificate gets a
                        // new alias, such as trusted0 or trusted1, so aliases repeated across
                        // stores cannot overwrite one another.
                        all.setCertificateEntry("trusted" + (n++), cert);
                    }
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(all);
            SSLContext context = SSLContext.getInstance("TLS");
            // Only the trust managers are supplied here; the null random source lets the provider
            // use its default.
            context.init(null, tmf.getTrustManagers(), null);
            mFactory = context.getSocketFactory();
        } catch (KeyStoreException | IOException | CertificateException e) {
            // Key store, I/O and certificate failures are wrapped so callers only see the two
            // declared exceptions.
            throw new KeyManagementException(e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return mFactory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return mFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return mFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return mFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return mFactory.createSocket(address, port, localAddress, localPort);
    }
}
