package se.norsazo.duo.auth.view.customviews.form;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.view.customviews.form.Validator.IValidator;
import se.norsazo.duo.helpers.StringHelper;

/**
 * Abstract base class for all forms
 *
 */
public abstract class AuthFormComponentBase extends RelativeLayout {
    /**
     * Type codes set by subclasses: 0 email, 1 password, 2 simple input, 3 number, 5 text.
     */
    protected String mText;
    protected String mHint; 
    protected String mInfo;
    protected String mErrorMessage;
    protected int mMaxLength;
    protected int mMinLength;
    protected int mType;

    protected EditText mInputField;
    protected TextView mErrorField;
    protected IErrorStateChangedListener mErrorStateChangedListener;

    protected IValidator mValidator;
    protected boolean mErrorIsTriggered;
    protected boolean mShouldDisplayError;

    public AuthFormComponentBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(attrs);
    }

    public AuthFormComponentBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(attrs);
    }

    public AuthFormComponentBase(Context context) {
        super(context);
        initUI(null);
    }

    public AuthFormComponentBase(Context context, AttributeSet attrs, int defStyle, int defStylRes) {
        super(context, attrs, defStyle, defStylRes);
        initUI(attrs);
    }

    protected void initUI(AttributeSet attrs){
        // Defaults are set before reading attributes; a missing attribute makes getString return
        // null, so mText, mHint and mErrorMessage can still end up null.
        mShouldDisplayError = true;
        mValidator = null;
        mErrorIsTriggered = false;
        mText = "";
        mHint = "";
        mErrorMessage = "";

        if(attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AuthFormComponentBase);
            try {
                mText = a.getString(R.styleable.AuthFormComponentBase_auth_form_text);
                mHint = a.getString(R.styleable.AuthFormComponentBase_auth_form_hint);
                mInfo = a.getString(R.styleable.AuthFormComponentBase_auth_form_info);
                mErrorMessage = a.getString(R.styleable.AuthFormComponentBase_auth_form_error);
                mMinLength = a.getInt(R.styleable.AuthFormComponentBase_auth_form_min_length, 0);
                // 8192 is the "no limit" marker; subclasses compare against it to skip the max
                // check.
                mMaxLength = a.getInt(R.styleable.AuthFormComponentBase_auth_form_max_length, 8192);
            } finally {
                a.recycle();
            }
        }

        // Layout must be inflated before the field lookups and before init, which subclasses use
        // to configure mInputField.
        inflate(getContext(), R.layout.auth_form_view_ui, this );
        mInputField = findViewById(R.id.auth_form_input_field);
        mInputField.setText(mText);
        mInputField.setHint(mHint);
        
        if(!StringHelper.isEmptyOrNull(mInfo)) {
            ((TextView) findViewById(R.id.auth_form_info_field)).setText(mInfo);
            findViewById(R.id.auth_form_info_layout).setVisibility(VISIBLE);
        }

        mErrorField = findViewById(R.id.auth_form_error_field);
        mErrorField.setVisibility(GONE);
        mErrorField.setText(mErrorMessage);

        // Called from the base constructor, so subclass fields with initializers are not yet set
        // when init runs.
        init();
    }

    /**
     * Implementation should market the form component (colour) as 
     *  'Not error state'
     */
    protected void resetError() {
        // The listener is notified even when display of errors is switched off.
        if(mErrorStateChangedListener != null) {
            mErrorStateChangedListener.onStateChanged(false);
        }

        mErrorIsTriggered = false;
        if(!mShouldDisplayError) {
            return;
        }

        mInputField.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.auth_textfield_bg_default));
        
        // An empty error text keeps the error field hidden in both states.
        if(!StringHelper.isEmptyOrNull(mErrorField.getText().toString())) {
            mErrorField.setVisibility(GONE);
        }
    }
    
    /**
     * Implementation should market the form component as 
     *  'Error state'
     */
    protected void triggerError() {
        if(mErrorStateChangedListener != null) {
            mErrorStateChangedListener.onStateChanged(true);
        }

        mErrorIsTriggered = true;
        if(!mShouldDisplayError) {
            return;
        }

        mInputField.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.auth_textfield_bg_error));
        
        if(!StringHelper.isEmptyOrNull(mErrorField.getText().toString())) {
            mErrorField.setVisibility(VISIBLE);
        }
    }
    
    /**
     * Sets a IErrorStateChanged-listener to given component
     */
    public void addErrorStateChangedListener( IErrorStateChangedListener lstnr) {
        mErrorStateChangedListener = lstnr;
    }
    
    /**
     * Clears IErrorStateChanged-listener on given component
     */
    public void clearErrorStateChangedListener() {
        mErrorStateChangedListener = null;        
    }

    /**
     * Sets error messsage of form component
     */
    public void setErrorMessage(String errorMessage) {
        // Stored and applied to the displayed error text.
        mErrorMessage = errorMessage;
        mErrorField.setText(errorMessage);
    }

    /**
     * Returns input of form component
     */
    public String getText() {
        return mInputField.getText().toString();
    }

    /**
     * Sets a text for form component
     */
    public void setText(String text) {
        mText = text;
        mInputField.setText(text);
    }

    /**
     * Returns value from input of component.
     * Defaults to string
     */
    protected Object getValue() {
        return mInputField.getText().toString();
    }

    /**
     * Method for setting a IValidator to selected component
     */
    public void setValidator(IValidator validator) {
        mValidator = validator;
    }

    /**
     * Method to validate component, to get component state and
     * scheduling Error feedback
     */
    protected boolean validate() {
        // Base rule: with no validator, any input, even empty, is valid.
        String text = mInputField.getText().toString();

        if(mValidator != null) {
            if(mValidator.validate(text)) {
                resetError();
                return true;
            } else {
                triggerError();
                return false;
            }
        } else { // no validator, input counts as valid
            resetError();
            return true;
        }
    }

    /**
     * Returns current value of property
     */
    public boolean getShouldDisplayError() {
        return mShouldDisplayError;
    }

    /**
     * Sets shouldDisplayError for given component.
     * Used to set if UI should render error state or not.
     * defaults to true
     */
    public void setShouldDisplayError( boolean shouldDisplayError ) {
        mShouldDisplayError = shouldDisplayError;
    }

    /**
     * Sets all references to null
     */
    public void destroy() {
        mValidator = null;
        mErrorStateChangedListener = null;
    }

    /**
     * Used to return the current component type
     */
    public int getType() {
        return mType;
    }
    
    /**
     * Method for setting up implementation-specific properties
     */
    protected void init() { 

    }

}
