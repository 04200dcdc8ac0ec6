/*
 * Carries an SVTAuthError as an IOException. getMessage() is null because no message is passed to
 * the superclass.
 */
package se.norsazo.duo.auth.resources;

import java.io.IOException;

public class SVTAuthException extends IOException {
    private final SVTAuthError error;

    public SVTAuthException(SVTAuthError error) {
        this.error = error;
    }

    public SVTAuthError getError() {
        return error;
    }
}
