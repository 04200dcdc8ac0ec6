package se.norsazo.duo.auth.view.customviews.form.Validator;

import se.norsazo.duo.helpers.StringHelper;

/**
 * PasswordNotEmptyValidator
 * Check that the password is not empty or null,
 * giving the user a type of security to not to leave
 * the password field empty
 */
public class PasswordNotEmptyValidator implements IValidator {
    @Override
    public boolean validate(String data) {
        // Unlike DefaultPasswordValidator, null input returns false here instead of throwing.
        return !StringHelper.isEmptyOrNull(data);
    }
}
