// Stand-in for the Mufin audio-id SDK (com.mufin.audioid.framework), which no registry serves.
package com.mufin.audioid.framework;

public final class IdentificationManager {
    private static IdentificationController sController;

    private IdentificationManager() {
    }

    public static synchronized IdentificationController sharedController() {
        if (sController == null) {
            sController = new IdentificationController();
        }
        return sController;
    }
}
