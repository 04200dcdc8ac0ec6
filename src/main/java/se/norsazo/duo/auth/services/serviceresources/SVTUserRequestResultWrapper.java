/*
 * Holds one SVTUser in a field named data, and nothing else.
 */
package se.norsazo.duo.auth.services.serviceresources;

public class SVTUserRequestResultWrapper {

    public SVTUser data;

}
