/*
 * Relays auth events from the default EventBus to plain listener lists, so callers outside the
 * auth package need no EventBus subscription of their own. onLifecycleStart registers and
 * onLifecycleStop unregisters. Listeners may be added or removed at any time, but they only hear
 * events while the manager is registered. Delivery always runs on the main thread.
 */
package se.norsazo.duo.auth.resources;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.events.AmigoDemographicsChangedEvent;
import se.norsazo.duo.auth.events.SVTAuthUserChangedEvent;

/**
 * Hands the auth events on to the listeners outside the auth area: a changed user and changed
 * Amigo demographics. It hears the (sticky) events while the app is started.
 */
public class AuthExternalEventManager {
    private final List<SVTAuth.UserChangeListener> mUserChangeListeners = new ArrayList<>();
    private final List<SVTAuth.AmigoDemographicsChangeListener> mDemographicsChangeListeners = new ArrayList<>();

    public void onLifecycleStart() {
        // EventBus throws when an object registers twice, so a second start without a stop is
        // skipped. Because the subscriptions are sticky, each registration at once replays the
        // last posted user and demographics events.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void onLifecycleStop() {
        EventBus.getDefault().unregister(this);
    }

    public void addListener(SVTAuth.UserChangeListener listener) {
        mUserChangeListeners.add(listener);
    }

    public void addListener(SVTAuth.AmigoDemographicsChangeListener listener) {
        mDemographicsChangeListeners.add(listener);
    }

    public void removeListener(SVTAuth.UserChangeListener listener) {
        mUserChangeListeners.remove(listener);
    }

    public void removeListener(SVTAuth.AmigoDemographicsChangeListener listener) {
        mDemographicsChangeListeners.remove(listener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(SVTAuthUserChangedEvent event) {
        // Iterates over a copy so a listener can remove itself during the callback without a
        // ConcurrentModificationException.
        for (SVTAuth.UserChangeListener listener : new ArrayList<>(mUserChangeListeners)) {
            listener.onUserChange(event.getUser(), event.getOldUser(), event.getGuardianApprovalState());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(AmigoDemographicsChangedEvent event) {
        for (SVTAuth.AmigoDemographicsChangeListener listener : new ArrayList<>(mDemographicsChangeListeners)) {
            listener.onDemographicsChange(event.getOldDemographics(), event.getDemographics());
        }
    }
}
