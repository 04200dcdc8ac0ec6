/*
 * Hosts the bottom navigation and a fragment container. Each tab's fragment, tagged "tab" plus its
 * item id, is made once and then hidden or shown, while sub-apps and external pages are added
 * above it on the back stack. Links from pushes and deep links pick a tab and a route. Push events
 * wait in mPendingEvents until the sticky AppLoadedEvent shows the page is ready. EventBus events
 * from the web layer open, close and decorate these views, and permission requests and file
 * choosers reach their callers through request codes kept until Android's result arrives.
 */
package se.norsazo.duo;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import se.norsazo.duo.analytics.SVTAnalyticsManager;
import se.norsazo.duo.connect.DuoConnectHelper;
import se.norsazo.duo.enums.MenuState;
import se.norsazo.duo.events.ActiveModeEvent;
import se.norsazo.duo.events.AppLoadedEvent;
import se.norsazo.duo.events.CloseViewEvent;
import se.norsazo.duo.events.HiddenFeatureEvent;
import se.norsazo.duo.events.LaunchModalWebviewEvent;
import se.norsazo.duo.events.LaunchSubAppEvent;
import se.norsazo.duo.events.LoadURLRequestEvent;
import se.norsazo.duo.events.NotificationEvent;
import se.norsazo.duo.events.SubAppNeedsNewerDuoVersionEvent;
import se.norsazo.duo.events.TriggerFeedbackEvent;
import se.norsazo.duo.fragments.SettingsWrapperFragment;
import se.norsazo.duo.helpers.LinkHelpers;
import se.norsazo.duo.helpers.SentryHelper;
import se.norsazo.duo.helpers.ShareHelper;
import se.norsazo.duo.helpers.SharedUserPrefs;
import se.norsazo.duo.helpers.auth.DuoAuthDeepLinkHelper;
import se.norsazo.duo.helpers.notifications.NotificationPresenter;
import se.norsazo.duo.helpers.overlay.OverlayManager;
import se.norsazo.duo.helpers.sound.SoundManager;
import se.norsazo.duo.helpers.swish.SwishTransactionManager;
import se.norsazo.duo.ui.MenuStateViewModel;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.ui.NavigationBarView;
import se.norsazo.duo.ui.SettingsNavigationViewModel;
import se.norsazo.duo.web.duocom.DuoComCallbackResponse;
import se.norsazo.duo.web.fragments.DuoWebViewFragment;
import se.norsazo.duo.web.fragments.ExternalContentWebViewFragment;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;
import se.norsazo.duo.web.fragments.ProfileWebViewFragment;
import se.norsazo.duo.web.fragments.SubAppWebViewFragment;
import se.norsazo.duo.web.fragments.WebViewFragment;

/**
 * The screen that hosts everything: the bottom navigation over the tabs Profile, Home and
 * Settings, and the permission and file-chooser round trips that its web screens ask for.
 */
public class DuoMainActivity extends AppCompatActivity {
    /** Request code 1 belongs to the microphone request of audio sync (PermissionHelper). */
    private static final int FIRST_PERMISSION_REQUEST_CODE = 100;
    /**
     * Kept well above the permission codes, which start at 100 and count up; onActivityResult
     * matches only this code for the file chooser.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 25000;
    /** The push's action for a notification that carries a link (DuoFirebaseMessagingService). */
    private static final String ACTION_OPEN_DUOLINK = "DUO_ACTION_OPEN_DUOLINK";
    /**
     * Back-stack names for views put on top by showOnTop; tab fragments are tagged "tab" plus
     * their item id instead.
     */
    private static final String TAG_SUB_APP = "subApp";
    private static final String TAG_EXTERNAL = "external";

