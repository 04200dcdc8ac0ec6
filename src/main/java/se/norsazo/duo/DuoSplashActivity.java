/*
 * Launch screen that fetches the remote config on an IO thread and, back on the main thread, goes
 * to one of four outcomes: an error view with a retry button, an update screen that links to the
 * Play Store, an unsupported-device message, or the main screen. The only state it keeps is the Rx
 * subscription, which onDestroy disposes. The version kill switch is checked before the WebView
 * version, so an outdated app shows the update screen even when the WebView is also too old. On
 * success the incoming intent's action, data and extras are passed on and this activity finishes.
 */
package se.norsazo.duo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import se.norsazo.duo.helpers.RemoteConfigHelper;
import se.norsazo.duo.helpers.SysHelper;

import timber.log.Timber;

/**
 * The launcher: loads the remote config, then opens the main screen, or tells why it cannot (no
 * config, an app version the server no longer accepts, a system WebView that is too old).
 */
public class DuoSplashActivity extends AppCompatActivity {
    private static final String LOG_TAG = DuoSplashActivity.class.getSimpleName();

    private Disposable mConfigLoading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        loadRemoteConfig();
    }

    private void loadRemoteConfig() {
        // Each call replaces the stored subscription, and results are delivered on the main thread
        // because both handlers change views.
        mConfigLoading = DuoApp.initializeRemoteConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRemoteConfig, error -> {
                    Timber.tag(LOG_TAG).w(error, "remote config could not be loaded");
                    showStartError();
                });
    }

    private void onRemoteConfig(RemoteConfig config) {
        if (RemoteConfigHelper.INSTANCE.shouldKillSwitch(config.getMinimumVersion())) {
            showUpdateScreen();
        } else if (RemoteConfigHelper.INSTANCE.isSystemWebViewVersionTooLow(config.getWebViewMinimumMajorVersion())) {
            showUnsupportedDevice();
        } else {
            openMainActivity();
        }
    }

    private void showStartError() {
        // A new error layout is inflated on every failure, so after a failed retry the button is
        // visible again and the spinner is gone.
        setContentView(R.layout.activity_splash_error);
        View tryAgain = findViewById(R.id.splash_screen_error_try_again);
        View progress = findViewById(R.id.splash_screen_error_try_again_progress);
        tryAgain.setOnClickListener(v -> {
            // An invisible view takes no clicks, so a second tap cannot start another load until
            // this attempt fails.
            tryAgain.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
            loadRemoteConfig();
        });
    }

    private void showUpdateScreen() {
        setContentView(R.layout.app_update_info_screen);
        findViewById(R.id.dlg_app_update_button).setOnClickListener(v ->
                SysHelper.openPlayStoreForPackage(this, getPackageName()));
    }

    private void showUnsupportedDevice() {
        // The splash layout stays and only its text changes; nothing else is set up, so the
        // activity stays on this message.
        TextView text = findViewById(R.id.splash_text);
        text.setText(getString(R.string.unsupported_device_heading) + "\n" + getString(R.string.unsupported_device_running));
    }

    /**
     * Hands the push's link extras (action DUO_ACTION_OPEN_DUOLINK) or the deep link's URI on to
     * the main screen.
     */
    private void openMainActivity() {
        Intent main = new Intent(this, DuoMainActivity.class);
        // A running main screen gets the link (onNewIntent) instead of a second one opening.
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        main.setAction(getIntent().getAction());
        main.setData(getIntent().getData());
        if (getIntent().getExtras() != null) {
            main.putExtras(getIntent().getExtras());
        }
        startActivity(main);
        // Finishing takes the splash off the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mConfigLoading != null) {
            // Disposing keeps a load still in flight from calling onRemoteConfig or showStartError
            // on a destroyed activity.
            mConfigLoading.dispose();
        }
        super.onDestroy();
    }
}
