package com.dradaza.manager;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/**
 * Starts the stand-in server (stubs/server) with its seed data on a free port for each test, as a
 * {@code @Rule}, and points the app's API.java at it through api.server and api.support.
 */
public class ServerRule extends ExternalResource {
    private StubServer server;

    @Override
    protected void before() throws Throwable {
        // A fresh server per test keeps one test's posts out of the next test's data.
        server = StubServer.start();
        System.setProperty("api.server", "http://127.0.0.1:" + server.port() + "/");
        System.setProperty("api.support", "http://127.0.0.1:" + server.port() + "/app/");
    }

    @Override
    protected void after() {
        // ExternalResource calls after() even when the test fails, so the port is always released.
        server.stop();
    }

    /** The running server: server().db() holds what the app has posted. */
    public StubServer server() {
        return server;
    }
}
