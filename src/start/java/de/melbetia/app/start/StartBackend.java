package de.melbetia.app.start;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import backendstub.BackendServer;

/**
 * Starts the backend stand-in on this machine before the first test or launch of the JVM runs, and
 * points the app's API setting (the system property api.base) at it, unless it is set already. It
 * runs before Robolectric creates the app, whose API base is read once.
 */
public class StartBackend extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        start();
    }

    public static synchronized String start() {
        if (System.getProperty("api.base") == null) {
            System.setProperty("api.base", BackendServer.start(0, null).getBaseUrl());
        }
        return System.getProperty("api.base");
    }
}
