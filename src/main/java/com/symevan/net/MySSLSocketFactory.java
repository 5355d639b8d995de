/*
 * Adapts the Apache HttpClient SSLSocketFactory so that both socket-creating methods build sockets
 * from its own TLS SSLContext instead of the parent's. The context is initialised with no key
 * managers, one ValidityTrustManager built around this factory, and the default random source. The
 * truststore goes only to the superclass constructor.
 */
package com.symevan.net;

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

/**
 * SSL socket factory whose sockets come from a TLS context using a custom trust manager.
 */
@SuppressWarnings("deprecation")
public class MySSLSocketFactory extends SSLSocketFactory {

	private SSLContext sslContext;

	public MySSLSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		sslContext = SSLContext.getInstance("TLS");
		TrustManager trustManager = new ValidityTrustManager(this);
		sslContext.init(null, new TrustManager[] { trustManager }, null);
	}

	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
	
	/**
	 * Every instance equals every other, and hashCode returns one class-wide value to match, so
	 * all instances act as one key in hash-based collections.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj.getClass().equals(MySSLSocketFactory.class)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return MySSLSocketFactory.class.hashCode();
	}
}
