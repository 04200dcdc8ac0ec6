/*
 * Has no fields, so only its type carries meaning to whoever receives it.
 */
package se.norsazo.duo.events;

public class AppLoadedEvent {

    public AppLoadedEvent() {

    }

}
