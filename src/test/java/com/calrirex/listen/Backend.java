package com.calrirex.listen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appuadate.GetServerUrl;

import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** Test helper: the stub backend in-process, and waiting for answers on the main looper. */
public final class Backend {
    private Backend() {
    }

    /** Starts the stub server (once per JVM) on 8080, the port of the shipped chapters' mp3 paths. */
    public static String start() {
        try {
            String url = StubServer.start(8080);
            System.setProperty(GetServerUrl.PROPERTY, url);
            return url;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after 15 seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
