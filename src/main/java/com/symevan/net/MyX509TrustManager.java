/*
 * Wraps the first trust manager produced by the platform's default TrustManagerFactory for the
 * given key store and forwards every check to it, so certificate chains are judged against that
 * store's entries.
 */
package com.symevan.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 自定义证书管理类,按信任库校验证书链
 * 
 */
public class MyX509TrustManager implements X509TrustManager {

	private X509TrustManager trustManager = null;

	public MyX509TrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

		// A null key store makes the factory use the system default trust store.
		factory.init(keyStore);
		TrustManager[] trustManagers = factory.getTrustManagers();

		// The constructor fails when the factory yields no trust managers, and the first entry is
		// cast to X509TrustManager without a type check.
		if (trustManagers.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		this.trustManager = (X509TrustManager) trustManagers[0];
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}

}
