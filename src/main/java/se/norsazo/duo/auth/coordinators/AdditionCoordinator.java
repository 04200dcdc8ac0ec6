package se.norsazo.duo.auth.coordinators;

import android.os.Bundle;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.norsazo.duo.R;
import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.events.AdditionGoogleEvent;
import se.norsazo.duo.auth.events.AdditionPhoneConfirmEvent;
import se.norsazo.duo.auth.events.AdditionPhoneEvent;
import se.norsazo.duo.auth.events.AdditionSwitchGoogleAccountEvent;
import se.norsazo.duo.auth.events.AdditionVerifyMailEvent;
import se.norsazo.duo.auth.interfaces.IAdditionAddGoogleViewListener;
import se.norsazo.duo.auth.interfaces.IAdditionAddPhoneConfirmCodeListener;
import se.norsazo.duo.auth.interfaces.IAdditionAddPhoneViewListener;
import se.norsazo.duo.auth.interfaces.IAdditionCoordinatorListener;
import se.norsazo.duo.auth.interfaces.IAdditionMailVerificationViewListener;
import se.norsazo.duo.auth.interfaces.IAdditionSwitchGoogleAccountListener;
import se.norsazo.duo.auth.resources.AuthHelper;
import se.norsazo.duo.auth.resources.AuthOption;
import se.norsazo.duo.auth.resources.SVTAuthError;
import se.norsazo.duo.auth.services.AdditionService;
import se.norsazo.duo.auth.services.UserService;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.duo.auth.services.serviceresources.SVTUserAccount;
import se.norsazo.duo.auth.view.AuthViewTransition;
import se.norsazo.duo.auth.view.fragments.AdditionGoogleFragment;
import se.norsazo.duo.auth.view.fragments.AdditionPhoneConfirmFragment;
import se.norsazo.duo.auth.view.fragments.AdditionPhoneFragment;
import se.norsazo.duo.auth.view.fragments.AdditionSwitchGoogleAccountFragment;
import se.norsazo.duo.auth.view.fragments.AdditionVerifyEmailFragment;
import se.norsazo.duo.auth.view.fragments.AuthFragmentBase;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

import timber.log.Timber;

/**
 * Drives the optional "add more to the account" steps: Google, phone and email verification. It
 * walks a queue of still-unmet options, one view at a time, and reports user, guardian state and
 * entitlement to the main listener when the queue is empty.
 */
public class AdditionCoordinator extends CoordinatorBase implements ICoordinator {

    private static final String LOG_TAG = AdditionCoordinator.class.getSimpleName();
    private IAdditionCoordinatorListener mMainCoordinatorListener;
    private AuthFragmentBase mCurrentlyProcessedFragment;

    private SVTUser mUser;

    private GuardianApprovalState mGuardianApprovalState;

    // This is a list of the original OptionsAvailable included through this process,
    // MINUS the ones that are already handled. It will be modified when the original list is pruned
    // further.
    private ArrayList<AuthOption> mOptionsToCheck;

    /**
     * This class contains the view listeners to the different flows. See lower down at the bottom
     * to see the event bus listeners.
     */

    /**
     * IAdditionAddGoogleViewListener is listener for views related to adding a Google account
     */
    private final IAdditionAddGoogleViewListener mAdditionAddGoogleViewListener = new IAdditionAddGoogleViewListener() {

        @Override
        public void addGoogleToAccount() {
            (SVTAuth.getInstance().getViewManager()).showLoader(true);
            // On success the returned user and guardian state replace the held ones before next()
            // runs, so later steps and the final adequacy check see the updated account.
            AdditionService.INSTANCE.addGoogleToAccount((svtUser, guardianAccountApprovalState) -> {
                if (mOptionsToCheck == null) {
                    return null;
                }
                mUser = svtUser;
                mGuardianApprovalState = guardianAccountApprovalState;
                next();
                return null;
            }, error -> {
                (SVTAuth.getInstance().getViewManager()).hideLoader();
                // A Google account already tied to another user is not shown as an error. It
                // branches to the switch-account view instead, and the remaining queue is left
                // untouched.
                if(error == SVTAuthError.GOOGLE_IS_CONNECTED_TO_ANOTHER_ACCOUNT) {
                    showSwitchGoogleAccount();
                    return null;
                }
                // The fragment reference may already be cleared by destroy() when a late callback
                // arrives, so errors are then dropped silently.
                if (mCurrentlyProcessedFragment != null) {
                    mCurrentlyProcessedFragment.handleError(error);
                }
                return null;
            });
        }

        @Override
        public void addGoogleLater() {
            // Skipping only pops the next queued option. The skipped requirement is still part of
            // mOptions, so the final adequacy check may report not entitled.
            next();
        }
    };

