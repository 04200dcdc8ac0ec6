/*
 * Process-wide singleton. The first getInstance call registers it with ProcessLifecycleOwner,
 * which has to happen on the main thread.
 */
package se.norsazo.duo.helpers;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the whole app goes to the background and comes back, as the process
 * lifecycle reports it.
 */
public final class BackgroundForegroundObserver implements DefaultLifecycleObserver {
    private static BackgroundForegroundObserver sInstance;

    private final CopyOnWriteArrayList<BackgroundForegroundListener> mListeners = new CopyOnWriteArrayList<>();

    private BackgroundForegroundObserver() {
        // Registering dispatches onStart at once if the app is already started, but the list is
        // still empty then. Listeners added later hear nothing until the next change.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public static synchronized BackgroundForegroundObserver getInstance() {
        if (sInstance == null) {
            sInstance = new BackgroundForegroundObserver();
        }
        return sInstance;
    }

    public void addListener(BackgroundForegroundListener listener) {
        // addIfAbsent ignores a listener already present, so each one is told only once per
        // change.
        mListeners.addIfAbsent(listener);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // The loop walks a snapshot of the list, so listeners added during dispatch are not called
        // this time.
        for (BackgroundForegroundListener listener : mListeners) {
            listener.onForeground();
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        for (BackgroundForegroundListener listener : mListeners) {
            listener.onBackground();
        }
    }
}
