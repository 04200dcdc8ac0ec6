/*
 * Holds the single screen state as LiveData for the Settings tab to observe: each open method
 * replaces it with a sub view, and navigateBack returns to the root.
 */
package se.norsazo.duo.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import se.norsazo.duo.ui.enums.SettingsView;

/**
 * Which view the Settings tab shows: the settings root or one of its sub views.
 */
public class SettingsNavigationViewModel extends ViewModel {
    /**
     * Starts at the root, so a new ViewModel's first navigateBack returns false.
     */
    private final MutableLiveData<SettingsView> mNavigationState = new MutableLiveData<>(SettingsView.SETTINGS);

    public LiveData<SettingsView> navigationState() {
        return mNavigationState;
    }

    /**
     * setValue must be called on the main thread. Opening one sub view from another leaves no
     * trail, so back always lands on SETTINGS.
     */
    public void openDuoSettingsTerms() {
        mNavigationState.setValue(SettingsView.DUO_TERMS);
    }

    public void openUnoSettingsTerms() {
        mNavigationState.setValue(SettingsView.UNO_TERMS);
    }

    public void openDebugInfo() {
        mNavigationState.setValue(SettingsView.DEBUG_INFO);
    }

    public void openActiveExperiments() {
        mNavigationState.setValue(SettingsView.EXPERIMENTS);
    }

    /**
     * Back from a sub view to the settings root; false when the root already shows.
     */
    public boolean navigateBack() {
        if (mNavigationState.getValue() == SettingsView.SETTINGS) {
            return false;
        }
        mNavigationState.setValue(SettingsView.SETTINGS);
        return true;
    }
}
