/*
 * Subclasses add each command's own data; the field is public and mutable.
 */
package se.norsazo.duo.events;

/**
 * Base of the media commands that the bridge posts to the video manager; callbackRef is the
 * page's callback to answer.
 */
public class DuoVideoEvent {
    public String callbackRef;
}
