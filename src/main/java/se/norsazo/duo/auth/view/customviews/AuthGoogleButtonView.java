/*
 * Builds a horizontal Google sign-in button by inflating a layout into itself and showing a label
 * read from a styled XML attribute or passed to a constructor. Every constructor calls init first,
 * since the label's text view exists only after inflation.
 */
package se.norsazo.duo.auth.view.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import se.norsazo.duo.R;

/**
 * The UI button view for sign in with Google Account.
 * 
 * <p>There is an xml-property you can use with this component<br>
 * @see R.styleable#AuthGoogleButtonView_auth_google_button_text
 * 
 */
public class AuthGoogleButtonView extends LinearLayout {
    /**
     * Button label; empty unless an XML attribute or the text constructor sets it.
     */
    private String mText;

    /**
     * This constructor sets the button text from code instead of xml attributes.
     */
    public AuthGoogleButtonView(Context context, String text) {
        super(context);
        // Null attributes leave the label empty until the line below replaces it.
        init(null);
        mText = text;
        ((TextView) findViewById(R.id.google_button_text)).setText(mText);
    }
    
    public AuthGoogleButtonView(Context context) {
        super(context);
        init(null);
    }

    public AuthGoogleButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AuthGoogleButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    
    public AuthGoogleButtonView(Context context, AttributeSet attrs, int defStyle, int defStylRes) {
        super(context, attrs, defStyle, defStylRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        mText = "";

        if(attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AuthGoogleButtonView);
            try {
                mText = a.getString(R.styleable.AuthGoogleButtonView_auth_google_button_text);
            } finally {
                // Recycled in finally so the TypedArray is released even if reading the attribute
                // fails.
                a.recycle();
            }
        }

        // Adds the layout's views as children here, so findViewById below can find the text view.
        inflate(getContext(), R.layout.auth_google_button_ui, this);
        setOrientation(HORIZONTAL);
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.auth_google_btn_border));
        ((TextView) findViewById(R.id.google_button_text)).setText(mText);
    }

}
