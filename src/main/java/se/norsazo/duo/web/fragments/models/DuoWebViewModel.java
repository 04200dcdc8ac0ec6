/*
 * Holds a status bar color and a dark-content flag for observers; updateColor publishes the color
 * through LiveData and sets the flag only when the mode string is exactly "dark".
 */
package se.norsazo.duo.web.fragments.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DuoWebViewModel extends ViewModel {
    private final MutableLiveData<Integer> statusBarColor;
    private boolean darkContentMode;

    public DuoWebViewModel() {
        statusBarColor = new MutableLiveData<>();
        darkContentMode = false;
    }

    public void updateColor(int color, String contentMode) {
        // postValue hands the color to observers later on the main thread, while the flag below
        // changes at once.
        statusBarColor.postValue(color);
        darkContentMode = "dark".equals(contentMode);
    }

    public LiveData<Integer> getColorLiveData() {
        return statusBarColor;
    }

    public boolean isDarkContentMode() {
        return darkContentMode;
    }
}
