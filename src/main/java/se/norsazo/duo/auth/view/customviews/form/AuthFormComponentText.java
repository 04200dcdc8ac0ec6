package se.norsazo.duo.auth.view.customviews.form;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Pattern;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.view.customviews.TextChangedListener;

/**
 * Implementation class for text
 *
 */
public class AuthFormComponentText extends AuthFormComponentBase implements IFormComponent {
    /**
     * Stay null unless attributes were given; a short or long error then blanks the error field
     * and hides it.
     */
    private String mShortErrorMessage;
    private String mLongErrorMessage;

    public AuthFormComponentText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AuthFormComponentText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthFormComponentText(Context context) {
        super(context);
    }
    
    public AuthFormComponentText(Context context, AttributeSet attrs, int defStyle, int defStylRes) {
        super(context, attrs, defStyle, defStylRes);
    }

    /**
     * Sets components type and it's specific behaviour
     */
    @Override
    protected void init() {
        // Text is type 5.
        mType = 5;
        mInputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); 
        
        mInputField.addTextChangedListener(new TextChangedListener<EditText>(mInputField) { 
            @Override 
            public void onTextChanged(EditText target, 
                                        Editable s) {
                if (mErrorIsTriggered ) {
                    validate(); // validates and resets error if it occures
                }
            }
        });
    }
    
    /**
     * Overrides to use regex validator (if given in parameters)  
     */
    @Override
    protected void initUI(AttributeSet attrs) {
        super.initUI( attrs);
        // Runs after super.initUI, so a regex validator, if given, replaces any set earlier;
        // without attributes no validator is set and validate only checks length.
        if(attrs != null) {
            useRegexValidator(attrs);
        }
    }
    
    private void useRegexValidator(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AuthFormComponentText);
            try {
                String pattern = a.getString(R.styleable.AuthFormComponentText_auth_validate_regex);
                // An absent pattern sets no validator below, so only the length checks apply.
                Pattern regexPattern = Pattern.compile(pattern == null ? "" : pattern); 

                mShortErrorMessage = a.getString(R.styleable.AuthFormComponentText_auth_form_short_error);
                mLongErrorMessage = a.getString(R.styleable.AuthFormComponentText_auth_form_long_error);
                 
                if (pattern != null) {
                    setValidator(str -> { 
                        return regexPattern.matcher(str).matches();
                    });
                }

            } finally {
                a.recycle();
            }
    }

    /**
     * Overrides the base implementation to fit the dedicated cause
     * if input is short or long this method handles specific e-messages
     */
    @Override
    public boolean validate() {
        String text = mInputField.getText().toString();

        // With no attributes, mMinLength and mMaxLength are both 0, so any non-empty text counts
        // as too long.
        if(text.length() < mMinLength) { // checks error-type
            mErrorField.setText(mShortErrorMessage);
            triggerError();
            return false;
        } else if(text.length() > mMaxLength) {
            mErrorField.setText( mLongErrorMessage);
            triggerError();
            return false;
        } else { 
            // Restores the general message in case a short or long message was shown before.
            mErrorField.setText(mErrorMessage);
        }

        return super.validate();
    }
}
