/*
 * Queues status animations for a FrameLayout bar and runs them one at a time on the main thread.
 * processStatus posts each status to the main looper, checkState turns a new-timestamp or
 * new-episode status into an ASAnimMaxDuo, addToQueue drops it when an animation with the same id
 * is already queued or running, and processQueue starts the front item when nothing is running.
 * Each animation reports back through onAnimationComplete, which clears the running slot and
 * starts the next one. hideMaxUIBeforeTiggeringExitAnim and destroy stop this cycle, and later
 * statuses are ignored.
 */
package se.norsazo.duo.audiosync.audiosyncui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.norsazo.duo.R;
import se.norsazo.duo.audiosync.audiosyncui.animations.ASAnimMaxDuo;
import se.norsazo.duo.audiosync.audiosyncui.animations.IAudioSyncAnim;
import se.norsazo.duo.helpers.SysHelper;

import timber.log.Timber;

public class AudioSyncUiManager {

    private static final String LOG_TAG = AudioSyncUiManager.class.getSimpleName();
    private final int STATE_EVENT = 0;
    private final int STATE_SHOW_COMPLETE = 1;
    private final int STATE_ANIMATION_COMPLETE = 2;
    private final int STATE_USER_INTERACTION = 3;
    /**
     * Distance in dp that the bar is placed above its parent's top edge; initUi converts it to
     * pixels and negates it.
     */
    private final int MAX_START_POS = 40;
    private ImageView mSpeaker;
    private Context mCntxt;
    private FrameLayout mMaxBarDuo;
    private ArrayList<IAudioSyncAnim> mAnimationQue;
    private IAudioSyncAnim mCurrentRunningAnimation;
    /**
     * Id of the running animation, or an empty string once one completes; starts as normal.
     */
    private String mCurrentAnimationStatus;

    /**
     * Id of the most recently started animation, returned by getUiState; completion does not reset
     * it.
     */
    private String mCurrentlyShowingUiState;
    private int mSubAppColor;
    private int mSpeakerColorNormal;
    private View mMiniBottomLine;
    private Float mMaxStart;
    /**
     * Last non-deprecated status passed to checkState, including one that queues nothing.
     */
    private String mLastActivatedSyncStatus;
    /**
     * Once true, checkState, addToQueue and processQueue return at once; only
     * hideMaxUIBeforeTiggeringExitAnim sets it.
     */
    private boolean mUIDestructionInitiated;

    public AudioSyncUiManager(Context context, FrameLayout maxBar, int subAppColor, int speakerColorNormal) {
        mCntxt = context;
        mCurrentAnimationStatus = ASSTate.NORMAL;
        mMaxBarDuo = maxBar;
        mSubAppColor = subAppColor;
        mSpeakerColorNormal = speakerColorNormal;
        mAnimationQue = new ArrayList<>();
        mCurrentlyShowingUiState = ASSTate.NORMAL;
        mLastActivatedSyncStatus = ASSTate.NORMAL;
        mUIDestructionInitiated = false;
        initUi();
    }

    private void initUi() {
        // Parks the bar above its parent: 40 dp converted to pixels and negated, so if the
        // conversion returns 120, Y becomes -120. The same offset is handed to every ASAnimMaxDuo.
        Float f = SysHelper.convertDpToPixel(MAX_START_POS, mCntxt);
        f = -f;
        mMaxStart = f;
        mMaxBarDuo.setY(mMaxStart);
        mMaxBarDuo.setVisibility(View.VISIBLE);
    }

