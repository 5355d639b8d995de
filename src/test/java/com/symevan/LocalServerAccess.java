/*
 * Wraps the package-private LocalServer in a public class so tests in other packages can read its
 * port and recorded requests and close it.
 */
package com.symevan;

import java.util.List;

/** The local HTTPS server for tests in other packages. */
public final class LocalServerAccess implements AutoCloseable {

    private final LocalServer server;

    public LocalServerAccess() throws Exception {
        server = new LocalServer();
    }

    public int port() {
        return server.port();
    }

    public List<String> requests() {
        return server.requests;
    }

    @Override
    public void close() {
        server.close();
    }
}
