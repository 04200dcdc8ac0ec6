/*
 * Pairs one of four integer screen-state codes with an optional starting color string. The
 * ColorString constructor stores that color's toString form, and the one-argument constructor
 * leaves the color null.
 */
package se.norsazo.duo.enums;

import se.norsazo.duo.helpers.ColorString;

public class MenuState {
    public static final int DUO_HOME_SCREEN = 1;
    public static final int SUB_APP_START = 2;
    public static final int SUB_APP_SUBSECTION = 3;
    public static final int DUO_SUB_SCREEN = 4;

    private final int menuState;
    private final String color;

    public MenuState(int menuState, String colorToStartWith) {
        this.menuState = menuState;
        this.color = colorToStartWith;
    }

    public MenuState(int menuState, ColorString colorToStartWith) {
        this(menuState, colorToStartWith.toString());
    }

    public MenuState(int menuState) {
        // The cast selects the String constructor; without it, a bare null would be ambiguous
        // between String and ColorString.
        this(menuState, (String) null);
    }

    public String getColor() {
        return color;
    }

    public int getMenuState() {
        return menuState;
    }

}
