/*
 * A rounded, elevated card that shows a NotificationInfo and removes itself either automatically
 * or by a horizontal swipe. setNotificationInfo builds the content and starts a Timer; when it
 * fires, the card slides up and out. A touch-down cancels the Timer and the card then follows the
 * finger. On release the card is either flung off sideways or animated back with the Timer
 * restarted. Removal always runs on the main thread through a Slide transition on the
 * CoordinatorLayout parent, then notifies the OnDismissListener.
 */
package se.norsazo.duo.helpers.notifications;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;

import java.util.Timer;
import java.util.TimerTask;

import se.norsazo.duo.R;
import se.norsazo.duo.helpers.SysHelper;

class NotificationView extends CardView implements View.OnTouchListener {

    /**
     * Makes VelocityTracker report pixels per second; getDismissDuration reuses it to turn seconds
     * into milliseconds.
     */
    public static final int VELOCITY_CALC_UNITS = 1000;
    public static final int DISTANCE_FROM_EDGE_TO_DISMISS = 10;
    /**
     * Passed straight to LayoutParams, so it is in raw pixels, not dp.
     */
    public static final int IMAGE_SIZE = 120;

    /**
     * dX is the offset from the finger's raw x to the card's x at touch-down, so the card keeps
     * its grip point while dragged instead of jumping under the finger; startX is the card's x at
     * touch-down and lets shouldDismiss measure the drag distance.
     */
    private float dX = 0, startX = 0;
    /**
     * Obtained or cleared on ACTION_DOWN and recycled and nulled on ACTION_UP, so each gesture
     * measures only its own movement.
     */
    private VelocityTracker velocityTracker;
    private OnDismissListener dismissListener;

    private Timer timer;
    private NotificationInfo info;
    /**
     * The last action onTouch consumed; an ACTION_UP that directly follows ACTION_DOWN means the
     * finger never moved, and the gesture is treated as a tap.
     */
    private int lastEvent;


    public NotificationView(Context context) {
        super(context);
        this.setOnTouchListener(this);

    }

    /**
     * Must run before any touch reaches the view, because onTouch cancels the timer that
     * scheduleTimer creates here. The 15 dp padding is converted to pixels for the card's content
     * padding.
     */
    public void setNotificationInfo(NotificationInfo info) {
        this.info = info;
        int padding = (int) (SysHelper.convertDpToPixel(15, getContext()));
        setContentPadding(padding, padding, padding, padding);
        setCardElevation(100.0f);
        setRadius(25.0f);

        addView(createView(info));

        scheduleTimer();
    }

