/*
 * Animates a bar's color and then hands control back to AudioSyncUiManager. It starts FRESH with
 * SHOW as its method, so processQueue calls show, which builds an AHColorAnimator from the duo
 * color to the app color. When that ends, the state becomes COMPLETE and onAnimationComplete is
 * called, which destroys this object and starts the next queued animation. hide, cancel and
 * doTimeOut do nothing.
 */
package se.norsazo.duo.audiosync.audiosyncui.animations;

import android.animation.Animator;
import android.widget.FrameLayout;

import se.norsazo.duo.audiosync.audiosyncui.ASAnimState;
import se.norsazo.duo.audiosync.audiosyncui.ASAnimationMethod;
import se.norsazo.duo.audiosync.audiosyncui.AudioSyncUiManager;
import se.norsazo.duo.helpers.animation.AHColorAnimator;

import timber.log.Timber;

public class ASAnimNormal extends ASAnimBase {

    private static final String LOG_TAG = ASAnimNormal.class.getSimpleName();
    private static final String LOG_TAG_AUDIO_SYNC = ASAnimNormal.class.getSimpleName() + " | AUDIO SYNC";

    private FrameLayout mBar;
    private AHColorAnimator mCol;
    private int mAppColor;
    private int mDuoColor;

    public ASAnimNormal(AudioSyncUiManager oManager, String sId, FrameLayout vMin, int iAppColor, int iDuoColor) {
        mManager = oManager;
        mId = sId;
        mBar = vMin;

        mAppColor = iAppColor;
        mDuoColor = iDuoColor;
        mCurrentState = ASAnimState.FRESH;
        mDefaultAnimationMethod = ASAnimationMethod.SHOW;
        mFinishFast = false;
        mTriggeredByClick = false;
    }

    public void show() {
        mCurrentState = ASAnimState.SHOW;

        Timber.tag(LOG_TAG_AUDIO_SYNC).d("=============== SHOW ==================== mManager.hasRunningAnimation() = %s", mManager.hasRunningAnimation());

        mCol = new AHColorAnimator(mBar, mDuoColor, mAppColor);
        mCol.addListener(new ASAnimListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Set before reporting, since onAnimationComplete destroys this object and nulls
                // mManager and mId.
                mCurrentState = ASAnimState.COMPLETE;
                mManager.onAnimationComplete(mId);
            }
        });

        mCol.start();
    }

    @Override
    public void destroy() {
        if (mCol != null) {
            mCol.destroy();
            mCol = null;
        }

        if (mManager != null) {
            mManager = null;
        }

        if (mBar != null) {
            mBar = null;
        }

        mId = null;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void doTimeOut() {
    }

    @Override
    public void hide() {
    }
}
