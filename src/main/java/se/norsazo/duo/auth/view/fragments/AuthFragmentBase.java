/*
 * Base class for auth screens. It chooses enter and exit animations from the view manager's
 * current transition style and direction. It also routes errors to the view manager's dialogs,
 * mapping each SVTAuthError to text through AuthErrorMessageLookup. Subclasses inflate their
 * layout into mMainView, which setFieldAsHTML and their own handlers read.
 */
package se.norsazo.duo.auth.view.fragments;

import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.labo.kaji.fragmentanimations.CubeAnimation;
import com.labo.kaji.fragmentanimations.FlipAnimation;
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.labo.kaji.fragmentanimations.SidesAnimation;

import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.resources.AuthErrorMessage;
import se.norsazo.duo.auth.resources.AuthErrorMessageLookup;
import se.norsazo.duo.auth.resources.SVTAuthError;
import se.norsazo.duo.auth.view.AuthDialogImmersiveSafe;
import se.norsazo.duo.auth.view.AuthViewTransition;
import se.norsazo.duo.auth.view.SVTAuthViewManager;

import timber.log.Timber;

public class AuthFragmentBase extends Fragment {
    private static final String LOG_TAG = AuthFragmentBase.class.getSimpleName();
    /**
     * Duration passed to every animation create call.
     */
    private static final long DURATION = 300;

    /**
     * Assigned by subclasses in onCreateView and cleared by them in onDestroy; field helpers must
     * run only while it is set.
     */
    protected View mMainView;
    protected AuthViewId mAuthViewId;

    private AuthDialogImmersiveSafe mErrorDialog;

    public AuthViewId getAuthViewId() {
        return mAuthViewId;
    }

    public AuthFragmentBase() {
    }


    /********************************************************************************
     *
     *  Animation
     *
     ********************************************************************************/
    @Override
    public Animation onCreateAnimation(int transit,
                                       boolean enter, int nextAnim) {

        SVTAuthViewManager vm = SVTAuth.getInstance().getViewManager();

        int transitDirection = vm.getCurrentTransitionDirection();
        AuthViewTransition transition = vm.getCurrentTransitionStyle();
        // Returning null falls back to the fragment's default animation.
        if (transition == null) {
            return null;
        }

        // Direction codes go unchanged to the animation library. CUBE accepts 1 to 4, while FLIP,
        // MOVE and SIDES accept only 3 and 4; any other pair breaks out and returns null, e.g.
        // FLIP with direction 1 gets no custom animation.
        switch (transition) {
            case FLIP:
                switch (transitDirection) {
                    case 3:
                        return FlipAnimation.create(3, enter, DURATION);
                    case 4:
                        return FlipAnimation.create(4, enter, DURATION);
                }
                break;

            case CUBE:
                switch (transitDirection) {
                    case 1:
                        return CubeAnimation.create(1, enter, DURATION);
                    case 2:
                        return CubeAnimation.create(2, enter, DURATION);
                    case 3:
                        return CubeAnimation.create(3, enter, DURATION);
                    case 4:
                        return CubeAnimation.create(4, enter, DURATION);
                }
                break;

            case MOVE:
                switch (transitDirection) {
                    case 3:
                        return MoveAnimation.create(3, enter, DURATION);
                    case 4:
                        return MoveAnimation.create(4, enter, DURATION);
                }
                break;

            case SIDES:
                switch (transitDirection) {
                    case 3:
                        return SidesAnimation.create(3, enter, DURATION);
                    case 4:
                        return SidesAnimation.create(4, enter, DURATION);
                }
                break;
        }
        return null;
    }

    /********************************************************************************
     *
     *  Error handling
     *
     ********************************************************************************/
    public void handleError(SVTAuthError svtAuthError) {
        Timber.tag(LOG_TAG).d("AuthFragmentBase : handleError %s", svtAuthError);

        // Maps the error code to title, body and button text; this dialog has no listener, so
        // nothing runs on dismissal.
        AuthErrorMessage errorMessage = AuthErrorMessageLookup.getErrorMessageForAuthError(svtAuthError);

        SVTAuth.getInstance().getViewManager().displayError(
                errorMessage.title,
                errorMessage.body,
                errorMessage.okButtonText
        );
    }

    /**
     * Variant with a click listener, used when a screen must resume work after OK, such as
     * restarting polling.
     */
    public void handleCustomError(String errorTitle, String errorMessage, String okButtonTitle, DialogInterface.OnClickListener onClickListener) {
        SVTAuth.getInstance().getViewManager().displayErrorWithListener(
                errorTitle,
                errorMessage,
                okButtonTitle,
                onClickListener
        );
    }

    public void handleCustomError(String errorTitle, String errorMessage, String okButtonTitle) {
        SVTAuth.getInstance().getViewManager().displayError(
                errorTitle,
                errorMessage,
                okButtonTitle
        );
    }

    /**
     * Re-parses a TextView's existing text as HTML; the id must be inside mMainView and the view
     * must already be inflated.
     */
    protected void setFieldAsHTML(int fieldId) {
        TextView txt = mMainView.findViewById(fieldId);
        txt.setText(Html.fromHtml(txt.getText().toString()));
    }

    /********************************************************************************
     *
     *   Life cycle
     *
     ********************************************************************************/

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the error dialog if one was set.
        if (mErrorDialog != null) {
            mErrorDialog.destroy();
            mErrorDialog = null;
        }
    }
}
