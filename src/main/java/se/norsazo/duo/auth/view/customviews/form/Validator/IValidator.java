/*
 * Contract for checks that take one string and answer whether it passes.
 */
package se.norsazo.duo.auth.view.customviews.form.Validator;

/**
 * IValidator
 * Validation interface
 */

public interface IValidator {
    boolean validate(String data);
}
