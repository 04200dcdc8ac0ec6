/*
 * Its look comes wholly from the ui_line_separator layout, inflated into this FrameLayout; it has
 * only the Context constructor.
 */
package se.norsazo.duo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import se.norsazo.duo.R;

/**
 * A thin line between rows of the Settings screen.
 */
public class LineSeparator extends FrameLayout {
    public LineSeparator(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.ui_line_separator, this, true);
    }
}
