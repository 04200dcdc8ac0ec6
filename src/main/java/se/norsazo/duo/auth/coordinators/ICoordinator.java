/*
 * Contract every coordinator implements: start its flow, destroy it, and manage child
 * coordinators.
 */
package se.norsazo.duo.auth.coordinators;

import se.norsazo.duo.auth.interfaces.IDestroyable;

public interface ICoordinator extends IDestroyable{
    void start();
    void destroy();
    void addChildCoordinator(CoordinatorBase coordinator);
    void removeChildCoordinator(CoordinatorBase coordinator);
}
