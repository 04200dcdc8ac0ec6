/*
 * Lists the HTTP verbs a caller can pick for an authenticated request.
 */
package se.norsazo.duo.auth.resources;

/**
 * The HTTP methods an authenticated URL request may use.
 */
public enum AuthenticatedUrlRequestMethod {
    GET, HEAD, POST, PUT, PATCH, DELETE
}
