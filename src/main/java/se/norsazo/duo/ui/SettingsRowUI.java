/*
 * Reusable settings row that inflates its layout into itself and exposes the heading, switch,
 * button, text field and description views for callers to configure. Every constructor runs the
 * same setup, which also tints the switch track.
 */
package se.norsazo.duo.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import se.norsazo.duo.R;

public class SettingsRowUI extends RelativeLayout {

    private TextView mHeading;
    private Button mButton;
    private SwitchCompat mSwitch;
    private EditText mEditText;
    private TextView description;


    public SettingsRowUI(Context context) {
        super(context);
        init();
    }

    public SettingsRowUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsRowUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        // Passing this as root attaches the inflated views under this layout, so the lookups below
        // find them.
        inflate(getContext(), R.layout.settings_row_ui, this);

        mHeading = findViewById(R.id.frg_settings_dynamic_text);
        mSwitch = findViewById(R.id.frg_settings_dynamic_switch);
        mButton = findViewById(R.id.frg_settings_dynamic_button);
        mEditText = findViewById(R.id.frg_settings_edit_text);
        description = findViewById(R.id.frg_settings_dynamic_description);

        Drawable wrapped = DrawableCompat.wrap(mSwitch.getTrackDrawable());
        // A color state list lets the track color follow the switch's states, such as checked.
        DrawableCompat.setTintList(wrapped, getResources().getColorStateList(R.color.color_switch_track));

    }

    /**
     * Takes a string resource id, not text, and makes the description visible.
     */
    public void setDescription(int textId) {
        description.setText(textId);
        description.setVisibility(VISIBLE);
    }

    public TextView getHeading() {
        return mHeading;
    }

    public SwitchCompat getSwitch() {
        return mSwitch;
    }

    public Button getButton() {
        return mButton;
    }

    public EditText getEditText() {
        return mEditText;
    }

    public TextView getDescription() {
        return description;
    }
}
