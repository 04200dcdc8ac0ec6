/*
 * Free-text input that must not be left empty: init sets a plain text keyboard without suggestions
 * and re-validates on edits once an error is shown, and validate accepts any non-empty text.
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
 * Implementation class for simple input
 *
 */
public class AuthFormComponentSimpleInput extends AuthFormComponentBase implements IFormComponent {
    public AuthFormComponentSimpleInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AuthFormComponentSimpleInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthFormComponentSimpleInput(Context context) {
        super(context);
    }
    
    public AuthFormComponentSimpleInput(Context context, AttributeSet attrs, int defStyle, int defStylRes) {
        super(context, attrs, defStyle, defStylRes);
    }
    
    /**
     * Sets components type and it's specific behaviour
     */
    @Override
    protected void init() {
        // Type code 2 identifies this component through getType.
        mType = 2;
        mInputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mInputField.addTextChangedListener(new TextChangedListener<EditText>(mInputField) { 
            @Override 
            public void onTextChanged(EditText target, 
                                        Editable s) {
                // Before the first failed validate no check runs while typing; afterwards each
                // edit re-checks, so the error clears on the first character entered.
                if (mErrorIsTriggered ) {
                    validate(); // validates and resets error if it occures
                }
            }
        });
    }

    /**
     * Overrides the base implementation to fit the dedicated cause
     * as text
     */
    @Override
    public boolean validate() {
        // Ignores any validator from setValidator and the min and max length attributes; only
        // emptiness decides.
        if(!StringHelper.isEmptyOrNull(mInputField.getText().toString())) {
            resetError();
            return true;
        }
        
        // An empty field, e.g. "", is marked as an error through triggerError.
        triggerError();
        return false;
    }
}
