/*
 * Base for coordinators arranged as a tree. Each coordinator keeps a list of child coordinators
 * and forwards lifecycle start and stop to them before it registers or unregisters itself on the
 * default EventBus. MainCoordinator instances are never registered or unregistered here. destroy
 * tears down the children first, then drops the method and option lists and the EventBus
 * registration, and finally nulls the child list.
 */
package se.norsazo.duo.auth.coordinators;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.auth.resources.AuthMethod;
import se.norsazo.duo.auth.resources.AuthOption;

import timber.log.Timber;

public abstract class CoordinatorBase implements ICoordinator {
    private static final String LOG_TAG = CoordinatorBase.class.getSimpleName();
    protected String mClassName;

    protected ArrayList<CoordinatorBase> mChildCoordinators = new ArrayList<>();
    protected ArrayList<AuthOption> mOptions;
    protected ArrayList<AuthMethod> mMethods;

    /**
     * The null check turns adding into a no-op once destroy has nulled the list.
     */
    public void addChildCoordinator(CoordinatorBase coordinator) {
        if (mChildCoordinators != null) {
            mChildCoordinators.add(coordinator);
        }
    }

    public void removeChildCoordinator(CoordinatorBase coordinator) {
        Timber.tag(LOG_TAG).d(mClassName + " : removeChildCoordinator : before " + mChildCoordinators);
        if (mChildCoordinators != null && mChildCoordinators.contains(coordinator)) {
            mChildCoordinators.remove(coordinator);
        }
        Timber.tag(LOG_TAG).d(mClassName + " : removeChildCoordinator : after " + mChildCoordinators);
    }

    public void clearStoredCoordinators() {
        if (mChildCoordinators != null && !mChildCoordinators.isEmpty()) {
            // Iterate over a copy since children are removed from the list inside the loop
            for (CoordinatorBase coordinator : new ArrayList<>(mChildCoordinators)) {
                // Each child is detached from this list and then destroyed, which recursively
                // clears its own children the same way.
                removeChildCoordinator(coordinator);
                coordinator.destroy();
            }
        }
    }

    public void onLifecycleStart() {
        for (CoordinatorBase child : mChildCoordinators) {
            child.onLifecycleStart();
        }

        addEventBus();
    }

    public void onLifecycleStop() {
        for (CoordinatorBase child : mChildCoordinators) {
            child.onLifecycleStop();
        }

        // MainCoordinator keeps its EventBus state across a stop.
        if (this instanceof MainCoordinator) {
            return;
        }

        removeEventBus();
    }

    protected void addEventBus() {
        if (this instanceof MainCoordinator) {
            return;
        }

        // EventBus.register throws if the subscriber is already registered. Registration can come
        // from both a subclass start and onLifecycleStart, so the check is needed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    protected void removeEventBus() {
        if (this instanceof MainCoordinator) {
            return;
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void destroy() {
        clearStoredCoordinators();
        mMethods = null;
        mOptions = null;
        removeEventBus();
        // The list is nulled last because clearStoredCoordinators still walks it above.
        mChildCoordinators = null;
    }
}
