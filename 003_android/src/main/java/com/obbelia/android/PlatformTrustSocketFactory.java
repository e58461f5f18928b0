/*
 * Apache HttpClient SSL socket factory whose plain and layered sockets come from its own TLS
 * context, which checks server chains with PlatformTrustManager.
 */
package com.obbelia.android;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

final class PlatformTrustSocketFactory extends SSLSocketFactory {

    private SSLContext sslContext;


    public PlatformTrustSocketFactory(KeyStore keyStore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
    {
        // The parent constructor takes the key store. The two createSocket overrides below take
        // their sockets from sslContext, not from the parent.
        super(keyStore);
        // Sockets come from this TLS context, whose only trust manager is PlatformTrustManager, which
        // checks server chains against the platform trust manager.
        sslContext = SSLContext.getInstance("TLS");

        TrustManager[] trustManagers = { new PlatformTrustManager() };

        // Null key managers and a null random source leave both to the provider's defaults.
        sslContext.init(null, trustManagers, null);
    }

    /**
     * Layers TLS over an already connected socket. With autoClose true, closing the TLS socket
     * also closes the underlying one.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    public Socket createSocket() throws IOException
    {
        return sslContext.getSocketFactory().createSocket();
    }
}