    /**
     * IAdditionSwitchGoogleAccountListener is listener for views related to selecting a Google account
     */
    private final IAdditionSwitchGoogleAccountListener mIAdditionSwitchGoogleAccountListener = new IAdditionSwitchGoogleAccountListener() {

        @Override
        public void switchGoogleAccount() {
            (SVTAuth.getInstance().getViewManager()).showLoader();
            AdditionService.INSTANCE.switchToAccountWithGoogle((svtUser, guardianAccountApprovalState) -> {
                // the operation was a success
                if (mOptionsToCheck == null) {
                    return null;
                }
                mUser = svtUser;
                mGuardianApprovalState = guardianAccountApprovalState;
                // Switching accounts means a different user. The queue is rebuilt from the full
                // option list against that user before advancing, so already-passed steps may
                // reappear if the new account lacks them.
                initiateRequierements();
                next();
                return null;
            }, error -> {
                // the call failed
                (SVTAuth.getInstance().getViewManager()).hideLoader();
                if (mCurrentlyProcessedFragment != null) {
                    mCurrentlyProcessedFragment.handleError(error);
                }
                return null;
            }, currentlyConnectedSVTUser -> {
                // Copied to a local so the null check and the later getString calls use the same
                // fragment even if the field is reassigned meanwhile.
                AuthFragmentBase authFragmentBase = mCurrentlyProcessedFragment;
                if (authFragmentBase == null) {
                    return null;
                }

                String title = authFragmentBase.getString(R.string.auth_error_social_login_hint_title);
                String okButtonText = authFragmentBase.getString(R.string.auth_error_btn_ok);
                String message = authFragmentBase.getString(R.string.auth_error_social_login_hint_message, currentlyConnectedSVTUser);
                authFragmentBase.handleCustomError(title, message, okButtonText);

                return null;
            });
        }

        @Override
        public void continueWithoutGoogle() {
            next();
        }

    };

    /**
     * IAdditionAddPhoneViewListener is listener for views related to adding a phone to an account
     */
    private final IAdditionAddPhoneViewListener mAdditionPhoneViewListener = new IAdditionAddPhoneViewListener() {

        @Override
        public void shouldVerifyPhone(final String phoneNumber) {
            (SVTAuth.getInstance().getViewManager()).showLoader();
            // Success here only means a code was sent. The account is not updated yet, so the
            // queue does not advance; the flow waits for the code confirmation instead.
            AdditionService.INSTANCE.addPhoneToAccount(phoneNumber, () -> {
                (SVTAuth.getInstance().getViewManager()).hideLoader();
                showConfirmPhoneWithCodeView(phoneNumber);
                return null;
            }, error -> {
                (SVTAuth.getInstance().getViewManager()).hideLoader();
                if (mCurrentlyProcessedFragment != null) {
                    mCurrentlyProcessedFragment.handleError(error);
                }
                return null;
            });
        }

        @Override
        public void showCodeInputView() {
            // A null number means the confirm view is opened without a known phone, for a code the
            // user already has.
            showConfirmPhoneWithCodeView(null);
        }

        @Override
        public void continueWithoutAddingPhone() {
            next();
        }
    };

