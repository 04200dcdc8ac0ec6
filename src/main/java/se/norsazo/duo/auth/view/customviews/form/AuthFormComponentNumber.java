/*
 * Numeric input: init sets a number keypad and re-validates on edits while an error is shown, and
 * validate applies either a set validator or built-in emptiness and length rules. The type code 3
 * is reported through getType.
 */
package se.norsazo.duo.auth.view.customviews.form;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import se.norsazo.duo.auth.view.customviews.TextChangedListener;
import se.norsazo.duo.helpers.StringHelper;

/**
 * Implementation class for numbers
 *
 */
public class AuthFormComponentNumber extends AuthFormComponentBase implements IFormComponent {
    
    public AuthFormComponentNumber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AuthFormComponentNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthFormComponentNumber(Context context) {
        super(context);
    }
    
    public AuthFormComponentNumber(Context context, AttributeSet attrs, int defStyle, int defStylRes) {
        super(context, attrs, defStyle, defStylRes);
    }
    
    /**
     * Sets components type and it's specific behaviour
     */
    @Override
    protected void init() {
        mType = 3; 
        mInputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
        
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
     * Overrides the base implementation to fit the dedicated cause
     * as a number
     */
    @Override
    public boolean validate() {
        String val = mInputField.getText().toString();

        // With a validator set, only the base check runs; the emptiness and length rules below are
        // skipped.
        if(mValidator != null) {
            return super.validate();
        }

        // Empty input fails here, so a minimum of 0 still rejects an empty field.
        if(StringHelper.isEmptyOrNull(val)) {
            triggerError();
            return false;
        }
        // 0 is the attribute default and means no minimum; with a minimum of 4, "123" fails and
        // "1234" passes.
        if(mMinLength != 0 ) {
            if(val.length() < mMinLength) {
                triggerError();
                return false;
            }
        }
        // 8192 is the attribute default and is treated as no upper limit; with a maximum of 6,
        // "1234567" fails.
        if(mMaxLength != 8192 ) {
            if(val.length() > mMaxLength) {
                triggerError();
                return false;
            }
        }

        resetError();
        return true;
    }
}
