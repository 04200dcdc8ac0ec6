package se.norsazo.duo.auth.view.customviews.form;

/**
 * AuthFormType
 * Number identifier as Form types
 */

public class AuthFormType {

    // The AuthFormType
    public @interface FormTypes {
    }

    /**
     * These are plain int constants, not an enum, so any int can be passed where a form type is
     * expected.
     */
    public static final int EMAIL = 0;  // Email input
    public static final int PASSWORD = 1;  // Password input
    public static final int SIMPLE = 2;  // Simple input
    public static final int NUMBER = 3;  // Number ( only character allowed is number )
    public static final int PHONE = 4; // Phone ( =Number )
    public static final int TEXT = 5; // Text ( like number, but the filed is not restricted to numbers only, instead allows text too )
}
