/*
 * Holds one raw string argument, kept unparsed in jsonObj.
 */
package se.norsazo.duo.events;

public class CloseViewEvent {
    public String jsonObj;

    public CloseViewEvent(String args) {
        jsonObj = args;
    }
}
