/*
 * Builds one info string synchronously while the view is created, shows it, and copies the same
 * string to the clipboard on click.
 */
package se.norsazo.duo.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import se.norsazo.duo.DuoApp;
import se.norsazo.duo.R;
import se.norsazo.duo.helpers.DuoComInitHelper;
import se.norsazo.duo.helpers.WebViewHelpers;

/**
 * Settings sub view with the facts support asks for (app version, device id, Android and WebView
 * versions), and a button that copies them.
 */
public class DebugInfoFragment extends BaseFragment {

    public static BaseFragment newInstance() {
        return new DebugInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.settings_debug_info, container, false);
        TextView text = mMainView.findViewById(R.id.debug_info_text);
        View loading = mMainView.findViewById(R.id.debug_info_loading);
        Button copy = mMainView.findViewById(R.id.debug_info_button);
        // The four values fill the placeholders of debug_info_text_loaded in order; the version
        // string is trimmed first.
        String info = getString(R.string.debug_info_text_loaded,
                DuoComInitHelper.getAppDebugInfoVersionString().trim(),
                DuoApp.getDevicePreferences().getDeviceId(),
                Build.VERSION.RELEASE,
                WebViewHelpers.getSystemWebViewVersion());
        text.setText(info);
        // The loading view is hidden at once, since the text is ready before the view is returned.
        loading.setVisibility(View.GONE);
        // The listener captures info, so the copied text is exactly what was shown, even if the
        // source values change later.
        copy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // debug_info_header becomes the clip's label; only info is the pasted text.
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.debug_info_header), info));
            Toast.makeText(requireContext(), R.string.frg_settings_debug_info_copy_success, Toast.LENGTH_SHORT).show();
        });
        return mMainView;
    }
}