    private void scheduleTimer() {
        // A java.util.Timer cannot schedule again after cancel(), so every restart creates a new
        // one. The task runs on the Timer's background thread, which is why dismiss hops to the
        // main looper.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dismiss(Gravity.TOP, 1000);
            }
        }, info.getDisplayTime());
    }

    /**
     * With an image, the result is a RelativeLayout holding the image at the left, vertically
     * centered, and the text column to its right. Without an image, the vertical text column is
     * returned on its own. The title is bold and both text lines are black.
     */
    private View createView(NotificationInfo info) {

        RelativeLayout container = new RelativeLayout(getContext());

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextContent title = info.getTitle();
        if (title != null) {
            TextView titleView = new TextView(getContext());
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            setText(titleView, title);
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
            linearLayout.addView(titleView);
        }

        TextContent message = info.getMessage();
        if (message != null) {
            TextView messageView = new TextView(getContext());
            messageView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            setText(messageView, message);
            linearLayout.addView(messageView);
        }

        if (info.getImage() != null) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageBitmap(info.getImage());
            imageView.setPadding(0, 15, 35, 15);

            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            imageParams.addRule(RelativeLayout.CENTER_VERTICAL);

            // The RIGHT_OF rule refers to the image by view id, so the image must carry a unique
            // generated id before the text column's rule is built.
            int newViewId = getNewViewId(imageView);

            RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            linearParams.addRule(RelativeLayout.RIGHT_OF, newViewId);
            linearParams.addRule(RelativeLayout.CENTER_VERTICAL);

            container.addView(imageView, imageParams);
            container.addView(linearLayout, linearParams);

            return container;
        } else {
            return linearLayout;
        }
    }

    private int getNewViewId(View view) {
        view.setId(View.generateViewId());
        return view.getId();
    }


    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * A literal string takes priority; the resource id is used only when no string was stored.
     */
    private void setText(TextView text, TextContent message) {
        if (message.getText() != null) {
            text.setText(message.getText());
        } else {
            text.setText(message.getId());
        }
    }


    private void dismiss(int slideDirection, int duration) {

        // Both the timer thread and the touch handler reach this method, and view-tree changes
        // must run on the UI thread. The parent cast requires the card to be attached directly to
        // a CoordinatorLayout.
        new Handler(Looper.getMainLooper()).post(() -> {

            CoordinatorLayout parent = (CoordinatorLayout) getParent();

            Slide slide = new Slide(slideDirection);
            slide.setDuration(duration);

            TransitionManager.beginDelayedTransition(parent, slide);
            // if we removed the view instantly, the above animation wouldn't be seen
            parent.removeView(NotificationView.this);

            if (dismissListener != null) {
                dismissListener.dismissed();
            }
        });
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @SuppressWarnings("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Holding a finger on the card stops the automatic dismissal until release.
                timer.cancel();
                dX = getX() - event.getRawX();
                startX = getX();

                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }

                velocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates are used because the event's local coordinates shift as
                // the card itself moves.
                setX(event.getRawX() + dX);
                velocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_UP:

                if(lastEvent == MotionEvent.ACTION_DOWN){
                    // A tap fires the click handling and restarts the full display time.
                    performClick();
                    scheduleTimer();
                }
                else{
                    velocityTracker.computeCurrentVelocity(VELOCITY_CALC_UNITS);

                    if (shouldDismiss(event)) {
                        dismiss(getDismissDirection(velocityTracker), getDismissDuration(velocityTracker, event));
                    } else {
                        // setX works through translationX, so animating translationX back to 0
                        // returns the card to its layout position over 500 ms.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationX", 0f);
                        animator.setDuration(500);
                        animator.start();
                        scheduleTimer();
                    }
                }


                // Releasing the tracker here is what makes the null check on the next ACTION_DOWN
                // obtain a fresh one.
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                // Unhandled actions are not consumed and do not update lastEvent.
                return false;
        }

        lastEvent = event.getActionMasked();
        return true;
    }

    /**
     * Time in ms for the remaining distance at the release speed. Example: 600 px left at 1200
     * px/s gives 500 ms. Flinging left divides a positive distance by a negative velocity, so the
     * result is negative. Zero velocity returns -1, so the transition keeps its default duration.
     */
    private int getDismissDuration(VelocityTracker velocityTrack, MotionEvent event) {
        int transitionEndValue = getRootView().getWidth();
        float velocity_x = velocityTrack.getXVelocity();
        if (velocity_x == 0) {
            return -1;
        }

        float current = event.getRawX();
        float distance_to_travel = velocity_x < 0 ? current : transitionEndValue - current;

        return (int) (distance_to_travel / velocity_x * VELOCITY_CALC_UNITS);
    }


    /**
     * A positive (rightward) velocity slides out to the right; zero or negative slides out to the
     * left.
     */
    private int getDismissDirection(VelocityTracker velocityTrack) {
        return velocityTrack.getXVelocity() > 0 ? Gravity.RIGHT : Gravity.LEFT;
    }

    /**
     * Adds the release velocity in px/s to the drag distance in px and compares the magnitude with
     * half the root width. Example: on a 1080 px root the threshold is 540; dragging 200 px and
     * releasing at 400 px/s gives 600, so the card is dismissed. Dragging -100 px at -300 px/s
     * gives 400, so it snaps back.
     */
    private boolean shouldDismiss(MotionEvent event) {

        int maxWidth = getRootView().getWidth();

        float diff = getX() - startX;

        float velX = velocityTracker.getXVelocity() + diff;

        if (Math.abs(velX) > (maxWidth / 2)) {
            return true;
        }

        return false;
    }

    interface OnDismissListener {
        void dismissed();
    }
}