    private NavigationBarView mNavigationBar;
    /**
     * Holds each pending permission request's handler by its request code. The entry is removed
     * when the result arrives, so the handler is called once.
     */
    private final SparseArray<PermissionsResultHandler> mPermissionHandlers = new SparseArray<>();
    /**
     * Grows by one per request, so two requests in flight never share a code or a handler.
     */
    private int mNextPermissionRequestCode = FIRST_PERMISSION_REQUEST_CODE;
    /**
     * At most one chooser waits for a result; showFileChooser answers an older one with null
     * before replacing it.
     */
    private ValueCallback<Uri[]> mFileChooserCallback;
    private final SVTAnalyticsManager mAnalyticsManager = new SVTAnalyticsManager();
    private MenuStateViewModel mMenuStateViewModel;
    /**
     * The one full-screen dialog showing, or null; showFullScreenDialog and hideFullScreenDialog
     * keep it up to date.
     */
    private Dialog mFullScreenDialog;
    private AlertDialog mNonCancelableDialog;
    /**
     * Set when a request includes RECORD_AUDIO and cleared in onResumeFragments, so it covers only
     * the pause that the permission dialog causes.
     */
    private boolean mIsRequestingMicPermission;
    /** A deep link's page for a tab that is not made yet, by tab. */
    private final SparseArray<String> mTabUrls = new SparseArray<>();
    /** A push's events, sent to the shown page once it has loaded. */
    private String mPendingEvents;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!DuoApp.isRemoteConfigInitialized()) {
            // Android may restore this screen in a new process: the splash loads the config first.
            startActivity(new Intent(getIntent()).setClass(this, DuoSplashActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_duo_main);
        // Scoped to this activity, so the menu state lasts through configuration changes of this
        // screen.
        mMenuStateViewModel = new ViewModelProvider(this).get(MenuStateViewModel.class);
        // The overlay manager gets this activity before anything below can show an overlay.
        OverlayManager.getInstance().setCurrentActivityAndContext(this);
        OverlayManager.getInstance().registerEventBus();
        SVTAuth.getInstance().initialize(this, getSupportFragmentManager());
        DuoApp.registerUserChangeListeners();
        mNavigationBar = findViewById(R.id.main_bottom_navigation);
        mNavigationBar.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });
        // openLink runs before the first showTab. That way a link's page is already stored in
        // mTabUrls, or its tab selected, when the selected tab is made.
        openLink(getIntent());
        showTab(mNavigationBar.getSelectedItemId());
        SoundManager.getInstance().initialize();
        SwishTransactionManager.getInstance().initialize(this);
        DuoConnectHelper.start(this);
        // EventBus hands a sticky AppLoadedEvent posted earlier to onAppLoaded as soon as this
        // screen registers, so pending events are not lost.
        EventBus.getDefault().register(this);
        // When the saved setting is on, the memory overlay shows at start.
        if (SharedUserPrefs.Companion.getInstance().getHiddenFeatureMemoryOverlay()) {
            onHiddenFeatureEvent(HiddenFeatureEvent.MEMORY_INFO_SHOW);
        }
        // Runs for any launch intent with data, including links that openLink has already handled.
        handleAuthDeepLink(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        SVTAuth.getInstance().onLifeCycleStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SVTAuth.getInstance().onLifeCycleStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent returns the newest intent from now on.
        setIntent(intent);
        openLink(intent);
        handleAuthDeepLink(intent);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The pause for the microphone dialog is over once the screen resumes.
        mIsRequestingMicPermission = false;
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no event reaches the screen while it is torn down.
        EventBus.getDefault().unregister(this);
        hideFullScreenDialog();
        if (mNonCancelableDialog != null) {
            mNonCancelableDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * A push's link (action DUO_ACTION_OPEN_DUOLINK, extras link and events) or a deep link's URI:
     * the tab it names is shown, a web tab at the link's route; the events go to the shown page.
     */
    private void openLink(Intent intent) {
        // A push carries its link in the link extra, and any other intent uses its data URI. An
        // intent with neither gives null.
        String link = ACTION_OPEN_DUOLINK.equals(intent.getAction()) ? intent.getStringExtra("link")
                : intent.getData() != null ? intent.getData().toString() : null;
        String events = intent.getStringExtra("events");
        // Only an intent that carries events replaces the pending ones; a link without events
        // leaves earlier ones waiting.
        if (events != null) {
            mPendingEvents = events;
        }
        String duoLink = LinkHelpers.getDuoLinkFromUri(link);
        if (duoLink != null) {
            // Cuts the scheme and :// off the front. For example, <scheme>://profil/badges?x=1
            // gives route profil/badges?x=1, and splitting at the first /, ? or # gives section
            // profil.
            String route = duoLink.substring((AppConstants.DEEP_LINK_URL_SCHEME + "://").length());
            String section = route.split("[/?#]", 2)[0];
            // Sections profil and installningar pick the profile and settings tabs; any other
            // section, an empty one included, picks home.
            int tab = "profil".equals(section) ? R.id.bottom_navigation_profile
                    : "installningar".equals(section) ? R.id.bottom_navigation_settings : R.id.bottom_navigation_home;
            // Only the profile tab uses the profile URL; home and settings use the index URL.
            String base = tab == R.id.bottom_navigation_profile ? DuoApp.getUrls().getProfile() : DuoApp.getUrls().getIndex();
            // A bare section loads the base page, and a longer route is passed as the page's
            // fragment, so profil/badges gives the profile URL plus #profil/badges.
            String url = route.equals(section) ? base : base + "#" + route;
            // Sub-apps and external pages are closed so that the tab is what shows.
            closeSubViews();
            Fragment existing = getSupportFragmentManager().findFragmentByTag("tab" + tab);
            // A web tab that already exists loads the page now; otherwise createTab reads the URL
            // from mTabUrls when it makes the tab.
            if (existing instanceof WebViewFragment) {
                ((WebViewFragment) existing).loadUrl(url);
            } else {
                mTabUrls.put(tab, url);
            }
            mNavigationBar.setSelectedItemId(tab);
        }
        // Once the sticky AppLoadedEvent exists the page is ready, so the events go out now;
        // before that, onAppLoaded sends them.
        if (EventBus.getDefault().getStickyEvent(AppLoadedEvent.class) != null) {
            sendPendingEvents();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onAppLoaded(AppLoadedEvent event) {
        sendPendingEvents();
    }

    private void sendPendingEvents() {
        Fragment shown = getShownView();
        // Events go only to a Duo web page and are cleared once sent; otherwise they wait for the
        // next call.
        if (mPendingEvents != null && shown instanceof DuoWebViewFragment) {
            ((DuoWebViewFragment) shown).sendEvents(mPendingEvents);
            mPendingEvents = null;
        }
    }

    /** The login-code and e-mail-change links (the splash hands their data on). */
    private void handleAuthDeepLink(Intent intent) {
        if (intent.getData() != null) {
            SVTAuth.getInstance().handleDeepLink(intent.getData(), DuoAuthDeepLinkHelper.getDeepLinkCallbackFunction(
                    DuoAuthDeepLinkHelper.getToastAction(getString(R.string.auth_email_change_confirmed),
                            getString(R.string.auth_email_change_failed))));
        }
    }

    /**
     * Shows the tab's fragment, made on first use and kept (hidden) while another tab shows.
     */
    private void showTab(int itemId) {
        FragmentManager fm = getSupportFragmentManager();
        // Switching tabs first removes every sub-app and external page.
        closeSubViews();
        String tag = "tab" + itemId;
        FragmentTransaction transaction = fm.beginTransaction();
        // Hides every other fragment tagged as a tab; sub-app and external fragments carry other
        // tags and are left alone.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment.getTag() != null && fragment.getTag().startsWith("tab") && !tag.equals(fragment.getTag())) {
                transaction.hide(fragment);
            }
        }
        Fragment tab = fm.findFragmentByTag(tag);
        if (tab != null) {
            transaction.show(tab);
        } else {
            // A new tab is added only when createTab knows its item id; an unknown id adds nothing
            // and only hides the others.
            tab = createTab(itemId);
            if (tab != null) {
                transaction.add(R.id.web_fragment_container, tab, tag);
            }
        }
        // commitNow applies the change before returning, so a findFragmentByTag right after sees
        // the tab. Tab switches stay off the back stack, so back never moves between tabs.
        transaction.commitNow();
    }

    @Nullable
    private Fragment createTab(int itemId) {
        Fragment tab;
        String url;
        if (itemId == R.id.bottom_navigation_home) {
            tab = new HomeWebViewFragment();
            url = DuoApp.getUrls().getIndex();
        } else if (itemId == R.id.bottom_navigation_profile) {
            tab = new ProfileWebViewFragment();
            url = DuoApp.getUrls().getProfile();
        } else if (itemId == R.id.bottom_navigation_settings) {
            // The settings tab is not a web page and takes no URL argument.
            return SettingsWrapperFragment.newInstance();
        } else {
            return null;
        }
        Bundle args = new Bundle();
        // A page stored by openLink wins over the tab's start page and is then removed, so it is
        // used once.
        args.putString(WebViewFragment.ARG_URL, mTabUrls.get(itemId, url));
        mTabUrls.remove(itemId);
        tab.setArguments(args);
        return tab;
    }

    /** The sub-app or external page on top, else the shown tab. */
    @Nullable
    private Fragment getShownView() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Searches from the end of the list, as the fragment added last is the one on top.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof SubAppWebViewFragment || fragment instanceof ExternalContentWebViewFragment) {
                return fragment;
            }
        }
        // With nothing on top, the fragment tagged for the selected item is the one shown.
        return getSupportFragmentManager().findFragmentByTag("tab" + mNavigationBar.getSelectedItemId());
    }

    /** Puts a sub-app or external page over what shows; back or closeView takes it away. */
    private void showOnTop(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment shown = getShownView();
        if (shown != null) {
            // Hiding the shown view in the same back-stack transaction lets a pop show it again.
            transaction.hide(shown);
        }
        transaction.add(R.id.web_fragment_container, fragment, tag).addToBackStack(tag).commit();
    }

    private void closeTopView() {
        FragmentManager fm = getSupportFragmentManager();
        // Immediate, so onSubViewsChanged sees the fragments as they are after the pop.
        fm.popBackStackImmediate();
        onSubViewsChanged();
    }

    private void closeSubViews() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, taking all on-top views
            // away at once.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            onSubViewsChanged();
        }
    }

    /** Back on a Duo screen once the last sub-app is gone: its chrome, status bar and menu state. */
    private void onSubViewsChanged() {
        // Runs only when no sub-app is left, so closing an external page above a sub-app keeps the
        // sub-app's look.
        if (!isSubAppActive()) {
            setChromeVisibility(true);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            // The menu returns to the Duo home state, and the shown Duo page reapplies its own
            // status bar color.
            mMenuStateViewModel.setMenuState(new MenuState(MenuState.DUO_HOME_SCREEN));
            Fragment shown = getShownView();
            if (shown instanceof DuoWebViewFragment) {
                ((DuoWebViewFragment) shown).useStatusBarColor();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLaunchSubApp(LaunchSubAppEvent event) {
        Bundle args = event.subAppData.bundle(new Bundle());
        // A sub-app opened while none is active is the root one.
        args.putBoolean(SubAppWebViewFragment.ARG_IS_ROOT, !isSubAppActive());
        args.putString(SubAppWebViewFragment.ARG_DEBUG_ID, event.subAppData.getId());
        args.putString(DuoWebViewFragment.ARG_PAYLOAD, event.payload.toString());
        SubAppWebViewFragment subApp = new SubAppWebViewFragment();
        subApp.setArguments(args);
        // The menu state switches to the sub-app, in its primary color, before its fragment is
        // added.
        mMenuStateViewModel.setMenuState(new MenuState(MenuState.SUB_APP_START, event.subAppData.getPrimaryColor()));
        showOnTop(subApp, TAG_SUB_APP);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubAppNeedsNewerDuoVersion(SubAppNeedsNewerDuoVersionEvent event) {
        Bundle bundle = new Bundle();
        bundle.putString("name", event.name);
        // The overlay's answer needs no handling.
        OverlayManager.getInstance().show("minAppVersionWarning", (type, data) -> { }, bundle);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadUrlRequest(LoadURLRequestEvent event) {
        Bundle args = new Bundle();
        args.putString(WebViewFragment.ARG_URL, event.URL);
        args.putString(ExternalContentWebViewFragment.ARG_TITLE, event.title);
        Fragment shown = getShownView();
        // An external page opened from a sub-app takes that sub-app's analytics id and flag.
        if (shown instanceof SubAppWebViewFragment && shown.getArguments() != null) {
            args.putString(ExternalContentWebViewFragment.ARG_ANALYTICS_ID, shown.getArguments().getString(SubAppWebViewFragment.ARG_ANALYTICS_ID));
            args.putBoolean(ExternalContentWebViewFragment.ARG_IS_ANALYTICS_IMPLEMENTED, shown.getArguments().getBoolean(SubAppWebViewFragment.ARG_IS_ANALYTICS_IMPLEMENTED));
        }
        ExternalContentWebViewFragment page = new ExternalContentWebViewFragment();
        page.setArguments(args);
        showOnTop(page, TAG_EXTERNAL);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLaunchModalWebview(LaunchModalWebviewEvent event) {
        Bundle bundle = new Bundle();
        bundle.putString(WebViewFragment.ARG_URL, event.url);
        bundle.putString(DuoWebViewFragment.ARG_PAYLOAD, event.payload == null ? null : event.payload.toString());
        // However the modal closes, a waiting page callback gets an empty response.
        OverlayManager.getInstance().show("webview", (type, data) -> {
            if (event.callbackReference != null) {
                event.callbackReference.call(DuoComCallbackResponse.EMPTY_DATA_RESPONSE);
            }
        }, event.dimension, bundle);
    }

    /** The modal page closes first, else the sub-app or external page on top. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseView(CloseViewEvent event) {
        // With no active overlay and an empty back stack, the event does nothing.
        if (OverlayManager.getInstance().getHasActiveOvelay()) {
            OverlayManager.getInstance().dismiss("webview");
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            closeTopView();
        }
    }

    /** Active mode keeps the screen on. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActiveMode(ActiveModeEvent event) {
        if (event.getActiveModeEnabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Back goes first to the page on top: an external page walks back its history, a sub-app's page
     * may handle it (else the user is asked whether to leave the sub-app), a tab's page handles it
     * when it says so.
     */
    @Override
    public void onBackPressed() {
        Fragment shown = getShownView();
        // Back leaves a Settings sub view for the settings root first.
        if (shown instanceof SettingsWrapperFragment
                && new ViewModelProvider(this).get(SettingsNavigationViewModel.class).navigateBack()) {
            return;
        }
        if (shown instanceof ExternalContentWebViewFragment) {
            // navigateBack is false when the external page has no history left, and the page then
            // closes.
            if (!((ExternalContentWebViewFragment) shown).navigateBack()) {
                closeTopView();
            }
        } else if (shown instanceof SubAppWebViewFragment) {
            SubAppWebViewFragment subApp = (SubAppWebViewFragment) shown;
            // The lambda runs only when the sub-app's page does not handle back itself.
            subApp.navigateBackOrElse(() -> confirmLeavingSubApp(subApp));
        } else if (!(shown instanceof DuoWebViewFragment) || !((DuoWebViewFragment) shown).navigateBack()) {
            super.onBackPressed();
        }
    }

    /** An in-app notification from a web page: a card on top of the screen. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationEvent(NotificationEvent event) {
        NotificationPresenter.presentNotification(findViewById(R.id.duoMainCoordinatorLayout), event.info);
    }

    /** The hidden memory overlay (Settings: 7 taps on the version and the code) shows or hides. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHiddenFeatureEvent(HiddenFeatureEvent event) {
        View overlay = findViewById(R.id.main_overlay_debug_info_container);
        if (event != HiddenFeatureEvent.MEMORY_INFO_SHOW) {
            overlay.setVisibility(View.GONE);
            return;
        }
        // Shifting right by 20 turns bytes into MiB, so a used heap of 268 435 456 bytes shows as
        // 256; used heap is total minus free.
        Runtime runtime = Runtime.getRuntime();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        ((TextView) findViewById(R.id.main_overlay_debug_info_heap_info)).setText(getString(R.string.main_overlay_heap_info,
                (runtime.totalMemory() - runtime.freeMemory()) >> 20, runtime.maxMemory() >> 20));
        ((TextView) findViewById(R.id.main_overlay_debug_info_memory_info)).setText(getString(R.string.main_overlay_memory_info,
                memoryInfo.availMem >> 20, memoryInfo.totalMem >> 20, String.valueOf(memoryInfo.lowMemory)));
        overlay.setVisibility(View.VISIBLE);
    }

    private void confirmLeavingSubApp(SubAppWebViewFragment subApp) {
        Bundle bundle = new Bundle();
        bundle.putString("title", subApp.getSubAppName());
        OverlayManager.getInstance().show("generalYesNo", (type, data) -> {
            // isAdded guards a late answer: if the sub-app has already gone, closeTopView would
            // pop some other view.
            if (type == OverlayManager.ResponseType.POSITIVE && subApp.isAdded()) {
                closeTopView();
            }
        }, bundle);
    }

    /**
     * Counts hidden sub-apps too, so a sub-app under an external page still makes this true.
     */
    public boolean isSubAppActive() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SubAppWebViewFragment) {
                return true;
            }
        }
        return false;
    }

    public int getMenuState() {
        return mMenuStateViewModel.getMenuState();
    }

    public boolean isDuoRequestingMicPermission() {
        return mIsRequestingMicPermission;
    }

    public boolean isNonCancelableDialogShowing() {
        return mNonCancelableDialog != null && mNonCancelableDialog.isShowing();
    }

    public SVTAnalyticsManager getAnalyticsManager() {
        return mAnalyticsManager;
    }

    /** Notes the page the user went to (a Sentry breadcrumb). */
    public void pageChange(String page) {
        SentryHelper.registerBreadcrumb(page);
    }

    /** Full screen for a sub-app: status and navigation bars hide until the user swipes. */
    public void enableImmersiveMode() {
        // The LAYOUT flags lay the content out as if the bars were hidden, so it does not jump
        // when they come back on a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /** Shows or hides the app's own chrome (the bottom navigation) around a sub-app. */
    public void setChromeVisibility(boolean visible) {
        mNavigationBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    public void useDarkStatusBarIcons() {
        View decor = getWindow().getDecorView();
        // Or-ing keeps the other system UI flags as they are.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public void useLightStatusBarIcons() {
        View decor = getWindow().getDecorView();
        // And-ing with the complement clears only the light-status-bar flag.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** An alert the user cannot close (the device cannot run the app's web views). */
    public void showNonCancelableAlertDialog(String title, String message) {
        // An earlier alert is dismissed first, so only one is ever kept in mNonCancelableDialog.
        if (mNonCancelableDialog != null) {
            mNonCancelableDialog.dismiss();
        }
        mNonCancelableDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setCancelable(false).show();
    }

    /**
     * The full-screen "no connection" notice; its button runs onRetry, its close button hides it.
     * The page reloads by itself once the network is back.
     */
    public void showConnectionErrorFullScreenDialog(Runnable onRetry) {
        // showFullScreenDialog replaces any full-screen dialog already showing; pressing retry
        // does not hide this one.
        Dialog dialog = showFullScreenDialog(R.layout.app_noconnection_info_screen);
        dialog.findViewById(R.id.dlg_no_con_reload_button).setOnClickListener(v -> onRetry.run());
        dialog.findViewById(R.id.dlg_no_con_close_btn).setOnClickListener(v -> hideFullScreenDialog());
    }

    /** The user's terms are too old for this app version: it must start again. */
    public void showDialogToInformAboutRestart() {
        Dialog dialog = showFullScreenDialog(R.layout.activity_require_restart_error);
        dialog.findViewById(R.id.require_restart_error_button).setOnClickListener(v -> {
            // NEW_TASK with CLEAR_TASK removes this task's screens and starts the splash in a
            // fresh task, which loads the config again.
            Intent restart = new Intent(this, DuoSplashActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(restart);
            finish();
        });
    }

    private Dialog showFullScreenDialog(int layout) {
        // The earlier dialog is dismissed first, so only the newest is kept.
        hideFullScreenDialog();
        mFullScreenDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        mFullScreenDialog.setContentView(layout);
        // Not cancelable, so back does not close it; only its own buttons do.
        mFullScreenDialog.setCancelable(false);
        mFullScreenDialog.show();
        return mFullScreenDialog;
    }

    /** The feedback form (Settings' feedback row or a page's triggerFeedback), filled with what the event holds. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTriggerFeedbackEvent(TriggerFeedbackEvent event) {
        Bundle bundle = new Bundle();
        bundle.putString("title", event.getName());
        bundle.putString("topic", event.getTopic());
        bundle.putString("message", event.getMessage());
        bundle.putString("email", event.getEmail());
        OverlayManager.getInstance().show("globalFeedback", (type, data) -> { }, bundle);
    }

    /** The feedback overlay closes once the user has read that the feedback was sent. */
    public void hideFeedback() {
        OverlayManager.getInstance().dismiss("globalFeedback");
    }

    public void hideFullScreenDialog() {
        if (mFullScreenDialog != null) {
            mFullScreenDialog.dismiss();
            // Set to null, so a second call does nothing.
            mFullScreenDialog = null;
        }
    }

    /**
     * Asks for the permissions that are not granted yet; the handler hears whether all of them
     * are granted in the end.
     */
    public void handlePermissionRequest(String[] permissions, PermissionsResultHandler handler) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With every permission already granted, or none asked for, the handler hears true at once
        // and no dialog appears.
        if (missing.isEmpty()) {
            handler.userResponded(true);
            return;
        }
        // The pages see, as they resume, that the microphone question was why they paused.
        mIsRequestingMicPermission |= missing.contains(Manifest.permission.RECORD_AUDIO);
        int requestCode = mNextPermissionRequestCode++;
        mPermissionHandlers.put(requestCode, handler);
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
    }

    /**
     * A page's request for the camera or microphone: granted when the app holds the matching
     * permissions (asked for here), else denied.
     */
    public void handleWebPermissionRequest(PermissionRequest request) {
        List<String> permissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            // Only camera and microphone resources are mapped to permissions.
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.CAMERA);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        handlePermissionRequest(permissions.toArray(new String[0]), granted -> {
            if (granted) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        });
    }

    /**
     * Opens the chooser (or camera) for a page's file input; the callback gets the chosen files,
     * or null when nothing was chosen.
     */
    public void showFileChooser(ValueCallback<Uri[]> callback, Intent intent) {
        // An older pending callback hears null, so its page is not left waiting.
        if (mFileChooserCallback != null) {
            mFileChooserCallback.onReceiveValue(null);
        }
        mFileChooserCallback = callback;
        startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its code, is also handed to ShareHelper and SVTAuth.
        ShareHelper.INSTANCE.onShareResult(requestCode, resultCode, data);
        SVTAuth.getInstance().onAuthActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && mFileChooserCallback != null) {
            // Only a single returned URI is passed on; a cancel or an empty result gives null.
            mFileChooserCallback.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null);
            mFileChooserCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsResultHandler handler = mPermissionHandlers.get(requestCode);
        if (handler != null) {
            // Removed before the call, so each handler hears one result.
            mPermissionHandlers.remove(requestCode);
            // An empty result, as when the request is interrupted, counts as not granted.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                allGranted &= result == PackageManager.PERMISSION_GRANTED;
            }
            handler.userResponded(allGranted);
        }
        // Checks every result, whichever request or caller it came from, and shows the denied
        // notice for each refused microphone entry.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.RECORD_AUDIO.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                showMicrophoneDenied();
            }
        }
    }

    /** A denied microphone: explained, or, once Android asks no more, a way to the app's settings. */
    private void showMicrophoneDenied() {
        // Android asks for a rationale after a plain refusal. Once the user has chosen not to be
        // asked again, this returns false and the settings route is offered instead.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            OverlayManager.getInstance().show("microphonePermissionSoftDenied", (type, data) -> { });
            return;
        }
        OverlayManager.getInstance().show("microphonePermDeniedPermanently", (type, data) -> {
            if (type == OverlayManager.ResponseType.POSITIVE) {
                // Opens this app's page in the system settings, where the permission can be turned
                // on.
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
            }
        });
    }
}
