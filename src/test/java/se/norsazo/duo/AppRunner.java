/*
 * Boots the app in Robolectric and walks it from one activity to the next. server() has to run
 * before the first start, because it stores the config URL that the splash fetches. start()
 * creates the manifest's content providers once per Application, then builds and sets up the
 * activity its intent names. followNext() does the same with the intent that an activity started.
 * Tests move forward through waitUntil(), which keeps pumping the main looper.
 */
package se.norsazo.duo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.norsazo.duo.stubs.PlayServicesStandIn;
import se.norsazo.duo.stubs.StubServer;

/**
 * Starts the app as Android does: the manifest's application is already created by Robolectric,
 * the launcher intent comes from the package manager, and each activity the app starts is built
 * from the intent it started.
 */
public final class AppRunner {
    private AppRunner() {
    }

    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * The Application whose providers were last created. Robolectric makes a new Application for
     * each test, so this identity check creates the providers once per test, however many
     * activities that test starts.
     */
    private static Application providersStarted;

    /** Android creates the manifest's content providers as the process starts; Robolectric leaves that to the test. */
    @SuppressWarnings("unchecked")
    private static void startProviders() throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        if (providersStarted == app) {
            return;
        }
        providersStarted = app;
        // Runs before the loop, so it is in place before any manifest provider is created.
        PlayServicesStandIn.install();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider is loaded by class name and created with its ProviderInfo, so it
            // receives its manifest authority. A class that fails to load ends the start with an
            // AssertionError.
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    public static ActivityController<? extends Activity> start(Intent intent) {
        try {
            startProviders();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume and makes it visible, so
            // the returned controller holds a running screen.
            return Robolectric.buildActivity(activityClass, intent).setup();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A new stand-in server on a free port, with the app's remote config URL pointed at it. */
    public static StubServer server() throws IOException {
        StubServer server = new StubServer().start(0);
        DebugPreferences.setRemoteConfigUrl(server.url("/config"));
        return server;
    }

    /** Starts the app from its launcher and runs until the splash has loaded the config and handed on. */
    public static Activity startFromLauncher() {
        Activity splash = start(launcherIntent()).get();
        waitUntil(splash::isFinishing);
        return splash;
    }

    /** The activity that the given one started next, started in turn. */
    public static ActivityController<? extends Activity> followNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return start(next);
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 30 seconds of wall time. Each round idles the looper and then sleeps 10
        // ms, so a condition that never holds fails after at most about 3,000 rounds.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
