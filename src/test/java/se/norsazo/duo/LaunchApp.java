/*
 * Runs the app once by hand and records the screen it ends on. The launcher activity starts, and
 * the looper is pumped until that activity finishes or its splash logo disappears. Finishing means
 * it handed on to the next activity, which is then followed. A missing logo means it stayed to
 * show something else. show() then prints that screen's texts and saves its pixels.
 */
package se.norsazo.duo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.norsazo.duo.stubs.StubServer;

/**
 * The start command (README): runs the app from its launcher against the stand-in server on the
 * port of the default remote_config_url, prints the visible texts of the screen it reaches and
 * writes a screenshot to app/target/screenshot.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // Uses the fixed port 8631 instead of a free one, because nothing here overrides the app's
        // default config URL. try-with-resources closes the server when the run ends.
        try (StubServer server = new StubServer().start(8631)) {
            Activity screen = AppRunner.start(AppRunner.launcherIntent()).get();
            AppRunner.waitUntil(() -> screen.isFinishing() || screen.findViewById(R.id.splash_logo) == null);
            if (screen.isFinishing()) {
                Activity main = AppRunner.followNext(screen).get();
                // -Dduo.tab=settings (or profile) taps that tab of the bottom navigation first
                if (System.getProperty("duo.tab") != null) {
                    ((BottomNavigationView) main.findViewById(R.id.main_bottom_navigation)).setSelectedItemId(
                            main.getResources().getIdentifier("bottom_navigation_" + System.getProperty("duo.tab"), "id", main.getPackageName()));
                    // Idling the main looper lets the tab switch settle before the screen is
                    // captured.
                    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                }
                show(main);
            } else {
                show(screen);
            }
        }
    }

    static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts));
        // The bitmap takes the decor view's laid-out size, and Bitmap.createBitmap throws if
        // either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // This is a relative path, so it resolves against the working directory the run starts in.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT " + file.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown() is false when this view or any ancestor is hidden, so a hidden container drops
        // its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, and children are visited by index, so texts come out depth
        // first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
