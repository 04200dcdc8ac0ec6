/*
 * Callbacks for the add-phone screen: show code entry, skip adding a phone, or verify a number.
 */
package se.norsazo.duo.auth.interfaces;

public interface IAdditionAddPhoneViewListener {
    void showCodeInputView();
    void continueWithoutAddingPhone();
    void shouldVerifyPhone(String phone);
}
