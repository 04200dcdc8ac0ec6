/*
 * Carries a single flag telling receivers whether active mode is on or off.
 */
package se.norsazo.duo.events;

public class ActiveModeEvent {
    private boolean activeMode = false;

    public ActiveModeEvent(boolean activeMode) {
        this.activeMode = activeMode;
    }

    public boolean getActiveModeEnabled() {
        return activeMode;
    }
}