    /**
     * IAdditionAddPhoneConfirmCodeListener is listener for views related to confirm the SMS-codes in
     * the phone flow.
     */
    private final IAdditionAddPhoneConfirmCodeListener mAdditionPhoneConfirmCodeListener = new IAdditionAddPhoneConfirmCodeListener() {

        @Override
        public void shouldVerifyCode(String smsCode) {
            (SVTAuth.getInstance().getViewManager()).showLoader();
            AdditionService.INSTANCE.confirmPhoneWithCode(smsCode, (svtUser, guardianAccountApprovalState) -> {
                // the operation was a success
                if (mOptionsToCheck == null) {
                    return null;
                }
                mUser = svtUser;
                mGuardianApprovalState = guardianAccountApprovalState;
                // Rebuilt rather than advanced, because the confirmed phone may also satisfy other
                // queued options for the new user state.
                initiateRequierements();
                next();
                return null;
            }, error -> {
                // the call failed
                (SVTAuth.getInstance().getViewManager()).hideLoader();
                if (mCurrentlyProcessedFragment != null) {
                    mCurrentlyProcessedFragment.handleError(error);
                }
                return null;
            });
        }
    };

    /**
     * IAdditionMailVerificationViewListener is listener for views involved in verifying a mail.
     */
    private final IAdditionMailVerificationViewListener mAdditionMailConfirmViewListener = new IAdditionMailVerificationViewListener() {
        @Override
        public void continueWithoutVerifyingMail() {
            next();
        }

        @Override
        public void userEmailVerified(SVTUser user) {
            mUser = user;
            // The verified user may now fulfil other options, so the queue is recomputed before
            // moving on.
            initiateRequierements();
            next();
        }
    };


    public AdditionCoordinator(IAdditionCoordinatorListener mainCoordinatorListener, SVTUser user, GuardianApprovalState guardianApprovalState, ArrayList<AuthOption> optionArrayList) {
        this.mMainCoordinatorListener = mainCoordinatorListener;
        // mOptions is kept intact for the final adequacy check. Only mOptionsToCheck is consumed.
        this.mOptions = optionArrayList;
        this.mUser = user;
        this.mGuardianApprovalState = guardianApprovalState;
    }

    @Override
    public void start() {
        // Events are only received if the lifecycle had started. Otherwise the view events below
        // never reach this coordinator.
        if ((SVTAuth.getInstance().getLifeCycleStarted())) {
            addEventBus();
        }

        // Make sure that this flow actually concern adding something.
        if (mOptions == null || mOptions.isEmpty()) {
            // Ok, quick exit then, just return user and guardian
            mMainCoordinatorListener.onResult(this, mUser, mGuardianApprovalState, true);
            // Quick exit reports entitled as true without calling the user service.
            return;
        }

        // Initiate what we should check on the user according to incoming optionArrayList.
        initiateRequierements();

        // set the flow in motion
        next();
    }

    /**
     * Called first in the flow to check what we should check for the ongoing flow
     */
    private void initiateRequierements() {
        // Make a working copy of the options to check - original will be used by the UserService to check
        // so it must remain intact.
        mOptionsToCheck = new ArrayList<>(mOptions);

        /**
         * Taking this opportunity to prune out all other options than the ones we're interested in for
         * this flow.
         */

        // the following options are not handled by this flow.
        mOptionsToCheck.remove(AuthOption.REQUIRE_AMIGO);
        // remove(Object) deletes only the first occurrence. A duplicated option in the input would
        // survive this pruning.
        mOptionsToCheck.remove(AuthOption.IGNORE_CACHE);
        mOptionsToCheck.remove(AuthOption.START_WITH_LOGIN);
        mOptionsToCheck.remove(AuthOption.REQUIRE_GUARDIAN_APPROVAL);


        // lastly find all options that we already has fulfilled in the user account
        // and prune them out of the options to check.
        mOptionsToCheck = pruneRequirements(mOptionsToCheck);
    }


