/*
 * Keeps the whole log in one StringBuilder and mirrors it into a TextView inside a fixed-height
 * ScrollView. Every append runs on the UI thread. The buttons from the duo_logger layout clear,
 * share or hide that buffer, and destroy empties it.
 */
package se.norsazo.duo.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import se.norsazo.duo.R;

/**
 * On-screen log of a sub-app in debug mode: its lines, with buttons to clear, share (export) and
 * hide or show them.
 */
public class DuoLogUI extends LinearLayout {
    private final Activity mActivity;
    private final StringBuilder mLog = new StringBuilder();
    private final TextView mLogText;
    private final ScrollView mLogScroll;

    public DuoLogUI(Activity activity, AttributeSet attrs, int defStyleAttr) {
        super(activity, attrs, defStyleAttr);
        mActivity = activity;
        setOrientation(VERTICAL);
        // The buttons layout is added before the scroll view, so in this vertical layout the
        // buttons sit above the log.
        LayoutInflater.from(activity).inflate(R.layout.duo_logger, this, true);
        mLogText = new TextView(activity);
        mLogScroll = new ScrollView(activity);
        mLogScroll.addView(mLogText);
        // This is 200 dp converted to pixels, e.g. 400 px at density 2.0.
        addView(mLogScroll, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (200 * getResources().getDisplayMetrics().density)));
        findViewById(R.id.log_btn_clear).setOnClickListener(v -> {
            mLog.setLength(0);
            mLogText.setText("");
        });
        // Only the scroll view hides; the buttons stay visible so the log can be shown again.
        findViewById(R.id.log_btn_toggle).setOnClickListener(v ->
                mLogScroll.setVisibility(mLogScroll.getVisibility() == VISIBLE ? GONE : VISIBLE));
        findViewById(R.id.log_btn_export).setOnClickListener(v -> {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, mLog.toString());
            mActivity.startActivity(Intent.createChooser(send, null));
        });
    }

    public void log(String message) {
        append(message);
    }

    public void duoComLog(String messageObject) {
        append("DuoCom: " + messageObject);
    }

    private void append(String line) {
        // Posted to the UI thread, so log and duoComLog may be called from any thread.
        mActivity.runOnUiThread(() -> {
            mLog.append(line).append('\n');
            mLogText.setText(mLog);
            // Posted so that the scroll runs after the new text is laid out and the view ends at
            // the last line.
            mLogScroll.post(() -> mLogScroll.fullScroll(View.FOCUS_DOWN));
        });
    }

    public void destroy() {
        mLog.setLength(0);
    }
}
