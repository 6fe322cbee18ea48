package com.dravorio.demo;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.util.concurrent.Callable;

import shopserver.ShopServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in shop server for a test class and points the app at it. */
public abstract class ServerBackedTest {
    protected static ShopServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ShopServer.start(0);
        System.setProperty("dravorio.api.base", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("dravorio.api.base");
        server.stop();
    }

    /** Runs the main looper until the condition holds: HTTP answers arrive on it. */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            } catch (Exception e) {
                // Not there yet.
            }
        }
        fail("condition not reached in 10 s");
    }
}
