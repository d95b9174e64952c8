/*
 * Produces SSL sockets from one TLS context, each limited to the same protocol and cipher-suite
 * lists fixed at construction. The constructor initialises the context first and only then builds
 * the suite list by querying that context's factory, so those steps must stay in that order. Every
 * createSocket overload delegates to the context's own factory and applies both lists before
 * returning the socket.
 */
package com.telmerex.wallet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLSSocketFactory for support of TLSv1.2
 */
public final class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Requesting the TLS context here can throw NoSuchAlgorithmException, which is why the
     * constructor declares it.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS"); //$NON-NLS-1$

    private String[] protocols;

    private String[] cipherSuites;

    /**
     * Constructor
     *
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        super();
        // Null arguments select the platform's default key managers, trust managers and random
        // source. An uninitialised context would make buildCipherSuites throw and fall back to its
        // fixed list.
        sslContext.init(null, null, null);
        // Setting a protocol name the platform lacks makes setEnabledProtocols throw
        // IllegalArgumentException on every createSocket.
        protocols = new String[]{"TLSv1.2", "TLSv1.1", "TLSv1"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        cipherSuites = buildCipherSuites();
    }

    /**
     * Keeps the preferred suites the platform supports, in preferred order, then appends the
     * renegotiation signalling value. If only TLS_RSA_WITH_AES_128_CBC_SHA and
     * TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA are supported, the result is the ECDHE one, then the RSA
     * one, then TLS_EMPTY_RENEGOTIATION_INFO_SCSV; with no match it holds only the signalling
     * value.
     */
    private String[] buildCipherSuites() {
        final String[] PREFERRED_CIPHER_SUITES = { //
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", //$NON-NLS-1$
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", //$NON-NLS-1$
                "TLS_RSA_WITH_AES_256_CBC_SHA", //$NON-NLS-1$
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", //$NON-NLS-1$
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", //$NON-NLS-1$
                "TLS_RSA_WITH_AES_128_CBC_SHA", //$NON-NLS-1$
        };

        String[] supportedCipherSuites = null;
        boolean errorOccurred = false;
        try {
            supportedCipherSuites = sslContext.getSocketFactory().getSupportedCipherSuites();
            // Sorting is required because binarySearch below gives defined results only on a
            // sorted array.
            Arrays.sort(supportedCipherSuites);
        }
        catch (Exception e) {
            errorOccurred = true;
        }

        // Any failure reading the supported list returns this fixed list unchecked against the
        // platform.
        if (errorOccurred) {
            return new String[]{"TLS_DHE_DSS_WITH_AES_128_CBC_SHA", //$NON-NLS-1$
                    "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", //$NON-NLS-1$
                    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", //$NON-NLS-1$
                    "TLS_DHE_RSA_WITH_AES_256_CBC_SHA", //$NON-NLS-1$
                    "TLS_RSA_WITH_AES_256_CBC_SHA256", //$NON-NLS-1$
                    "TLS_RSA_WITH_AES_256_CBC_SHA", //$NON-NLS-1$
                    "TLS_RSA_WITH_AES_128_CBC_SHA256", //$NON-NLS-1$
                    "TLS_RSA_WITH_AES_128_CBC_SHA", //$NON-NLS-1$
                    "TLS_EMPTY_RENEGOTIATION_INFO_SCSV" //$NON-NLS-1$
            };
        }

        List<String> cipherSuites = new ArrayList<String>();

        for (final String preferredSuite : PREFERRED_CIPHER_SUITES) {
            final int index = Arrays.binarySearch(supportedCipherSuites, preferredSuite);
            // A negative result is binarySearch's insertion point for an absent name, so only
            // exact matches are kept.
            if (index >= 0) {
                cipherSuites.add(preferredSuite);
            }
        }

        cipherSuites.add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV"); //$NON-NLS-1$

        return cipherSuites.toArray(new String[0]);
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int)
     */
    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        // Both lists are set before the handshake, which starts on first I/O or startHandshake, so
        // it uses only them.
        final SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
        ssl.setEnabledProtocols(protocols);
        ssl.setEnabledCipherSuites(cipherSuites);
        return ssl;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
        final SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
        ssl.setEnabledProtocols(protocols);
        ssl.setEnabledCipherSuites(cipherSuites);
        return ssl;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        final SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
        ssl.setEnabledProtocols(protocols);
        ssl.setEnabledCipherSuites(cipherSuites);
        return ssl;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
     */
    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        final SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
        ssl.setEnabledProtocols(protocols);
        ssl.setEnabledCipherSuites(cipherSuites);
        return ssl;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
     */
    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; with autoClose true, closing the
        // returned socket also closes s.
        final SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
        ssl.setEnabledProtocols(protocols);
        ssl.setEnabledCipherSuites(cipherSuites);
        return ssl;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
     */
    @Override
    public String[] getDefaultCipherSuites() {
        // Returns the field itself, so writing into the array changes the suites enabled on later
        // sockets.
        return cipherSuites;
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
     */
    @Override
    public String[] getSupportedCipherSuites() {
        // Reports the same restricted list as the defaults.
        return cipherSuites;
    }
}
