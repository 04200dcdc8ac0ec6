/*
 * Email input: init sets the inherited EditText to email entry and re-validates on edits, and
 * validate checks the text against a pattern rather than any set validator. After a failed check,
 * each edit re-validates until the input passes and resetError clears the error state.
 */
package se.norsazo.duo.auth.view.customviews.form;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Pattern;

import se.norsazo.duo.auth.view.customviews.TextChangedListener;

/**
 * Implementation class for email
 *
 */
public class AuthFormComponentEmail extends AuthFormComponentBase implements IFormComponent {
    public AuthFormComponentEmail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AuthFormComponentEmail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthFormComponentEmail(Context context) {
        super(context);
    }
    
    public AuthFormComponentEmail(Context context, AttributeSet attrs, int defStyle, int defStylRes) {
        super(context, attrs, defStyle, defStylRes);
    }
    
    /**
     * Sets components type and it's specific behaviour
     */
    @Override
    protected void init() {
        // Type code 0 identifies email components through getType.
        mType = 0;
        mInputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mInputField.addTextChangedListener(new TextChangedListener<EditText>(mInputField) { 
            @Override 
            public void onTextChanged(EditText target, 
                                        Editable s) {
                // Re-validates only while an error is shown, so nothing is flagged before the
                // first validate call.
                if (mErrorIsTriggered ) {
                    validate(); // validates and resets error if it occures
                }
            }
        });
    }

    /**
     * Overrides the base implementation to fit the dedicated cause
     * as email
     */
    @Override
    public boolean validate() {
        // Any validator given to setValidator is not consulted here.
        if(isValidEmail(mInputField.getText())) {
            resetError();
            return true;
        }
        triggerError();
        return false;
    }

    /**
     * Compiles a regular expression to validate and exports result
     * of performed Pattern-Matching
     */
    private boolean isValidEmail(CharSequence target) {
        final String EMAIL_PATTERN = ".+@([^.\\s]+\\.)+";
        String val = target.toString();
        return Pattern.compile(EMAIL_PATTERN).matcher(val).find();
    }

}
