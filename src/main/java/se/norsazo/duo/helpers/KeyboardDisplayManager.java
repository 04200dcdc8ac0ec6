/*
 * Infers soft keyboard visibility from changes in the activity's visible window height and reports
 * them to registered listeners. The one shared instance, created lazily through the holder class,
 * gets its activity from initialize, which attaches a global layout listener to that activity's
 * decor view. Each layout pass compares the visible frame height with the previous pass and
 * notifies the listeners of show or hide.
 */
package se.norsazo.duo.helpers;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

public class KeyboardDisplayManager {

	private Activity mAct;
	private List<OnKeyboardStateListener> mListeners = new ArrayList<>();

	private static final int KEYBOARD_STATE_SHOWN   = 1;
	private static final int KEYBOARD_STATE_HIDDEN  = 2;

	// singleton stuff
	private static class Holder {
		static final KeyboardDisplayManager INSTANCE = new KeyboardDisplayManager();
	}
	private KeyboardDisplayManager() {
		mListeners = new ArrayList<>();
	}
	public static KeyboardDisplayManager getInstance() {

		return Holder.INSTANCE;
	}

	public void initialize(Activity iParentActivity) {

		mAct = iParentActivity;

		setUpMainKeyboardListener();
	}

	public void reset() {

	}

	public void addListener(OnKeyboardStateListener iListener) {

		// Duplicates are ignored, so a listener is called once per event.
		if (iListener != null && !mListeners.contains(iListener)) {

			mListeners.add(iListener);
		}
	}

	public void removeListener(OnKeyboardStateListener iListener) {

		if (iListener != null && mListeners.contains(iListener)) {

			mListeners.remove(iListener);
		}
	}

	private void notifyListeners(int iKeyboardState) {

		if (mListeners == null || mListeners.size() == 0) {

			return;
		}

		// The list is iterated directly, so adding or removing a listener from inside onShow or
		// onHide can throw ConcurrentModificationException.
		for (OnKeyboardStateListener listener : mListeners) {

			if (iKeyboardState == KEYBOARD_STATE_SHOWN) {
				listener.onShow();
			} else if (iKeyboardState == KEYBOARD_STATE_HIDDEN) {
				listener.onHide();
			}

		}
	}

	private void setUpMainKeyboardListener() {

		final View decorView = mAct.getWindow().getDecorView();

		ViewTreeObserver observer = decorView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private final int KEYBOARD_SIZE_ASSUMPTION_PIXELS = 150;
			private final Rect windowVisibleDisplayFrame = new Rect();
			private int lastVisibleDecorViewHeight;

			@Override
			public void onGlobalLayout() {

				decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
				final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

				// The first pass only records a baseline. For example, a height of 1800 followed
				// by 1100 exceeds 1100 + 150, so shown fires; going back to 1800 exceeds 1100 +
				// 150 again, so hidden fires. Changes of 150 px or less fire nothing, yet still
				// move the baseline.
				if (lastVisibleDecorViewHeight != 0) {

					// if decor view shrank by more than the assumed keyboard size, we assume keyboard is up
					if (lastVisibleDecorViewHeight > (visibleDecorViewHeight + KEYBOARD_SIZE_ASSUMPTION_PIXELS)) {

						final int currentVisibleDecorViewHeight = (decorView.getHeight() - windowVisibleDisplayFrame.bottom);

						notifyListeners(KEYBOARD_STATE_SHOWN);

					} else if ((lastVisibleDecorViewHeight + KEYBOARD_SIZE_ASSUMPTION_PIXELS) < visibleDecorViewHeight) {

						notifyListeners(KEYBOARD_STATE_HIDDEN);
					}

				}
				lastVisibleDecorViewHeight = visibleDecorViewHeight;
			}
		});
	}

	public interface OnKeyboardStateListener {

		void onShow();
		void onHide();
	}
}
