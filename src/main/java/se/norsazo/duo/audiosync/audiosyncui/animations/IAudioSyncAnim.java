/*
 * Contract for queued audio-sync animations: AudioSyncUiManager dedupes them by getId, picks show,
 * doTimeOut or hide from getAnimationMethodToTrigger, and calls destroy once finished.
 */
package se.norsazo.duo.audiosync.audiosyncui.animations;

import se.norsazo.duo.audiosync.audiosyncui.ASAnimState;
import se.norsazo.duo.audiosync.audiosyncui.ASAnimationMethod;

public interface IAudioSyncAnim {

    String getId();

    ASAnimState getState();

    ASAnimationMethod getAnimationMethodToTrigger();

    void setAnimationMethodToTrigger(ASAnimationMethod method);

    void setFinishFast(boolean finishVal);

    boolean getWasTriggeredByClick();

    void show();

    void hide();

    void cancel();

    void destroy();

    void doTimeOut();
}
