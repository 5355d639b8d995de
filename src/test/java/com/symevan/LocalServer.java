package com.symevan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** An HTTPS server on 127.0.0.1 with the build's test certificate; it keeps every request. */
final class LocalServer implements AutoCloseable {

    /**
     * Entries look like "GET /path?query" or "POST /path body". The server's threads write them
     * and the test thread reads them, hence the copy-on-write list.
     */
    final List<String> requests = new CopyOnWriteArrayList<String>();
    private final HttpsServer server;
    /**
     * Volatile so a reply set by the test thread is seen by the next request handled on a server
     * thread.
     */
    private volatile String reply = "ok";
    private final java.util.Map<String, String> replies = new java.util.concurrent.ConcurrentHashMap<String, String>();

    LocalServer() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate without checking
        // clients' certificates.
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, read back through port(); a backlog of 0
        // takes the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void reply(String body) {
        reply = body;
    }

    /** The body for one path; other paths get the general reply. */
    void reply(String path, String body) {
        replies.put(path, body);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        // The body is read in full before answering; an empty body adds nothing after the URI in
        // the record.
        byte[] posted = exchange.getRequestBody().readAllBytes();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + (posted.length > 0 ? " " + new String(posted, StandardCharsets.UTF_8) : ""));
        // Looked up by path alone, so a query string does not change which reply is chosen.
        String text = replies.get(exchange.getRequestURI().getPath());
        byte[] body = (text != null ? text : reply).getBytes(StandardCharsets.UTF_8);
        // The exact length is sent as a fixed Content-Length, and closing the stream ends the
        // exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
