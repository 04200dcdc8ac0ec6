/*
 * Shared helper for the settings tests: it launches the app from its launcher activity, follows
 * the activity that this one starts to the main screen, and keeps each controller in a static
 * list. closeAll later finishes those screens and takes them off the default EventBus.
 * openSettingsTab and latestDialog advance Robolectric's main looper, so work queued by a click or
 * tab change has run before the caller looks at views or dialogs.
 */
package se.norsazo.duo.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;

/** Starts the app from its launcher against a fresh stand-in server, up to the main screen. */
final class MainScreen {
    /**
     * Holds only static helpers.
     */
    private MainScreen() {
    }

    /**
     * Static, so it outlives a single test; only closeAll empties it, and a test that skips
     * closeAll leaves its screens registered for the next one.
     */
    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

    /**
     * Each call starts a new app instance and adds one entry, so a test that calls it twice has
     * two main screens to close.
     */
    static DuoMainActivity start() {
        Activity splash = AppRunner.startFromLauncher();
        // The next activity started by the launcher activity is taken as the main screen, and the
        // cast below depends on that.
        ActivityController<? extends Activity> main = AppRunner.followNext(splash);
        STARTED.add(main);
        return (DuoMainActivity) main.get();
    }

    /** Closes the main screens that a test started; they leave the event bus as their onDestroy does. */
    static void closeAll() {
        for (ActivityController<? extends Activity> main : STARTED) {
            // Unregistering keeps later posts on the default bus from reaching screens left over
            // from earlier tests.
            main.get().finish();
            EventBus.getDefault().unregister(main.get());
        }
        STARTED.clear();
    }

    /** The user taps the Settings tab. */
    static void openSettingsTab(DuoMainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation)).setSelectedItemId(R.id.bottom_navigation_settings);
        // Runs the work queued by the tab selection so the settings views exist when the call
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last (an overlay or an alert), once the main looper has run its frames and delays for a second. */
    static Dialog latestDialog() {
        // Advancing the clock a full second lets delayed posts within that time run; if nothing
        // new was shown, the dialog returned is the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ShadowDialog.getLatestDialog();
    }
}
