/*
 * A DialogFragment base that places the player either in a frameless, non-focusable,
 * non-cancelable dialog window or as a view inside the layout, chosen by showsDialog at
 * construction. The player's area is the real display size minus the insets rectangle, or the
 * whole display while fullscreen is on. onStart, configuration changes, setInsets and
 * toggleFullscreen all run the same dialog-or-view sizing path. The display size is cached,
 * recomputed on each configuration change, and computed on demand when it is missing.
 */
package se.norsazo.player;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

public abstract class VideoPlayerFragment extends DialogFragment {

    private static final String TAG = "VideoPlayerFragment";

    /**
     * Cached real display size in pixels; null until first computed.
     */
    private Point displaySize;
    /**
     * Space to leave free on each edge; until it is set, the non-fullscreen sizing paths log a
     * warning and change nothing.
     */
    private Rect insets;
    /**
     * Starts false and is flipped only by toggleFullscreen.
     */
    private boolean fullscreen;
    protected boolean toggleFullscreenOnTouch;
    protected boolean showsDialog;
    private SubtitlesControl subtitlesControl;

    public VideoPlayerFragment(boolean showsDialog, boolean toggleFullscreenOnTouch) {
        this.showsDialog = showsDialog;
        this.toggleFullscreenOnTouch = toggleFullscreenOnTouch;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells DialogFragment whether to wrap the view in a dialog, which must be settled here
        // before the dialog or view is created.
        setShowsDialog(showsDialog);
        if (showsDialog) {
            setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        }
    }

    /*
    Make sure the dialog that contains the VideoPlayer fragment has the right size.
     */
    @Override
    public void onStart() {
        if (showsDialog) {
            Dialog dialog = getDialog();
            Window window = dialog.getWindow();
            if (window != null) {
                // Keeps the dialog window from taking input focus, and the next line stops it
                // dimming what lies behind it.
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            // DialogFragment.onStart shows the dialog, so the window flags are set before it and
            // the sizing comes after, once the dialog is shown.
            super.onStart();
            setCancelable(false);
            adjustDialogSize(getView());
        } else {
            super.onStart();
            adjustViewSize(getView());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation swaps width and height, so the cached size is recomputed before resizing.
        displaySize = computeDisplaySize();
        if (showsDialog) {
            adjustDialogSize(getView());
        } else {
            adjustViewSize(getView());
        }
    }

    public void setInsets(Rect insets) {
        Log.d(TAG, "Setting insets:" + insets.toShortString());
        this.insets = insets;
        // Before the fragment is added there is nothing to resize; the stored insets are applied
        // later by onStart.
        if (isAdded()) {
            if (showsDialog) {
                adjustDialogSize(getView());
            } else {
                adjustViewSize(getView());
            }
        }
    }

    public void toggleFullscreen(View fragmentView){
        Log.d(TAG, "Toggle fullscreen");
        fullscreen = !fullscreen;
        if(showsDialog) {
            adjustDialogSize(fragmentView);
        }else {
            adjustViewSize(fragmentView);
        }
    }

    private void adjustDialogSize(View fragmentView) {
        if (fullscreen) {
            adjustDialogSizeToFullscreen(fragmentView);
        } else {
            adjustDialogSizeToInsets(fragmentView);
        }
    }

    private void adjustViewSize(View fragmentView) {
        if (fullscreen) {
            adjustViewSizeToFullscreen(fragmentView);
        } else {
            adjustViewSizeToInsets(fragmentView);
        }
    }

    private void adjustDialogSizeToInsets(View fragmentView) {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            Log.d(TAG, "Adjusting dialog size to insets");
            if (displaySize == null) {
                Log.d(TAG, "Display size is null, need to compute it!");
                displaySize = computeDisplaySize();
            }
            if (displaySize == null || insets == null) {
                Log.w(TAG, "Failed to adjust dialog size to insets. Display size or insets is null!");
                return;
            }

            // Example: a 1080x1920 display with insets top 100, bottom 900 and no side insets
            // gives a 1080x920 window placed at (0, 100).
            int width = displaySize.x - insets.left - insets.right;
            int height = displaySize.y - insets.top - insets.bottom;

            Window window = dialog.getWindow();
            // A zero or negative size, for example when left plus right reaches the display width,
            // leaves the window untouched.
            if (width > 0 && height > 0) {
                WindowManager.LayoutParams params = window.getAttributes();
                // Top-left gravity makes x and y offsets from the screen's top-left corner, so the
                // window starts exactly at the inset edge.
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.x = insets.left;
                params.y = insets.top;
                window.setAttributes(params);
                window.setLayout(width, height);
                // Inset mode clears the black backdrop that fullscreen mode sets.
                fragmentView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                Log.e(TAG, "The inset is lager then screen size. Video will not show. Please check your insets setting.");
            }
        } else {
            Log.d(TAG, "Failed to adjust dialog size to insets. Dialog or window is null!");
        }
    }

    private void adjustDialogSizeToFullscreen(View fragmentView) {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            Log.d(TAG, "Adjusting dialog size to fullscreen");
            Window window = dialog.getWindow();
            // Match-parent on both axes with zero offsets makes the window cover the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP|Gravity.LEFT;
            params.x = 0;
            params.y = 0;
            fragmentView.setBackgroundColor(Color.BLACK);
            window.setAttributes(params);
        } else {
            Log.d(TAG, "Failed to adjust dialog size to fullscreen. Dialog or window is null!");
        }
    }

