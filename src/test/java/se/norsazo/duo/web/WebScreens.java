/*
 * Test helpers that drive the app under Robolectric the way a user would, then reach into the web
 * screens it shows. startMain resets the process-wide EventBus and marks the network online, then
 * launches the splash and waits until it finishes. It then takes the next screen's controller from
 * AppRunner.followNext and keeps it in mainController until close destroys it. The other helpers
 * start from a shown fragment: they find its first WebView, read the bridge registered as
 * "Android" and the last evaluated script from the shadow WebView, and advance the paused main
 * looper so posted work runs. close must run between tests, since mainController and the
 * OverlayManager singleton outlive a single test.
 */
package se.norsazo.duo.web;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.helpers.overlay.OverlayManager;

/**
 * Starts the app as its user does and reaches the web screens it shows: their WebView, the bridge
 * the screen gave its page (interface "Android"), and the JavaScript the app last ran in the page.
 */
public final class WebScreens {
    /** The main screen's controller, to move it through its lifecycle as Android would. */
    public static ActivityController<? extends Activity> mainController;

    private WebScreens() {
    }

    /** From the launcher (or the given intent to the launcher activity) to the main screen. */
    public static DuoMainActivity startMain(Intent launch) {
        // Runs before the splash starts, so every screen this launch creates subscribes to the new
        // default bus and not to the previous test's.
        freshEventBus();
        // Set before launch, so a connectivity check the app makes while starting already sees
        // internet capability.
        online();
        ActivityController<? extends Activity> splashController = AppRunner.start(launch);
        Activity splash = splashController.get();
        AppRunner.waitUntil(splash::isFinishing);
        mainController = AppRunner.followNext(splash);
        // The finished splash goes away as Android ends it, so the main screen alone keeps the app in the foreground.
        splashController.pause().stop().destroy();
        DuoMainActivity main = (DuoMainActivity) mainController.get();
        // Runs the work the new screen posted while it was created (100 ms of main-looper time)
        // before the caller inspects it.
        idle();
        return main;
    }

    /**
     * A new process has a new event bus: screens that other tests left open (and their pages)
     * no longer hear this test's events.
     */
    static void freshEventBus() {
        try {
            // Clearing the static field makes the next EventBus.getDefault() build a new bus, and
            // the old subscribers stay on the old one.
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field means tests cannot be kept apart, so setup fails at once instead of
            // going on with a shared bus.
            throw new AssertionError(e);
        }
    }

    /** The device's network reaches the internet. */
    public static void online() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The new capabilities start empty, and adding INTERNET and attaching them to the active
        // network makes the connectivity manager report an internet-capable network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    public static DuoMainActivity startMain() {
        return startMain(AppRunner.launcherIntent());
    }

    /** Closes the main screen, so that its subscribers and listeners leave the next test alone. */
    public static void close() {
        // Skips an activity that is already destroyed, so calling close twice, or after a test
        // ended the screen itself, does not run the lifecycle a second time.
        if (mainController != null && !mainController.get().isDestroyed()) {
            mainController.pause().stop().destroy();
        }
        mainController = null;
        // The overlay manager outlives the screen (one per process): no overlay stays active.
        OverlayManager.getInstance().overlayDismissed();
    }

    public static void idle() {
        // Advances the paused main looper by 100 ms and runs every task due in that window, while
        // later delayed work stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the load bar and the overlays' timers run out. */
    public static void idleLong() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    static WebView webView(Fragment screen) {
        // The search is depth-first, so with several web views the first in child order is
        // returned.
        WebView webView = find(screen.requireView(), WebView.class);
        assertNotNull("no web view in " + screen, webView);
        return webView;
    }

    public static ShadowWebView page(Fragment screen) {
        return shadowOf(webView(screen));
    }

    @SuppressWarnings("unchecked")
    public static <T> T bridge(Fragment screen) {
        Object bridge = page(screen).getJavascriptInterface("Android");
        assertNotNull("no bridge in " + screen, bridge);
        // This cast is unchecked, so a T that differs from the bridge's real class fails only at
        // the caller's assignment, with ClassCastException.
        return (T) bridge;
    }

    /** The system reports the page loaded (as the WebView does when the server answered). */
    public static void loaded(Fragment screen) {
        WebView webView = webView(screen);
        // Calls the screen's own WebViewClient with the last loaded URL, since the shadow WebView
        // loads nothing and fires no page events itself.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        idle();
    }

    /** The next script the app runs in the page (the main looper runs one task at a time). */
    static String nextScript(Fragment screen) {
        String before = page(screen).getLastEvaluatedJavascript();
        // Runs main-looper tasks one at a time until the last evaluated script changes, with a
        // limit of 100 tasks. If nothing new is evaluated, or the same script text runs again, the
        // old script is returned.
        for (int i = 0; i < 100 && Objects.equals(before, page(screen).getLastEvaluatedJavascript()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return page(screen).getLastEvaluatedJavascript();
    }

    public static String lastScript(Fragment screen) {
        // Unlike nextScript, this first runs all work due within 100 ms, so it gives the latest
        // script of that window, not the first new one.
        idle();
        return page(screen).getLastEvaluatedJavascript();
    }

    /** The topmost screen of the given class, or null. */
    public static <T extends Fragment> T screen(DuoMainActivity main, Class<T> type) {
        return screen(main.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T screen(List<Fragment> fragments, Class<T> type) {
        // A later match overwrites an earlier one. Example: with [host holding a match, direct
        // match] the direct match wins. With [direct match, host] the host's children are never
        // searched, because found is already set.
        T found = null;
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment)) {
                found = type.cast(fragment);
            } else if (fragment.isAdded() && found == null) {
                found = screen(fragment.getChildFragmentManager().getFragments(), type);
            }
        }
        return found;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // The root itself counts, so passing a WebView returns that WebView.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
