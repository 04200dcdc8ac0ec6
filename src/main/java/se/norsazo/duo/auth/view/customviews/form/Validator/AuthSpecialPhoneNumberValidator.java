package se.norsazo.duo.auth.view.customviews.form.Validator;

/**
 * AuthSpecialPhoneNumberValidator
 * Mobile phone number validation
 */
public class AuthSpecialPhoneNumberValidator implements IValidator {

    // Always one parameter the String data
    @Override
    public boolean validate(String data) {

        // This rejects input shorter than 3 characters; a null value throws before this check.
        if(data.length() < 3){ return false; }

        if(!data.matches("[0-9]+")) {
            return false;
        }

        // Make sure the data has '0' in front of it
        if(!data.startsWith("0")) {
            // With the leading 0 added, "701234567" becomes "0701234567", so input with or without
            // the 0 is accepted.
            data = "0" + data;
        }

        // First 2 digits
        String ef = data.substring(0, 2);

        if(!ef.equals("07")){
            return false;
        }

        // The length is checked after the 0 is added, so only 9 digits without the 0, or 10 digits
        // with it, pass.
        if(data.length() != 10){
            return false;
        }

        return true;
    }
}