    private void adjustViewSizeToInsets(View fragmentView) {
        Log.d(TAG, "Adjusting fragment size to insets");
        if (displaySize == null) {
            Log.d(TAG, "Display size is null, need to compute it!");
            displaySize = computeDisplaySize();
        }
        if (displaySize == null || insets == null) {
            Log.w(TAG, "Failed to adjust fragment size to insets. Display size or insets is null!");
            return;
        }

        int newWidth = displaySize.x - insets.left - insets.right;
        int newHeight = displaySize.y - insets.top - insets.bottom;
        if (newWidth > 0 && newHeight > 0) {
            // Requires the parent to supply FrameLayout params; any other non-null params type
            // throws ClassCastException, while null gets new params.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fragmentView.getLayoutParams();
            if (params == null) {
                params = new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.LEFT);
            } else {
                params.width = newWidth;
                params.height = newHeight;
                params.gravity = Gravity.TOP | Gravity.LEFT;
            }
            // Margins equal the insets, so the view sits inset from the parent's top-left corner
            // by insets.left and insets.top.
            params.setMargins(insets.left, insets.top, insets.right, insets.bottom);
            fragmentView.setLayoutParams(params);
        } else {
            Log.e(TAG, "Insets are larger than screen size. Video will not show. Please check your insets!");
        }
    }

    private void adjustViewSizeToFullscreen(View fragmentView) {
        // Only margin-capable params are resized, and displaySize is read as cached by an earlier
        // sizing pass or configuration change.
        if (fragmentView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            Log.d(TAG, "Adjusting fragment size to fullscreen");
            ViewGroup.LayoutParams params = fragmentView.getLayoutParams();
            params.width = displaySize.x;
            params.height = displaySize.y;
            ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0);
            fragmentView.setLayoutParams(params);
        }
    }

    private Point computeDisplaySize() {
        if (showsDialog) {
            if (getDialog() == null || getDialog().getWindow() == null) {
                return null;
            }
            Window window = getDialog().getWindow();
            // In dialog mode the window is first allowed to lay out over the whole screen without
            // decor limits; the method returns null only when the dialog or its window is missing.
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Point currentSize = new Point();
        // getRealSize includes the area taken by system bars, so the result is the full physical
        // display.
        getActivity().getWindowManager().getDefaultDisplay().getRealSize(currentSize);
        return currentSize;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    protected void setupToggleFullscreenListener(View fragmentView) {
        if(toggleFullscreenOnTouch) {
            // Each touch-down flips fullscreen once and is consumed; every other action returns
            // false.
            fragmentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        toggleFullscreen(fragmentView);
                        return true; // consume event
                    }
                    return false;
                }
            });
        }
    }

    public SubtitlesControl getSubtitlesControl() {
        return subtitlesControl;
    }

    protected void setSubtitlesControl(SubtitlesControl subtitlesControl) {
        this.subtitlesControl = subtitlesControl;
    }

    public abstract boolean supportsPlayBeforeShown();
}
