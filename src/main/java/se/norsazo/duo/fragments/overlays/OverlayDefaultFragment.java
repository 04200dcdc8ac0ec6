/*
 * Shows a general-purpose overlay whose image, heading, running text, button label and optional
 * cancel link all come from the OverlayScreen passed through setDetails. Like the audio sync
 * overlays, it waits for the first global layout pass before filling the views, then removes its
 * layout listener. The button posts CLICK_TYPE_POSITIVE_ANSWER, and the cancel text, shown only
 * when a cancel message exists, posts CLICK_TYPE_CANCEL; both are tagged with the screen ID and
 * hasNext flag.
 */
package se.norsazo.duo.fragments.overlays;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.R;
import se.norsazo.duo.events.overlay.OverlayButtonClickedEvent;
import se.norsazo.duo.helpers.SysHelper;

public class OverlayDefaultFragment extends OverlayBaseFrag {

    public OverlayDefaultFragment() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_overlay_default, container, false);
        mRootView = v.findViewById(R.id.frg_overlay_default_main);

        // Deferring to the first layout pass lets setDetails arrive after onCreateView; the
        // listener then unregisters so later passes do nothing.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initializeUI();
                removeOnGlobalLayoutListener(v, this);
            }
        });

        return v;
    }

    private void initializeUI() {
        // Runs once per instance; with no screen details the flag is still set, and every view
        // keeps its layout defaults.
        if (!mViewInitialized) {
            mViewInitialized = true;
            if (mScreenDetails != null) {
                ImageView imgView = mRootView.findViewById(R.id.frg_overlay_default_imgview);
                TextView headingView = mRootView.findViewById(R.id.frg_overlay_default_heading);
                TextView runningView = mRootView.findViewById(R.id.frg_overlay_default_running);
                Button positiveBtn = mRootView.findViewById(R.id.frg_overlay_default_btn);
                TextView cancelView = mRootView.findViewById(R.id.frg_overlay_default_cancel);

                // With an image reference the drawable is loaded from resources; without one, the
                // image is hidden and the text wrapper is given margins instead.
                if (mScreenDetails.imageRefIsSet())
                    imgView.setImageDrawable(ContextCompat.getDrawable(getActivity(), mScreenDetails.getImageRef()));
                else {
                    LinearLayout mainWrapper = mRootView.findViewById(R.id.mainwrapper);

                    // The 15, 15 and 55 values go through SysHelper.convertDpToPixel, and
                    // Math.round turns each float result into the int that setMargins receives.
                    int bodyMarginLeft = Math.round(SysHelper.convertDpToPixel(15, getActivity()));
                    int bodyMarginRight = Math.round(SysHelper.convertDpToPixel(15, getActivity()));
                    int bodyMarginTop = Math.round(SysHelper.convertDpToPixel(55, getActivity()));

                    // Only left, top and right get margins, and the bottom is passed as 0.
                    SysHelper.setMargins(mainWrapper, bodyMarginLeft, bodyMarginTop, bodyMarginRight, 0);

                    // GONE, unlike INVISIBLE, removes the image from layout so it takes no space.
                    imgView.setVisibility(View.GONE);
                }

                headingView.setText(mScreenDetails.getHeading());
                runningView.setText(mScreenDetails.getRunningText());
                positiveBtn.setText(mScreenDetails.getButtonText());

                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new OverlayButtonClickedEvent(mScreenDetails.getID(), mScreenDetails.hasNext, OverlayButtonClickedEvent.CLICK_TYPE_POSITIVE_ANSWER));
                    }
                });

                // TextUtils.isEmpty treats null and "" alike, and in either case the cancel view
                // keeps its layout default visibility and gets no listener.
                if (!TextUtils.isEmpty(mScreenDetails.getCancelMsg())) {
                    cancelView.setVisibility(View.VISIBLE);

                    // The cancel message may contain markup, which Html.fromHtml renders as styled
                    // text.
                    cancelView.setText(Html.fromHtml(mScreenDetails.getCancelMsg()));
                    cancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the cancel type, which is distinct from the button's positive
                            // answer, so receivers can tell the two apart.
                            EventBus.getDefault().post(new OverlayButtonClickedEvent(mScreenDetails.getID(), mScreenDetails.hasNext, OverlayButtonClickedEvent.CLICK_TYPE_CANCEL));
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