    /**
     * Handles what steps in the flow to go to next.
     */
    private void next() {
        // Consumes the head of the queue. Each call shows at most one view or finishes the flow.
        AuthOption authOption = getNext();
        if (authOption != null) {
            switch (authOption) {
                case REQUIRE_VERIFIED_GOOGLE:
                    showConnectGoogle();
                    break;
                case REQUIRE_VERIFIED_PHONE:
                    showVerifyPhone();
                    break;
                case REQUIRE_VERIFIED_EMAIL:
                    showVerifyEmail();
                    break;
                // Any option not handled here is dropped and nothing is shown. The flow then
                // stalls until another event calls next().
                default:
                    break;
            }
        } else {
            /**
             * If there are no more new requirements from the original options, check the user
             * against the original options. Then finish the flow.
             */
            UserService.INSTANCE.checkIfUserIsAdequate(mUser, mGuardianApprovalState, mOptions, new UserService.GetIsUserAdequateResult() {
                @Override
                public void onSuccess(SVTUser svtUser, GuardianApprovalState guardianApprovalState, boolean isEntitled) {
                    if (mMainCoordinatorListener != null) {
                        mMainCoordinatorListener.onResult(AdditionCoordinator.this, mUser, mGuardianApprovalState, isEntitled);
                    }
                }

                @Override
                public void onFailure(SVTAuthError error) {
                    // On failure the flow ends with no user and entitled=false.
                    Timber.e("Failed to check user adequate status: %s", error);
                    if (mMainCoordinatorListener != null) {
                        mMainCoordinatorListener.onResult(AdditionCoordinator.this, null, new GuardianApprovalState(), false);
                    }
                }
            });
        }
    }


    /**
     * Methods for showing the different Addition views.
     */

    private void showConnectGoogle() {
        mCurrentlyProcessedFragment = new AdditionGoogleFragment();
        (SVTAuth.getInstance().getViewManager()).showPage(mCurrentlyProcessedFragment, 3, AuthViewTransition.MOVE, LOG_TAG);
    }

    private void showSwitchGoogleAccount() {
        mCurrentlyProcessedFragment = new AdditionSwitchGoogleAccountFragment();
        (SVTAuth.getInstance().getViewManager()).showPage(mCurrentlyProcessedFragment, 3, AuthViewTransition.MOVE, LOG_TAG);
    }

    private void showVerifyPhone() {
        mCurrentlyProcessedFragment = new AdditionPhoneFragment();
        (SVTAuth.getInstance().getViewManager()).showPage(mCurrentlyProcessedFragment, 3, AuthViewTransition.MOVE, AdditionPhoneFragment.class.getSimpleName());
    }

    private void showConfirmPhoneWithCodeView(String phoneToVerify) {
        mCurrentlyProcessedFragment = new AdditionPhoneConfirmFragment();
        Bundle bundle = new Bundle();
        // Stored even when null, so the fragment cannot tell "no number" from a missing argument
        // by presence alone.
        bundle.putString("phoneToVerify", phoneToVerify);
        mCurrentlyProcessedFragment.setArguments(bundle);
        (SVTAuth.getInstance().getViewManager()).showPage(mCurrentlyProcessedFragment, 3, AuthViewTransition.MOVE, AdditionPhoneConfirmFragment.class.getSimpleName());
    }

    private void showVerifyEmail() {
        mCurrentlyProcessedFragment = new AdditionVerifyEmailFragment();
        Bundle bundle = new Bundle();
        // If the user has no email account the bundle stays empty and the view gets no address to
        // prefill.
        SVTUserAccount userAccount = mUser.getAccountForKey(AuthOption.REQUIRE_VERIFIED_EMAIL.toString());
        if (userAccount != null) {
            bundle.putString("emailToVerify", userAccount.value);
        }
        mCurrentlyProcessedFragment.setArguments(bundle);
        (SVTAuth.getInstance().getViewManager()).showPage(mCurrentlyProcessedFragment, 3, AuthViewTransition.MOVE, AdditionVerifyEmailFragment.class.getSimpleName());
    }




