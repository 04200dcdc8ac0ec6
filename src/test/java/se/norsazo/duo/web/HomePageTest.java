/*
 * Exercises the home tab's web page from the native side: it starts the main activity against the
 * StubServer, takes the home fragment and its bridge, and calls bridge methods as the page's
 * scripts would. Answers are read back as the last script the home page evaluated, each calling
 * svtDuoCallbackHandler with the request's callback reference and either data or an error. Device
 * effects are checked through Robolectric shadows of the window, vibrator, package manager,
 * permissions and started activities, and the web chrome client is called directly for file
 * choosers and page permission requests.
 */
package se.norsazo.duo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoApp;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.events.AppLoadedEvent;
import se.norsazo.duo.stubs.CollectorStub;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.web.duocom.NonOverlayDuoComBridge;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;

/** The home tab's page and the bridge commands that only touch the app and the device. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    private StubServer server;
    private DuoMainActivity main;
    private HomeWebViewFragment home;
    private NonOverlayDuoComBridge bridge;

    @Before
    public void start() throws IOException {
        // The server is started before the main activity, whose home tab loads the index page.
        server = AppRunner.server();
        main = WebScreens.startMain();
        home = WebScreens.screen(main, HomeWebViewFragment.class);
        bridge = WebScreens.bridge(home);
    }

    @After
    public void stop() throws IOException {
        WebScreens.close();
        server.close();
    }

    @Test
    public void homeTabLoadsIndexAndHandsThePageItsInitData() throws Exception {
        // The index is loaded with an extra request header, and the web view's user agent ends
        // with an app suffix.
        assertEquals(DuoApp.getUrls().getIndex(), WebScreens.page(home).getLastLoadedUrl());
        assertEquals("duo", WebScreens.page(home).getLastAdditionalHttpHeaders().get("svt-application"));
        assertTrue(WebScreens.webView(home).getSettings().getUserAgentString().endsWith(" SVTDuo/8.6.4"));

        // Once the page has loaded, the last script is a javascript: URL assigning the init data;
        // stripping the prefix leaves plain JSON whose platform, major version, device id and
        // method list are checked.
        WebScreens.loaded(home);
        String script = WebScreens.lastScript(home);
        String prefix = "javascript:window.svtDuoInitData = ";
        assertTrue(script, script.startsWith(prefix));
        JSONObject init = new JSONObject(script.substring(prefix.length()));
        assertEquals("android", init.getString("platform"));
        assertEquals(8, init.getJSONObject("appVersion").getInt("major"));
        assertEquals(DuoApp.getDevicePreferences().getDeviceId(), init.getString("deviceIdentifier"));
        assertTrue(init.getJSONArray("availableMethods").toString().contains("\"setStatusBarColor\""));
    }

    @Test
    public void loadBarWaitsForViewReady() {
        // A finished page load alone, even after a long idle, neither posts the sticky
        // AppLoadedEvent nor hides the load bar cover; only the page's viewReady call does both.
        WebScreens.loaded(home);
        WebScreens.idleLong();
        assertNull(EventBus.getDefault().getStickyEvent(AppLoadedEvent.class));
        assertEquals(View.VISIBLE, home.requireView().findViewById(R.id.loadBarCover).getVisibility());

        bridge.viewReady("{}");
        WebScreens.idleLong();
        assertNotNull(EventBus.getDefault().getStickyEvent(AppLoadedEvent.class));
        assertEquals(View.GONE, home.requireView().findViewById(R.id.loadBarCover).getVisibility());
    }

    @Test
    public void statusBarColorIsSetOrRefused() {
        // A six-digit colour is applied with full alpha, so #112233 becomes 0xFF112233, and the
        // answer carries empty data under reference c1.
        bridge.setStatusBarColor("{\"duoComCallbackReference\":\"c1\",\"color\":\"#112233\",\"contentMode\":\"dark\"}");
        assertEquals("javascript: if (window.svtDuoCallbackHandler) { window.svtDuoCallbackHandler(\"c1\", {\"data\":{}});}",
                WebScreens.lastScript(home));
        assertEquals(0xFF112233, main.getWindow().getStatusBarColor());

        // The #fff call is refused with INVALID_FORMAT, and the status bar keeps the earlier
        // colour.
        bridge.setStatusBarColor("{\"duoComCallbackReference\":\"c2\",\"color\":\"#fff\",\"contentMode\":\"light\"}");
        assertTrue(WebScreens.lastScript(home).contains("\"c2\", {\"error\":{\"type\":\"INVALID_FORMAT\""));
        assertEquals(0xFF112233, main.getWindow().getStatusBarColor());
    }

    @Test
    public void customEventReachesHelixWithItsValuesOrIsRefused() {
        // The whole number 3 reaches the collector as 3.0 while text passes through as it is; the
        // test waits for the collector, which gets the event later than the page gets its answer.
        bridge.trackCustomEvent("{\"duoComCallbackReference\":\"t\",\"type\":\"quiz\",\"name\":\"answer\","
                + "\"eventValues\":{\"score\":3,\"team\":\"röd\"}}");
        assertTrue(WebScreens.lastScript(home).contains("(\"t\", {\"data\":{}})"));
        AppRunner.waitUntil(() -> !server.collector.named("answer").isEmpty());
        assertEquals("3.0", CollectorStub.value(server.collector.named("answer").get(0), "score"));
        assertEquals("röd", CollectorStub.value(server.collector.named("answer").get(0), "team"));

        // A call with only a name, no type or values, is refused with INVALID_OPTIONS.
        bridge.trackCustomEvent("{\"duoComCallbackReference\":\"u\",\"name\":\"answer\"}");
        assertTrue(WebScreens.lastScript(home).contains("\"u\", {\"error\":{\"type\":\"INVALID_OPTIONS\""));
    }

    @Test
    public void activeModeKeepsTheScreenOnUntilDisabled() {
        // The screen-on flag is changed through the main looper, so the test idles before reading
        // the window flags.
        bridge.enableActiveMode("{}");
        WebScreens.idle();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // This answer holds the flag directly instead of under a data object.
        bridge.isActiveModeEnabled("{\"duoComCallbackReference\":\"a\"}");
        assertTrue(WebScreens.lastScript(home).contains("(\"a\", {\"isActiveModeEnabled\":true})"));

        bridge.disableActiveMode("{}");
        WebScreens.idle();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void vibrateAndToastReachTheDevice() {
        // vibrate takes no options and vibrates for 500 ms; showToast takes plain text, not JSON.
        bridge.vibrate("{}");
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        bridge.showToast("Hej");
        assertEquals("Hej", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherAppsAreFoundOpenedAndOfferedInTheStore() {
        // Installing a package in the shadow package manager makes the installed check see it; the
        // store link uses the market scheme with the package id, and switching to an app only has
        // to start some activity.
        PackageInfo other = new PackageInfo();
        other.packageName = "se.other.app";
        shadowOf(main.getPackageManager()).installPackage(other);

        bridge.isAppInstalled("{\"duoComCallbackReference\":\"i\",\"android\":\"se.other.app\"}");
        assertTrue(WebScreens.lastScript(home).contains("(\"i\", {\"isAppInstalled\":true})"));
        bridge.isAppInstalled("{\"duoComCallbackReference\":\"j\",\"android\":\"se.missing.app\"}");
        assertTrue(WebScreens.lastScript(home).contains("(\"j\", {\"isAppInstalled\":false})"));

        bridge.openAppInStore("{\"android\":\"se.missing.app\"}");
        Intent store = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=se.missing.app", store.getData().toString());

        bridge.switchToApp("{\"android\":\"otherapp://start\",\"packageName\":\"se.other.app\"}");
        assertNotNull(shadowOf(main.getApplication()).getNextStartedActivity());
    }

    @Test
    public void itemsAreStoredReadAndRemoved() {
        // setItem answers with the stored value; after removeItem the next getItem answer no
        // longer holds it.
        bridge.setItem("{\"duoComCallbackReference\":\"s\",\"key\":\"score\",\"value\":\"42\"}");
        assertTrue(WebScreens.lastScript(home).contains("(\"s\", {\"data\":{\"value\":\"42\"}})"));
        bridge.getItem("{\"duoComCallbackReference\":\"g\",\"key\":\"score\"}");
        assertTrue(WebScreens.lastScript(home).contains("(\"g\", {\"data\":{\"value\":\"42\"}})"));

        bridge.removeItem("{\"duoComCallbackReference\":\"r\",\"key\":\"score\"}");
        bridge.getItem("{\"duoComCallbackReference\":\"h\",\"key\":\"score\"}");
        assertFalse(WebScreens.lastScript(home).contains("42"));
    }

    @Test
    public void cameraPermissionIsReportedAskedAndAnswered() {
        // Before any request the state is notDetermined. The request code is taken from the
        // shadow's last permission request and a denial is fed back by hand, which the page hears
        // as CAMERA_PERMISSION_DENIED under reference q.
        bridge.getCameraPermissionState("{\"duoComCallbackReference\":\"p\"}");
        assertTrue(WebScreens.lastScript(home).contains("{\"data\":{\"state\":\"notDetermined\"}}"));

        bridge.requestCameraPermission("{\"duoComCallbackReference\":\"q\"}");
        int requestCode = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(WebScreens.lastScript(home).contains("\"q\", {\"error\":{\"type\":\"CAMERA_PERMISSION_DENIED\""));

        // With the permission already held, a new request answers straight away with empty data,
        // and the state reads approved.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge.requestCameraPermission("{\"duoComCallbackReference\":\"r\"}");
        assertTrue(WebScreens.lastScript(home).contains("(\"r\", {\"data\":{}})"));
        bridge.getCameraPermissionState("{\"duoComCallbackReference\":\"s\"}");
        assertTrue(WebScreens.lastScript(home).contains("{\"data\":{\"state\":\"approved\"}}"));
    }

    @Test
    public void fileChooserHandsThePageTheChosenFile() {
        // Granting the camera first lets the chooser open without a permission prompt;
        // onShowFileChooser returning true means the app takes on answering the callback.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        ValueCallback<Uri[]> callback = chosen::set;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        assertTrue(WebScreens.page(home).getWebChromeClient().onShowFileChooser(WebScreens.webView(home), callback, params));
        WebScreens.idle();

        // The chooser was started for a result; delivering RESULT_OK with a picked URI through the
        // shadow hands the page an array holding that URI.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/picture/7");
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, chosen.get()[0]);
    }

    @Test
    public void fileChooserAnswersARefusedCameraAndPicksByAnExtension() {
        WebChromeClient client = WebScreens.page(home).getWebChromeClient();
        // Starts as an empty array, so null afterwards proves the callback was called, with null,
        // once the camera was refused for a capture input.
        AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
        assertTrue(client.onShowFileChooser(WebScreens.webView(home), chosen::set, fileInput(true, "image/*")));
        int requestCode = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(chosen.get());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the camera held and no capture, the accepted extension .pdf becomes the
        // application/pdf type of the picker wrapped in the started chooser's EXTRA_INTENT.
        client.onShowFileChooser(WebScreens.webView(home), chosen::set, fileInput(false, ".pdf"));
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", picker.getType());
    }

    /** A page's file input with one accepted type; capture asks for the camera directly. */
    private static WebChromeClient.FileChooserParams fileInput(boolean capture, String accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{accept}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
    }

    @Test
    public void badJsonIsDroppedWithoutAnswerAsNoCallbackReferenceCanBeRead() {
        // Each call carries text that cannot be read as a JSON object, from a cut-off object to an
        // array and plain text, so no reference can be read and nothing is answered: the last
        // script, sub-app state, overlay fragment and started activities all stay as they were.
        WebScreens.loaded(home);
        String before = WebScreens.lastScript(home);
        bridge.launchSubApp("{\"duoComCallbackReference\":\"b2\",\"subAppData\":{");
        bridge.presentModalWebView("not json");
        bridge.shareToSMS("[\"b3\"]");
        bridge.storeLocallyGeneratedAvatar("{\"duoComCallbackReference\":");
        bridge.isAppInstalled("{\"android\"");
        WebScreens.idleLong();
        assertEquals(before, WebScreens.lastScript(home));
        assertFalse(main.isSubAppActive());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("overlay"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pagesCameraRequestIsGrantedOnlyWhenTheAppHoldsTheCamera() {
        AtomicReference<String> answer = new AtomicReference<>();
        // A page asking for video capture from the index origin; grant and deny record what the
        // app decided.
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(DuoApp.getUrls().getIndex()); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer.set("granted " + resources[0]); }
            @Override public void deny() { answer.set("denied"); }
        };
        // While the app lacks the camera it requests the runtime permission and denies the page
        // once that is refused.
        WebScreens.page(home).getWebChromeClient().onPermissionRequest(request);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        int requestCode = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied", answer.get());

        // Once the app holds the camera, the page's request is granted at once with video capture,
        // with no permission result fed back.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WebScreens.page(home).getWebChromeClient().onPermissionRequest(request);
        assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, answer.get());
    }
}
