/*
 * Shows the account-created page, waits for its AuthAccountCreatedEvent and then passes the user
 * and guardian approval state from the constructor to the listener unchanged. The event reaches
 * onMessageEvent only if start() subscribed, which happens once the SDK lifecycle has started.
 * destroy() unsubscribes and drops the user and listener.
 */
package se.norsazo.duo.auth.coordinators;

import org.greenrobot.eventbus.Subscribe;

import se.norsazo.duo.auth.SVTAuth;
import se.norsazo.duo.auth.events.AuthAccountCreatedEvent;
import se.norsazo.duo.auth.interfaces.IConfirmationCoordinatorListener;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.duo.auth.view.AuthViewTransition;
import se.norsazo.duo.auth.view.fragments.AccountCreatedFragment;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

import timber.log.Timber;

public class ConfirmationCoordinator extends CoordinatorBase implements ICoordinator {

    private static final String LOG_TAG = ConfirmationCoordinator.class.getSimpleName();
    private IConfirmationCoordinatorListener mMainCoordinatorListener;

    private SVTUser mUser;
    private GuardianApprovalState mGuardianApprovalState;

    public ConfirmationCoordinator(IConfirmationCoordinatorListener lstnr, SVTUser user, GuardianApprovalState guardianApprovalState) {
        this.mMainCoordinatorListener = lstnr;
        this.mUser = user;
        this.mGuardianApprovalState = guardianApprovalState;
    }

    @Override
    public void start() {
        if ((SVTAuth.getInstance().getLifeCycleStarted())) {
            addEventBus();
        }

        showConfirmationScreen();
    }

    private void showConfirmationScreen() {
        // A new fragment is built on each call and shown at page index 4 with a FLIP transition,
        // tagged with its class name.
        AccountCreatedFragment fragment = new AccountCreatedFragment();
        (SVTAuth.getInstance().getViewManager()).showPage(fragment, 4, AuthViewTransition.FLIP, AccountCreatedFragment.class.getSimpleName());
    }

    @Subscribe
    public void onMessageEvent(AuthAccountCreatedEvent e) {
        Timber.tag(LOG_TAG).d("ConfirmationCoordinator complete");
        // There's no new Amigo profile involved here. Just pass on what's incoming
        mMainCoordinatorListener.onResult(ConfirmationCoordinator.this, mUser, mGuardianApprovalState);
    }

    @Override
    public void destroy() {
        // Unsubscribes before the fields are cleared, so the listener is still set until then.
        removeEventBus();
        mUser = null;
        mMainCoordinatorListener = null;
    }
}
