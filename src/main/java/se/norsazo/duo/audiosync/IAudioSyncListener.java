/*
 * Sub-app callbacks for audio sync failing to initialise or becoming ready to start.
 */
package se.norsazo.duo.audiosync;

import se.norsazo.duo.helpers.ISubApp;

public interface IAudioSyncListener extends ISubApp {
    void onAudioSyncInitFailed();

    void onAudioSyncReadyForStart();
}
