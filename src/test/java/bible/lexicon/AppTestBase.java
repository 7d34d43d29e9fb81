package bible.lexicon;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import bible.lexicon.stubs.CatalogueServer;

/**
 * Starts the app the way its host does: Robolectric builds MainActivity from the manifest, with
 * LexiconApplication, and the main looper runs until the startup chain has removed the splash.
 * The catalogue and translation stand-ins (stubs/) run on loopback for the app to call.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected CatalogueServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Starts the stand-ins (once per test) and points the app's addresses at them. */
    protected CatalogueServer server() throws Exception {
        if (server == null) {
            server = CatalogueServer.start(new File(System.getProperty("java.io.tmpdir"), "lexicon-stubs-" + System.nanoTime()));
            Config.downloadUrl = server.catalogueUrl();
            Config.translateUrl = server.translateUrl();
        }
        return server;
    }

    /** Builds and shows MainActivity, then runs it until the splash screen is gone. */
    protected MainActivity startApp() throws Exception {
        server();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        runUntil(() -> !activity.isSplashScreen && activity.tabs != null && activity.tabs.getCount() > 0, 60000);
        return activity;
    }

    /** Runs the main looper (and lets background tasks and timers run) until done, or fails. */
    public static void runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    @After
    public void stopApp() {
        if (controller != null) {
            try { controller.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        if (server != null) server.stop();
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }
}
