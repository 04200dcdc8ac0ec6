/*
 * Stateless class: its instances differ only by class, not by data.
 */
package se.norsazo.duo.auth.events;

public class CoordinatorViewEvent {
}
