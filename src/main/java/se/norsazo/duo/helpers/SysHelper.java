/*
 * Static device helpers: dp and pixel conversion through display density, margins on existing
 * layout params, screen sizes, opening other apps and store pages, and online, screen-awake and
 * installed-app checks. Every activity launch goes through startNewTask, which adds the new-task
 * flag whenever the context is not an Activity.
 */
package se.norsazo.duo.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import timber.log.Timber;

/**
 * Small helpers around the device: units, screen, network and other apps.
 */
public final class SysHelper {
    private static final String LOG_TAG = SysHelper.class.getSimpleName();

    private SysHelper() {
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Pixels are dp times density, so 10 dp at density 2.75 gives 27.5 px, which an int cast
        // truncates to 27.
        return dp * metrics(context).density;
    }

    public static float convertPixelsToDp(float px, Context context) {
        return px / metrics(context).density;
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        // Views whose layout params carry no margins are left unchanged; requestLayout makes new
        // margins take effect.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    public static int getScreenHeight() {
        // Resources.getSystem gives the system display metrics, which need not include the system
        // bars that getRealScreenSize counts.
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * The whole display, system bars included.
     */
    public static ScreenSize getRealScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics fills the metrics in place with the full display size.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return new ScreenSize(metrics.widthPixels, metrics.heightPixels);
    }

    public static void openPlayStoreForPackage(Context context, String packageName) {
        if (context == null || packageName == null) {
            return;
        }
        try {
            // The market scheme opens the store app; when no activity handles it, the same details
            // page is opened over HTTPS in a browser instead.
            startNewTask(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startNewTask(context, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * True when the active network has validated internet access.
     */
    public static boolean isOnline(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        // A missing connectivity service or missing capabilities both count as offline.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isScreenAwake(Activity activity) {
        if (activity == null) {
            return false;
        }
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // isInteractive is true while the device is ready for use, which includes the screen being
        // on.
        return pm != null && pm.isInteractive();
    }

    public static boolean isAppInstalledOnDevice(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            // Flags 0 asks only for basic package info; NameNotFoundException is how the package
            // manager reports an absent package.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the url in the app that handles it, restricted to packageName when one is given;
     * without a url the app's own launcher screen is opened.
     */
    public static void openAppWithUrl(Context context, String url, String packageName) {
        Intent intent;
        // A url takes precedence: the intent views it, restricted to packageName when one is
        // given, and the package's launcher is used only when the url is null.
        if (url != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (packageName != null) {
                intent.setPackage(packageName);
            }
        } else if (packageName != null) {
            // getLaunchIntentForPackage returns null for a package without a launcher activity,
            // which the null check below turns into no action.
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        } else {
            return;
        }
        if (intent == null) {
            return;
        }
        try {
            startNewTask(context, intent);
        } catch (ActivityNotFoundException e) {
            Timber.tag(LOG_TAG).w("no app for %s", url);
        }
    }

    private static void startNewTask(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static DisplayMetrics metrics(Context context) {
        // A null context falls back to system metrics, so the conversions still work without one.
        return context == null ? Resources.getSystem().getDisplayMetrics()
                : context.getResources().getDisplayMetrics();
    }
}