    /**
     * Check the original requirements suplied by the incoming user for the entire process
     * to see if we already has what's required of the user. In that case we don't need to
     * fire up anything for the user.
     */
    private ArrayList<AuthOption> pruneRequirements(ArrayList<AuthOption> optionArrayList) {
        ArrayList<AuthOption> options = new ArrayList<>();
        for (AuthOption authOption : optionArrayList) {
            // Keeps only the options that the current user's accounts do not already satisfy.
            // Order is preserved, which sets the order of the views.
            if (!AuthHelper.checkIfAccountIsValidForType(mUser, authOption.toString())) {
                options.add(authOption);
            }
        }
        return options;
    }



    /**
     * Returns the next AuthRequirement to handle. Also removes it from the array.
     * If array is empty null is returned.
     */
    private AuthOption getNext() {
        if (!mOptionsToCheck.isEmpty()) {
            // remove(0) on an ArrayList shifts the rest of the elements. This is fine for the few
            // options it holds.
            return mOptionsToCheck.remove(0);
        } else {
            return null;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Here comes a bunch onSomeEvent() methods. These are invoked by the various subviews fired on
     * some demand in order to drive the addition-flow.
     */
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * AdditionGoogleEvent listens to view events from the add Google account view.
     */
    @Subscribe
    public void onMessageEvent(AdditionGoogleEvent e) {
        switch (e.getType()) {
            case "addGoogleToAccount":
                mAdditionAddGoogleViewListener.addGoogleToAccount();
                break;
            case "doItLater":
                mAdditionAddGoogleViewListener.addGoogleLater();
                break;
        }
    }

    /**
     * AdditionSwitchGoogleAccountEvent listens to view events from the switch Google account view.
     */
    @Subscribe
    public void onMessageEvent(AdditionSwitchGoogleAccountEvent e) {
        switch (e.getType()) {
            case "switchGoogleAccount":
                mIAdditionSwitchGoogleAccountListener.switchGoogleAccount();
                break;
            case "continueWithoutGoogle":
                mIAdditionSwitchGoogleAccountListener.continueWithoutGoogle();
                break;
        }
    }

    /**
     * AdditionPhoneEvent listens to view events from the add phone view.
     */
    @Subscribe
    public void onMessageEvent(AdditionPhoneEvent e) {
        switch (e.getType()) {
            case "shouldVerifyPhone":
                mAdditionPhoneViewListener.shouldVerifyPhone(e.getPhoneNumber());
                break;
            case "doItLater":
                mAdditionPhoneViewListener.continueWithoutAddingPhone();
                break;
            case "showCodeInputView":
                mAdditionPhoneViewListener.showCodeInputView();
                break;
        }
    }

    /**
     * receives events from the confirm-phone-view
     */
    @Subscribe
    public void onMessageEvent(AdditionPhoneConfirmEvent e) {
        switch (e.getType()) {
            case "shouldVerifyCode":
                mAdditionPhoneConfirmCodeListener.shouldVerifyCode(e.getSMSCode());
                break;
            case "shouldGoBack":
                // from the phone confirm view, navigate back to the previous view
                (SVTAuth.getInstance().getViewManager()).navigateBack();
                break;
        }
    }

    /**
     * Sticky and on the main thread: a verification posted before this coordinator registered is
     * still delivered, and view work happens on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AdditionVerifyMailEvent e) {
        Timber.tag(LOG_TAG).d("AdditionCoordinator : onMessageEvent(AdditionMailConfirmEvent e)");
        switch (e.getType()) {
            case "userEmailVerified":
                mAdditionMailConfirmViewListener.userEmailVerified(e.user);
                break;
            case "doItLater":
                mAdditionMailConfirmViewListener.continueWithoutVerifyingMail();
                break;
        }
        // Removed after handling so a later registration does not replay the same verification.
        EventBus.getDefault().removeStickyEvent(e);
    }

    @Override
    public void destroy() {
        // The guardian state is not cleared, unlike the other fields.
        super.destroy();
        this.mMainCoordinatorListener = null;
        this.mCurrentlyProcessedFragment = null;
        this.mOptions = null;
        this.mOptionsToCheck = null;
        this.mUser = null;
    }
}
