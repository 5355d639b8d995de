/*
 * Checks client and server chains the same way: first each certificate's dates against the current
 * time, then the wrapped MyX509TrustManager built with a null argument. The wrapped manager is
 * asked only once every date check has passed, and it also supplies the accepted issuers.
 */
package com.symevan.net;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager of MySSLSocketFactory: each certificate of the chain must be within its
 * validity dates, and the chain must pass the phone's trust store.
 */
public class ValidityTrustManager implements X509TrustManager {

    private final X509TrustManager trusted;

    public ValidityTrustManager(MySSLSocketFactory factory) throws KeyStoreException, NoSuchAlgorithmException {
        trusted = new MyX509TrustManager(null);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkValidity(chain);
        trusted.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkValidity(chain);
        trusted.checkServerTrusted(chain, authType);
    }

    private static void checkValidity(X509Certificate[] chain) throws CertificateException {
        // A null or empty chain fails here, before the wrapped manager sees it.
        if (chain == null || chain.length == 0) {
            throw new CertificateException("no certificate");
        }
        for (X509Certificate certificate : chain) {
            // Throws CertificateExpiredException or CertificateNotYetValidException, both
            // CertificateExceptions, for the first certificate outside its dates.
            certificate.checkValidity();
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trusted.getAcceptedIssuers();
    }
}
