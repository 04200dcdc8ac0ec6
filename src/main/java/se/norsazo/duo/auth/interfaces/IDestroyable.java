/*
 * Destroy is meant to be the last call made on the object.
 */
package se.norsazo.duo.auth.interfaces;

/**
 * Something that holds listeners or registrations and lets them go when it is destroyed.
 */
public interface IDestroyable {
    void destroy();
}
