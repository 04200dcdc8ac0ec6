/*
 * Password input: init installs a DefaultPasswordValidator, masks the text, shows a checkbox that
 * toggles masking, and re-validates on edits while an error is shown. validate delegates to the
 * validator and maps its answer onto resetError or triggerError.
 */
package se.norsazo.duo.auth.view.customviews.form;

import android.content.Context;
import android.text.Editable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.view.customviews.TextChangedListener;
import se.norsazo.duo.auth.view.customviews.form.Validator.DefaultPasswordValidator;

/**
 * Implementation class for password-input
 *
 */
public class AuthFormComponentPassword extends AuthFormComponentBase implements IFormComponent {
    
    public AuthFormComponentPassword(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AuthFormComponentPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthFormComponentPassword(Context context) {
        super(context);
    }
    
    public AuthFormComponentPassword(Context context, AttributeSet attrs, int defStyle, int defStylRes) {
        super(context, attrs, defStyle, defStylRes);
    }

    /**
     * Sets components type and it's specific behaviour
     */
    @Override
    protected void init() {
        // The base initUI clears mValidator before calling init, so this assignment is the one in
        // effect after construction; setValidator can still replace it.
        mValidator = new DefaultPasswordValidator();
        mType = 1;
        mInputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
  
        CheckBox visibilityCheckBox = findViewById(R.id.auth_form_pwrd_visible_checkbox);
        // Checked means masked, matching the transformation set above.
        visibilityCheckBox.setChecked(true);
        visibilityCheckBox.setVisibility(VISIBLE);

        visibilityCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mInputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    // Unchecking swaps masking for a method that shows the characters in plain
                    // text.
                    mInputField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

                // Moves the cursor to the end of the text after the display change, so further
                // typing appends.
                mInputField.setSelection(mInputField.getText().length());
            }
        });

        mInputField.addTextChangedListener(new TextChangedListener<EditText>(mInputField) { 
            @Override 
            public void onTextChanged(EditText target, 
                                        Editable s) {
                // Re-validates only after an error has been triggered, so the error clears as soon
                // as the password passes.
                if (mErrorIsTriggered ) {
                    validate(); // validates and resets error if it occures
                }
            }
        });
    }

    /**
     * Overrides the base implementation to fit the dedicated cause
     * as password
     */
    @Override
    public boolean validate() {
        // Starts false, so with the validator cleared through setValidator(null), validate returns
        // false without changing the error state.
        boolean ret = false;
        if(mValidator != null) {
            if(mValidator.validate(mInputField.getText().toString())) {
                resetError();
                ret = true;
            } else {
                triggerError();
                ret = false;
            }
        }
        return ret;
    }

}