    public void processStatus(final String status) {
        // A status may arrive on any thread; posting to the main looper keeps every queue and view
        // change on the UI thread, in arrival order.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // destroy() nulls the queue, so statuses posted after it are dropped here.
                if(mAnimationQue!= null)
                {
                    AudioSyncUiManager.this.checkState(status);
                }
            }
        });
    }

    private void checkState(String status) {
        if (mUIDestructionInitiated) {
            return;
        }

        if (status != null) {
            // Warning, error and normal are only logged and leave mLastActivatedSyncStatus
            // unchanged.
            if (status.equals(ASSTate.WARNING) || status.equals(ASSTate.ERROR) || status.equals(ASSTate.NORMAL)) {
                // NOTE : deprecated
                Timber.tag(LOG_TAG).d("AudioSyncUiManager : checkState : deprecated methods/messages return");
            } else {
                mLastActivatedSyncStatus = status;
                if (status.equals(ASSTate.NEW_TIMESTAMP)) {
                    addToQueue(new ASAnimMaxDuo(this, status, mMaxBarDuo, mMaxStart, 0.0f));
                } else if (status.equals(ASSTate.NEW_EPISODE)) {
                    addToQueue(new ASAnimMaxDuo(this, status, mMaxBarDuo, mMaxStart, 0.0f));
                }

                // While an animation runs the new entry waits, and onAnimationComplete starts it
                // later. Any other status is recorded above but queues nothing.
                if (!hasRunningAnimation()) {
                    processQueue(STATE_EVENT, status);
                }
            }
        }
    }

    private void addToQueue(IAudioSyncAnim anm) {
        if (mUIDestructionInitiated) {
            return;
        }

        // Skipped when an animation with the same id is already queued or running, so repeated
        // statuses that yield the same id collapse into one run.
        if (!arrayContainsAnim(mAnimationQue, anm.getId())) {
            if (mCurrentRunningAnimation != null && mCurrentRunningAnimation.getId().equals(anm.getId())) {
                // Same animation is already running; don't queue it again.
            } else {
                Timber.tag(LOG_TAG).d("NO ELEMENT IN QUE - GO GO GO!!!");
                mAnimationQue.add(anm);
            }
        } else {
            Timber.tag(LOG_TAG).d("ELEMENT IN QUE - STOP STOP STOP!!!");
        }
    }

    private boolean arrayContainsAnim(ArrayList<IAudioSyncAnim> collection, String id) {
        for (IAudioSyncAnim anim : collection) {
            if (anim.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the front of the queue, first in first out, and records it as running before starting
     * it. Its method picks the call: SHOW runs show, WAIT_AND_HIDE runs doTimeOut, anything else
     * runs hide. Does nothing while an animation is running or when the queue is empty.
     */
    private void processQueue(int STATE, String id) {
        if (mUIDestructionInitiated) {
            return;
        }

        if (!hasRunningAnimation()) {
            if (mAnimationQue.size() > 0) {
                IAudioSyncAnim first = mAnimationQue.remove(0);
                Timber.tag(LOG_TAG).d("processQueue : SHOW FIRST : first.ID = " + first.getId());

                mCurrentRunningAnimation = first;
                mCurrentAnimationStatus = first.getId();
                if (first.getAnimationMethodToTrigger() == ASAnimationMethod.SHOW) {
                    first.show();
                } else if (first.getAnimationMethodToTrigger() == ASAnimationMethod.WAIT_AND_HIDE) {
                    first.doTimeOut();
                } else {
                    first.hide();
                }
                mCurrentlyShowingUiState = first.getId();

            } else {
                Timber.tag(LOG_TAG).d("processQueue : QUE IS EMPTY");
            }
        }
    }

    public boolean hasRunningAnimation() {
        return mCurrentRunningAnimation != null;
    }

    public String getCurrentAnimationStatus() {
        return mCurrentAnimationStatus;
    }

    public String getLastActivatedSyncStatus() {
        return mLastActivatedSyncStatus;
    }

    /**
     * Expects a running animation, which calls this when it finishes. It is destroyed here and
     * must be nulled before processQueue, or hasRunningAnimation stays true and the queue never
     * advances.
     */
    public void onAnimationComplete(String id) {
        Timber.tag(LOG_TAG).d("Animation complete : id = " + id);
        mCurrentAnimationStatus = "";
        mCurrentRunningAnimation.destroy();
        mCurrentRunningAnimation = null;
        processQueue(STATE_ANIMATION_COMPLETE, id);
    }

    public void onShowComplete(String id) {
    }

    /**
     * Only the two event statuses change the text; any other id leaves the current text in place.
     */
    public void setMaxBarDuoText(String id) {
        TextView txt = mMaxBarDuo.findViewById(R.id.soundsync_ui_maxduo_text);
        if (id.equals(ASSTate.NEW_TIMESTAMP)) {
            txt.setText(mCntxt.getString(R.string.audio_sync_views_new_timestamp));
        } else if (id.equals(ASSTate.NEW_EPISODE)) {
            txt.setText(mCntxt.getString(R.string.audio_sync_views_new_episode));
        }
    }

    /**
     * The flag turns later statuses into no-ops, the running animation is destroyed without going
     * through onAnimationComplete, and queued items stay but never start.
     */
    public void hideMaxUIBeforeTiggeringExitAnim() {
        mUIDestructionInitiated = true;
        if (mCurrentRunningAnimation != null) {
            mCurrentRunningAnimation.destroy();
            mCurrentRunningAnimation = null;
        }

        if (mMaxBarDuo != null) {
            mMaxBarDuo.setVisibility(View.GONE);
        }
    }

    public String getUiState() {
        return mCurrentlyShowingUiState;
    }

    /**
     * Releases the context, views and animations; once the queue is null, processStatus ignores
     * any further status.
     */
    public void destroy() {
        if (mCntxt != null) {
            mCntxt = null;
        }

        if (mMaxBarDuo != null) {
            mMaxBarDuo.setVisibility(View.GONE);
            mMaxBarDuo = null;
        }

        if (mCurrentRunningAnimation != null) {
            mCurrentRunningAnimation.destroy();
            mCurrentRunningAnimation = null;
        }

        destroyAnimationQue();

        if (mSpeaker != null) {
            mSpeaker = null;
        }
        if (mMiniBottomLine != null) {
            mMiniBottomLine = null;
        }
    }

    private void destroyAnimationQue() {
        if (mAnimationQue != null) {
            // Removes from the back, which needs no shifting in an ArrayList, and destroys each
            // queued animation before the list is dropped.
            while (mAnimationQue.size() >= 1) {
                IAudioSyncAnim obj = mAnimationQue.remove(mAnimationQue.size() - 1);
                if (obj != null) {
                    obj.destroy();
                }
            }
            mAnimationQue = null;
        }
    }
}
