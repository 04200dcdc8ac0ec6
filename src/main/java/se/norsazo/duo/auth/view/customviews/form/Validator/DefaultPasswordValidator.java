package se.norsazo.duo.auth.view.customviews.form.Validator;

/**
 * DefaultPasswordValidator
 * Password Validation
 */

public class DefaultPasswordValidator implements IValidator {

    // Always one parameter the String data
    @Override
    public boolean validate(String data) {

        // This requires 6 or more characters; a null value throws here instead of returning false.
        return data.length() >= 6;
    }
}
