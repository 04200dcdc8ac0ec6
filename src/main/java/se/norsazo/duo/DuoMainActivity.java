package se.norsazo.duo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.helpers.auth.DuoAuthDeepLinkHelper;
import se.norsazo.duo.ui.NavigationBarView;

/**
 * The screen that hosts everything: the bottom navigation over the tabs Profile, Home and
 * Settings, and the permission and file-chooser round trips that its web screens ask for.
 */
public class DuoMainActivity extends AppCompatActivity {
    /** Request code 1 belongs to the microphone request of audio sync (PermissionHelper). */
    private static final int FIRST_PERMISSION_REQUEST_CODE = 100;
    private static final int FILE_CHOOSER_REQUEST_CODE = 25000;

    private NavigationBarView mNavigationBar;
    private final SparseArray<PermissionsResultHandler> mPermissionHandlers = new SparseArray<>();
    private int mNextPermissionRequestCode = FIRST_PERMISSION_REQUEST_CODE;
    private ValueCallback<Uri[]> mFileChooserCallback;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duo_main);
        SVTAuth.getInstance().initialize(this, getSupportFragmentManager());
        DuoApp.registerUserChangeListeners();
        mNavigationBar = findViewById(R.id.main_bottom_navigation);
        mNavigationBar.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });
        showTab(mNavigationBar.getSelectedItemId());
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
        handleAuthDeepLink(intent);
    }

    /** The login-code and e-mail-change links (the splash hands their data on). */
    private void handleAuthDeepLink(Intent intent) {
        if (intent.getData() != null) {
            SVTAuth.getInstance().handleDeepLink(intent.getData(), DuoAuthDeepLinkHelper.getDeepLinkCallbackFunction(
                    DuoAuthDeepLinkHelper.getToastAction(getString(R.string.auth_email_change_confirmed), getString(R.string.auth_email_change_failed))));
        }
    }

    /**
     * Shows the tab's fragment, made on first use and kept (hidden) while another tab shows.
     */
    private void showTab(int itemId) {
        FragmentManager fm = getSupportFragmentManager();
        String tag = "tab" + itemId;
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment fragment : fm.getFragments()) {
            if (fragment.getTag() != null && fragment.getTag().startsWith("tab") && !tag.equals(fragment.getTag())) {
                transaction.hide(fragment);
            }
        }
        Fragment tab = fm.findFragmentByTag(tag);
        if (tab != null) {
            transaction.show(tab);
        } else {
            tab = createTab(itemId);
            if (tab != null) {
                transaction.add(R.id.web_fragment_container, tab, tag);
            }
        }
        transaction.commitNow();
    }

    @Nullable
    private Fragment createTab(int itemId) {
        return null;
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
        if (missing.isEmpty()) {
            handler.userResponded(true);
            return;
        }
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
        if (mFileChooserCallback != null) {
            mFileChooserCallback.onReceiveValue(null);
        }
        mFileChooserCallback = callback;
        startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SVTAuth.getInstance().onAuthActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && mFileChooserCallback != null) {
            mFileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            mFileChooserCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsResultHandler handler = mPermissionHandlers.get(requestCode);
        if (handler != null) {
            mPermissionHandlers.remove(requestCode);
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                allGranted &= result == PackageManager.PERMISSION_GRANTED;
            }
            handler.userResponded(allGranted);
        }
    }
}
