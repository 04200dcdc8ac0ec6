/*
 * Holds the current menu state as LiveData that observers can watch, with an integer read that
 * defaults to 1 when nothing is set.
 */
package se.norsazo.duo.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import se.norsazo.duo.enums.MenuState;

public class MenuStateViewModel extends ViewModel {

    private MutableLiveData<MenuState> menuStateData = new MutableLiveData<>();

    public LiveData<MenuState> menuState() {
        return menuStateData;
    }

    public int getMenuState() {
        MenuState menuState = menuState().getValue();

        if (menuState != null)
            return menuState.getMenuState();

        return 1;
    }

    public void setMenuState(MenuState menuState) {
        // postValue delivers on the main thread later, so a getMenuState call right after this may
        // still return the old value.
        menuStateData.postValue(menuState);
    }
}
