/*
 * Runs the Amigo profile step of the auth flow. If the options hold REQUIRE_AMIGO, start() shows a
 * loading page and asks AmigoService to create a profile if required; otherwise it reports
 * straight away. A returned profile goes to a confirmation page, and a null profile ends the step.
 * Events from the views then update the profile and report it, finish without one, or retry
 * creation. Each exit calls the listener's onResult with this coordinator, a profile or null, and
 * the user and guardian state given to the constructor, which this class never reassigns.
 */
package se.norsazo.duo.auth.coordinators;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.events.AmigoAccountUpdatedEvent;
import se.norsazo.duo.auth.events.HandleAmigoLoaderEventError;
import se.norsazo.duo.auth.interfaces.IAmigoCoordinatorListener;
import se.norsazo.duo.auth.resources.AuthOption;
import se.norsazo.duo.auth.resources.SVTAuthError;
import se.norsazo.duo.auth.services.AmigoService;
import se.norsazo.duo.auth.services.serviceresources.AmigoProfile;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.duo.auth.view.AuthViewTransition;
import se.norsazo.duo.auth.view.fragments.AmigoAccountCreatedFragment;
import se.norsazo.duo.auth.view.fragments.AmigoProfileLoadingFragment;
import se.norsazo.duo.auth.view.fragments.AuthFragmentBase;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

import timber.log.Timber;

public class AmigoCoordinator extends CoordinatorBase implements ICoordinator {

    private static final String LOG_TAG = AmigoCoordinator.class.getSimpleName();

    private AuthFragmentBase mActiveFragment;
    private IAmigoCoordinatorListener mMainCoordinatorListener;

    private SVTUser mUser;
    private GuardianApprovalState mGuardianApprovalState;
    private ArrayList<AuthOption> mOptions;

    private Context mApplicationContext;

    public AmigoCoordinator(Context applicationContext, IAmigoCoordinatorListener listener, SVTUser user, GuardianApprovalState guardianApprovalState, ArrayList<AuthOption> options) {
        this.mMainCoordinatorListener = listener;
        this.mUser = user;
        this.mGuardianApprovalState = guardianApprovalState;
        this.mOptions = options;
        this.mApplicationContext = applicationContext;
    }

    @Override
    public void start() {
        // Subscribes to the event bus only once the SDK lifecycle has started; the rest of start()
        // runs either way.
        if ((SVTAuth.getInstance().getLifeCycleStarted())) {
            addEventBus();
        }

        // If Amigo isn't required then we're done.
        if (!mOptions.contains(AuthOption.REQUIRE_AMIGO)) {
            mMainCoordinatorListener.onResult(this, null, mUser, mGuardianApprovalState);
            return;
        }

        showAmigoProfileIfNew();


    }


    /**
     * shows the confirmation screen using the profile earlier created
     */
    private void showAmigoConfirmationScreen(AmigoProfile amigoProfile) {
        mActiveFragment = new AmigoAccountCreatedFragment();
        Bundle bundle = new Bundle();
        // The profile travels to the confirmation page as a Serializable bundle entry under the
        // key "profile".
        bundle.putSerializable("profile", amigoProfile);
        mActiveFragment.setArguments(bundle);
        // Page index 0 with no transition, replacing the loading page shown by showLoader.
        SVTAuth.getInstance().getViewManager().showPage(mActiveFragment, 0, AuthViewTransition.NONE, LOG_TAG);
    }

    /**
     * Shows a loader and creates an amigo profile if required. A newly created profile is shown
     * in the confirmation screen, otherwise the flow finishes.
     */
    private void showAmigoProfileIfNew() {
        // The loader must be created first: it sets mActiveFragment, which onError below reports
        // to.
        showLoader();
        AmigoService.getInstance(mApplicationContext).createProfileIfRequired(new AmigoService.OnProfileResponse() {
            @Override
            public void onProfile(AmigoProfile amigoProfile) {
                if (amigoProfile != null) {
                    showAmigoConfirmationScreen(amigoProfile);
                } else {
                    mMainCoordinatorListener.onResult(AmigoCoordinator.this, null, mUser, mGuardianApprovalState);
                }
            }

            @Override
            public void onError(SVTAuthError message) {
                // Here mActiveFragment is the loading page from showLoader, so the error is shown
                // on that page.
                mActiveFragment.handleError(message);
            }
        });
    }

    private void showLoader() {
        mActiveFragment = new AmigoProfileLoadingFragment();
        SVTAuth.getInstance().getViewManager().showPage(mActiveFragment, 4, AuthViewTransition.FLIP, LOG_TAG);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Here comes a couple of onSomeEvent() methods. These are invoked by the various subviews fired on
     * some demand in order to drive the amigo-flow.
     */
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Depending on what the view deems to pass we trigger different outcome.
     */
    @Subscribe
    public void onMessageEvent(AmigoAccountUpdatedEvent e) {
        Timber.tag(LOG_TAG).d("AmigoAccountCreatedFragment complete " + mMainCoordinatorListener);
        // A null profile in the event skips the update and ends the step with no profile.
        if (e.getAmigoProfile() != null) {
            AmigoService.getInstance(mApplicationContext).updateProfile(e.getAmigoProfile(), new AmigoService.OnProfileResponse() {

                @Override
                public void onProfile(AmigoProfile amigoProfile) {
                    // Reports the profile returned by the service, not the one sent in the event.
                    mMainCoordinatorListener.onResult(AmigoCoordinator.this, amigoProfile, mUser, mGuardianApprovalState);
                    // Clearing the page means a later error callback finds null and is dropped by
                    // the check below.
                    mActiveFragment = null;
                }

                @Override
                public void onError(SVTAuthError errorMessage) {
                    if (mActiveFragment != null) {
                        mActiveFragment.handleError(errorMessage);
                    }

                }
            });
        } else {
            mMainCoordinatorListener.onResult(AmigoCoordinator.this, null, mUser, mGuardianApprovalState);
        }
    }

    @Subscribe
    public void onMessageEvent(HandleAmigoLoaderEventError e){
        // A retry reruns the whole loader and create sequence; otherwise the step ends with no
        // profile.
        if(e.retry){
            showAmigoProfileIfNew();
        } else {
            mMainCoordinatorListener.onResult(AmigoCoordinator.this, null, mUser, mGuardianApprovalState);
        }
    }


}
