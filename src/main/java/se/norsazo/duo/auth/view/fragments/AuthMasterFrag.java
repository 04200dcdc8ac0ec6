/*
 * Dialog fragment that hosts auth screens in a child container. It is a frameless transparent
 * dialog, sized in onResume to a share of the screen, and kept immersive by copying the activity's
 * system UI flags. The first page is supplied with setInitialPage before showing and added on the
 * first layout pass. Later pages replace it on the back stack. The back key posts
 * AuthViewNavBackEvent instead of dismissing, and subscribers can call navigateBack to pop. A
 * preloader overlay can be shown or hidden.
 */
package se.norsazo.duo.auth.view.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.greenrobot.eventbus.EventBus;

import se.norsazo.duo.DuoApp;
import se.norsazo.duo.R;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.events.AuthViewNavBackEvent;
import se.norsazo.duo.helpers.SysHelper;

import timber.log.Timber;

public class AuthMasterFrag extends DialogFragment {
    private static final String LOG_TAG = AuthMasterFrag.class.getSimpleName();
    /**
     * Guards the one-time setup, because the global layout listener stays registered and fires on
     * every layout pass.
     */
    private boolean mViewInitialized;
    private CardView mRootView;
    private RelativeLayout mPreloaderSpinner;
    private AuthFragmentBase mInitialAuthFragment;

    public AuthMasterFrag() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewInitialized = false;
        // No frame plus a transparent theme, so only the card layout is visible.
        setStyle(STYLE_NO_FRAME, R.style.TransparentDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Touches outside the card do not close the auth dialog.
        this.getDialog().setCanceledOnTouchOutside(false);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.auth_fragment_master, container, false);
        mRootView = view.findViewById(R.id.frg_auth_master_root);

        ViewTreeObserver vto = view.getViewTreeObserver();
        // Setup is deferred until the view is laid out; initializeUI returns early after the first
        // call.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                initializeUI();
            }
        });

        // Clears the window background so only the CardView content shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Timber.tag(LOG_TAG).d("--- onCreateDialog ---");

        // onBackPressed does not call super, so the back key never dismisses the dialog directly;
        // EventBus subscribers decide what back means.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                Timber.tag(LOG_TAG).d("--- onCreateDialog --- onBackPressed --- OVERRIDE - OUTSIDE");

                EventBus.getDefault().post(new AuthViewNavBackEvent());
            }
        };
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        Window dialogWindow = dialog.getWindow();
        // Sets the window non-focusable during setup so showing it does not reset the immersive
        // system bars; showImmersive clears the flag after copying the UI flags.
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        showImmersive(manager);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        final int orientation = super.show(transaction, tag);
        // The transaction overload has no manager parameter, so the fragment's own manager is used
        // to flush it.
        showImmersive(this.getFragmentManager());
        return orientation;
    }

    /**
     * Pending transactions are executed first so getDialog returns the created dialog; its decor
     * view then copies the activity's system UI visibility, and only afterwards is focus restored.
     */
    private void showImmersive(FragmentManager fragmentManager) {
        // Execute pending transactions so the dialog window is available
        fragmentManager.executePendingTransactions();
        // Go immersive
        getDialog().getWindow().getDecorView().setSystemUiVisibility(
                getActivity().getWindow().getDecorView().getSystemUiVisibility());
        // Make the dialog focusable again.
        getDialog().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void initializeUI() {
        if (mViewInitialized) {
            return;
        }
        mViewInitialized = true;

        // The initial page is added without a back stack entry, so navigateBack can never pop it
        // and leave the container empty.
        mPreloaderSpinner = mRootView.findViewById(R.id.frg_auth_master_preloaderSpinner);

        // show registration page
        if (mInitialAuthFragment != null) {
            // Transition to registration page
            getChildFragmentManager().beginTransaction()
                    .add(R.id.frg_auth_master_fragment_container, mInitialAuthFragment, "duo-auth-screen")
                    .commit();
        }
    }

    /********************************************************************************
     *
     *  Life cycle
     *
     ********************************************************************************/

    @Override
    public void onResume() {
        super.onResume();

        Window window = getDialog().getWindow();
        int width;
        int height;


        Point size = SVTAuth.getInstance().getViewManager().getScreenSize(getActivity());

        // Base default
        width = Math.round(size.x * 0.85f);
        // Base size is 85% of screen width and 80% of height in pixels.
        height = Math.round(size.y * 0.8f);

        // Scale the window down on screens wider than 540dp
        float dp = SysHelper.convertPixelsToDp(size.x, DuoApp.getContext());
        // Example: a 1600 px wide screen that converts to 800 dp gives a base width of 1360,
        // scaled by 540/800 to 918; the height is scaled by the same factor. dp is a float, so 540
        // / dp is not integer division.
        if (dp > 540) {
            Timber.tag(LOG_TAG).d("downscaling of Authwindow triggered");
            width = Math.round(width * (540 / dp));
            height = Math.round(height * (540 / dp));
        }


        // Sized in onResume, where the dialog window already exists, so the layout is reapplied on
        // each resume.
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Slide-up and slide-down window animations for showing and dismissing.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.dialog_slide_bottom_up_down_animation;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mRootView != null) {
            mRootView = null;
        }
        if (mPreloaderSpinner != null) {
            mPreloaderSpinner = null;
        }
        if (mInitialAuthFragment != null) {
            mInitialAuthFragment = null;
        }
    }

    /**
     * Skipping super also means the child fragments and their back stack are not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally does not save state
    }

    /********************************************************************************
     *
     *  Navigation
     *
     ********************************************************************************/
    public void setInitialPage(AuthFragmentBase authFragment) {
        // Must be set before the first layout pass, because initializeUI reads it only once.
        mInitialAuthFragment = authFragment;
    }

    public void transitionToPage(AuthFragmentBase authFragment) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Each page replaces the current one, tagged with its class name, and the back stack entry
        // lets navigateBack return to the previous page.
        ft.replace(R.id.frg_auth_master_fragment_container, authFragment, authFragment.getClass().getSimpleName());
        ft.addToBackStack(null);
        ft.commit();
    }

    public void navigateBack() {
        FragmentManager fm = getChildFragmentManager();
        // With only the initial page left nothing is popped, and the dialog stays open.
        if (fm.getBackStackEntryCount() > 0) {
            Timber.tag(LOG_TAG).d("AUTH : popping backstack");
            fm.popBackStack(); // This pops previous fragment off the stack
        }
    }

    /********************************************************************************
     *
     *  Preloader
     *
     ********************************************************************************/
    public void showIndeterminatePreLoader(boolean backgroundOnly) {
        // The spinner exists only after the first layout and is cleared in onDestroy, so calls
        // outside that window do nothing.
        if (mPreloaderSpinner != null) {
            // backgroundOnly shows the overlay without the progress bar; otherwise the progress
            // bar is shown as well.
            if (backgroundOnly) {
                View progressView = mPreloaderSpinner.findViewById(R.id.frg_auth_master_progressbar);
                progressView.setVisibility(View.GONE);
            } else {
                View progressView = mPreloaderSpinner.findViewById(R.id.frg_auth_master_progressbar);
                progressView.setVisibility(View.VISIBLE);
            }
            mPreloaderSpinner.setVisibility(View.VISIBLE);
        }
    }

    public void hideIndeterminatePreLoader() {
        if (mPreloaderSpinner != null) {
            mPreloaderSpinner.setVisibility(View.GONE);
        }
    }
}
