/*
 * X509TrustManager that checks server chains with the platform's default trust manager. That
 * manager is found once, at construction, from a TrustManagerFactory using the default algorithm.
 */
package com.obbelia.android;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PlatformTrustManager implements X509TrustManager {

    // Platform trust manager that server certificates are checked against.
    private final X509TrustManager systemTrustManager;

    PlatformTrustManager() {
        X509TrustManager found = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            factory.init((KeyStore) null);
            // Takes the first X509TrustManager the factory returns. If there is none, or the
            // factory throws, systemTrustManager stays null.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                    break;
                }
            }
        } catch (GeneralSecurityException e) {
            found = null;
        }
        systemTrustManager = found;
    }

    public void checkClientTrusted(
            X509Certificate[] chain,
            String authType) {
    }

    public void checkServerTrusted(
            X509Certificate[] chain,
            String authType) throws CertificateException {
        // Without a platform manager every server chain is rejected, so connections fail instead
        // of going unchecked.
        if (systemTrustManager == null) {
            throw new CertificateException("No system trust manager available");
        }
        systemTrustManager.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array when no platform manager exists, matching the reject-all check
        // above.
        return systemTrustManager != null ? systemTrustManager.getAcceptedIssuers() : new X509Certificate[0];
    }
}
