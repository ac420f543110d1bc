/*
 * Wraps a TLS socket factory from an SSLContext whose trust managers hold the platform's default
 * CAs, and applies one cipher suite list to every socket it makes. create is the only way to build
 * it; each createSocket overload asks the delegate for a socket and passes the result through
 * configure. cipherSuites is read at every creation, so changing it affects only sockets made
 * afterwards.
 */
package app.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS socket factory for the scanner's connections. The tree holds no pinned certificates, so
 * the server is checked against the platform's trusted CAs; cipherSuites, when set, limits the
 * suites every socket offers.
 */
public final class PinnedSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;
    /**
     * Null keeps the delegate's defaults; every suite named here must be supported, or
     * setEnabledCipherSuites throws IllegalArgumentException when a socket is created.
     */
    public String[] cipherSuites = null;

    private PinnedSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    public static PinnedSocketFactory create() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store selects the platform's trusted certificates.
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers, so the client presents no certificate; the null SecureRandom takes the
        // platform default.
        context.init(null, trustManagers, null);
        return new PinnedSocketFactory(context.getSocketFactory());
    }

    /**
     * Reads the platform's default factory, not this delegate, so the result ignores cipherSuites.
     */
    public static String[] defaultCipherSuites() {
        return ((SSLSocketFactory) SSLSocketFactory.getDefault()).getDefaultCipherSuites();
    }

    private Socket configure(Socket socket) {
        // The suites are set before any handshake, so the first connection already uses the
        // restriction; sockets that are not SSLSockets pass through unchanged.
        if (this.cipherSuites != null && socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledCipherSuites(this.cipherSuites);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Returns the field's own array, not a copy, when a restriction is set.
        return this.cipherSuites != null ? this.cipherSuites : this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the connected socket s; with autoClose, closing the TLS socket closes s
        // too.
        return configure(this.delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        return configure(this.delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return configure(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configure(this.delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configure(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configure(this.delegate.createSocket(address, port, localAddress, localPort));
    }
}
