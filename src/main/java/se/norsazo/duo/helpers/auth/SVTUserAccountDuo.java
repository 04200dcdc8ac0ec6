/*
 * Mutable pair of an account value and whether it has been verified.
 */
package se.norsazo.duo.helpers.auth;

public class SVTUserAccountDuo {

    public String value;
    public boolean verified;

    public SVTUserAccountDuo(String oValue, boolean oVerified) {
        value = oValue;
        verified = oVerified;
    }
}
