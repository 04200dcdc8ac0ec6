/*
 * Sign-in methods a user can pick: email or Google.
 */
package se.norsazo.duo.auth.resources;

public enum AuthMethod {
    EMAIL, GOOGLE
}
