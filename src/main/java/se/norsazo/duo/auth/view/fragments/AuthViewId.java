package se.norsazo.duo.auth.view.fragments;

/**
 * Enum that represents the different stages of the authentication process.
 */
public enum AuthViewId {

    /**
     * Sign up context : represents the stages of the signup workflow.
     */

    SIGNUP_PICKER,

    /**
     * Follows SIGNUP_PICKER in the signup flow; the constant order mirrors the order of the
     * workflow stages.
     */
    SIGNUP_EMAIL,

    SIGNUP_TERMS,

    /**
     * Login context : represents the stages of the login workflow.
     */

    LOGIN_PICKER,

    /**
     * Login counterpart of SIGNUP_EMAIL, reached from LOGIN_PICKER.
     */
    LOGIN_EMAIL,

    LOGIN_FORGOT_PASSWORD,

    LOGIN_FORGOT_PASSWORD_CONFIRM;
}
