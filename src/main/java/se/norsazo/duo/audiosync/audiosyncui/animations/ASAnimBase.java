/*
 * Base for audio-sync animations. It keeps id, state, method and flags in protected fields for
 * subclasses to set, exposes them through the IAudioSyncAnim getters and setters, and gives show,
 * hide, cancel, destroy and doTimeOut empty bodies so a subclass overrides only what it needs.
 */
package se.norsazo.duo.audiosync.audiosyncui.animations;

import se.norsazo.duo.audiosync.audiosyncui.ASAnimState;
import se.norsazo.duo.audiosync.audiosyncui.ASAnimationMethod;
import se.norsazo.duo.audiosync.audiosyncui.AudioSyncUiManager;

public class ASAnimBase implements IAudioSyncAnim {

    protected AudioSyncUiManager mManager;
    protected String mId;
    protected ASAnimState mCurrentState;
    /**
     * Read by AudioSyncUiManager.processQueue to choose between show, doTimeOut and hide;
     * setAnimationMethodToTrigger can change it before the item is dequeued.
     */
    protected ASAnimationMethod mDefaultAnimationMethod;
    protected boolean mFinishFast;
    protected boolean mTriggeredByClick;

    @Override
    public boolean getWasTriggeredByClick() {
        return mTriggeredByClick;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public ASAnimState getState() {
        return mCurrentState;
    }

    @Override
    public ASAnimationMethod getAnimationMethodToTrigger() {
        return mDefaultAnimationMethod;
    }

    @Override
    public void setAnimationMethodToTrigger(ASAnimationMethod method) {
        mDefaultAnimationMethod = method;
    }

    @Override
    public void setFinishFast(boolean finishVal) {
        mFinishFast = finishVal;
    }

    @Override
    public void show() {
        // Method overriden by child.
    }

    @Override
    public void hide() {
        // Method overriden by child.
    }

    @Override
    public void cancel() {
        // Method overriden by child.
    }

    @Override
    public void destroy() {
        // Method overriden by child.
    }

    @Override
    public void doTimeOut() {
        // Method overriden by child.
    }
}
