/*
 * Base for the app tests, run under Robolectric. startApp starts the loopback catalogue server and
 * marks external storage as mounted. It then registers a lifecycle callback that points Config's
 * download and translate addresses at that server once MainActivity is created. Finally it builds
 * the activity and pumps the main looper through runUntil until tabs exist and the splash flag is
 * cleared. Subclasses call installModules before startApp, so the module files are already in the
 * app folder when the library first loads. stopApp runs after every test and resets the activity,
 * the server, Koin and the static caches in FileProvider and DBSdCard.
 */
package bible.lexicon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import bible.lexicon.stubs.CatalogueServer;
import bible.lexicon.ui.controls.NavigationDrawer;

/**
 * Starts the app the way its host does: Robolectric builds MainActivity from the manifest, with
 * LexiconApplication, and the main looper runs until the startup chain has removed the splash.
 * The catalogue and translation stand-ins (stubs/) run on loopback for the app to call.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Created lazily by server() and stopped in stopApp; JUnit makes a new test instance per
     * method, so each test gets its own server.
     */
    protected CatalogueServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Starts the stand-ins (once per test). */
    protected CatalogueServer server() throws Exception {
        // The nanoTime suffix gives each started server its own folder under the system temp
        // directory.
        if (server == null)
            server = CatalogueServer.start(new File(System.getProperty("java.io.tmpdir"), "lexicon-stubs-" + System.nanoTime()));
        return server;
    }

    /** Copies the stand-in's sample modules into the default app folder, as a download leaves them. */
    protected void installModules(String... identifiers) throws Exception {
        // Same folder the app scans for modules, under the external files dir; copies keep the
        // server's file names, such as endict_v1.0.db, which later code opens by that name.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "biblelexicon");
        dir.mkdirs();
        for (String identifier : identifiers) {
            File module = server().moduleFile(identifier);
            // REPLACE_EXISTING lets an identifier already present be installed again without an
            // exception.
            Files.copy(module.toPath(), new File(dir, module.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Builds and shows MainActivity, then runs it until the splash screen is gone. Config can only
     * be touched once MainActivity.onCreate has set MainActivity.hThis, so the app's addresses are
     * pointed at the stand-ins right after onCreate, before the main looper runs anything it posted.
     */
    protected MainActivity startApp() throws Exception {
        // Must run before the callback below, which reads the server field directly and would find
        // it null otherwise.
        server();
        // A device with its storage mounted, as the app expects (Robolectric reports it removed).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The callback fires for every activity created during the test, not only MainActivity,
        // and overwrites both Config addresses each time.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Runs after onCreate has returned, so Config is usable here and the addresses are set
            // before startup work reads them.
            @Override public void onActivityPostCreated(Activity a, Bundle b) {
                Config.downloadUrl = server.catalogueUrl();
                Config.translateUrl = server.translateUrl();
            }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The 60 s limit leaves room for the startup chain's background work to finish and remove
        // the splash.
        runUntil(() -> !activity.isSplashScreen && activity.tabs != null && activity.tabs.getCount() > 0, 60000);
        return activity;
    }

    /** Runs the main looper (and lets background tasks and timers run) until done, or fails. */
    public static void runUntil(BooleanSupplier done, long timeoutMs) {
        // A wall-clock deadline is used because idle() only runs main-looper tasks that are due;
        // background threads need real time, hence the 20 ms sleep between polls.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after each idle, so work the looper just ran is seen; a condition that is
            // already true costs one idle pass.
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the drawer row with this id. */
    protected void tapDrawer(int id) {
        // Rows are matched by DrawerMenuData.id, not by position, and the child view at the same
        // index is passed as the clicked view.
        ListView drawer = activity.findViewById(R.id.idDrawerList);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((NavigationDrawer.DrawerMenuData) drawer.getAdapter().getItem(i)).id == id) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + id);
    }

    @After
    public void stopApp() throws Exception {
        if (controller != null) {
            // A failure while tearing down is swallowed so that the server, Koin and static caches
            // below are still reset.
            try { controller.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        if (server != null) server.stop();
        // Koin's global context is stopped so the next test's LexiconApplication can start it
        // again.
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
        // Tests may switch debug mode on; resetting it keeps the flag from carrying into the next
        // test.
        Config.isDebug = false;
        // FileProvider keeps the app folders it resolved in a static cache; the next test has new ones.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // DBSdCard shares open databases by file path in a static list; the next test has new files.
        java.lang.reflect.Field opened = bible.lexicon.db.DBSdCard.class.getDeclaredField("opened");
        opened.setAccessible(true);
        // Setting the static list to null drops every database handle shared for this test's
        // files.
        opened.set(null, null);
    }
}
