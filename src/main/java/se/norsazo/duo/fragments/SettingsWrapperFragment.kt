/*
 * Hosts the settings root screen and its sub views as child fragments inside one container, and
 * switches between them whenever the activity-scoped settings navigation state changes. onCreate
 * adds the root settings child and starts observing that state. Each change runs
 * updateSettingsFragment, which asks one of the add helpers to create or reuse the target child,
 * then hides the previously active child and shows the new one. The tag held in mActiveFragmentTag
 * links one switch to the next. On every switch, and whenever the wrapper is shown again, the
 * current view is reported to analytics and the menu state is updated to match.
 */
package se.norsazo.duo.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import se.norsazo.duo.DuoMainActivity
import se.norsazo.duo.R
import se.norsazo.duo.analytics.AnalyticsHelper
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.view.AuthViewTransition
import se.norsazo.duo.auth.view.fragments.AuthFragmentBase
import se.norsazo.duo.auth.view.fragments.UnoTermsFragment
import se.norsazo.duo.auth.view.fragments.ViewContext
import se.norsazo.duo.auth.view.fragments.ViewType
import se.norsazo.duo.enums.MenuState
import se.norsazo.duo.ui.MenuStateViewModel
import se.norsazo.duo.ui.SettingsNavigationViewModel
import se.norsazo.duo.ui.enums.SettingsView
import timber.log.Timber

/*
    This fragment hosts Settings and its sub views (Duo terms, Uno terms, Debug Info and Experiments)
    and switches between them when the settings navigation state changes
 */
class SettingsWrapperFragment: BaseFragment() {

    companion object {
        /**
         * Nullable because simpleName can be null; it is only used to build LOG_TAG_WEB.
         */
        private val LOG_TAG: String? = SettingsWrapperFragment::class.simpleName
        private val LOG_TAG_WEB = "$LOG_TAG | WEB"

        @JvmStatic
        fun newInstance(): SettingsWrapperFragment {
            return SettingsWrapperFragment()
        }
    }

    /**
     * Tag of the child that is meant to be visible. updateSettingsFragment reads it to find the
     * child to hide before the add helpers overwrite it with the new tag.
     */
    private var mActiveFragmentTag: String? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_wrapper, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The add uses an asynchronous commit, so the root child is attached only once the
        // fragment manager runs its pending transactions.
        addSettingsFragmentIfNotAdded()
        trackCurrentView()

        // Observed with this fragment as lifecycle owner, so callbacks stop after it is destroyed.
        // LiveData also delivers the latest value once the fragment becomes active, so a state
        // that is already set gets applied on start.
        navigationViewModel.navigationState().observe(this, {
            updateSettingsFragment()
        })
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Hiding or showing this wrapper does not call onHiddenChanged on its children, so the
        // change is forwarded here by hand. It goes only to children that are themselves visible,
        // which skips the hidden sub views.
        for (fragment: Fragment in childFragmentManager.fragments) {
            if (!fragment.isHidden) {
                fragment.onHiddenChanged(hidden)
            }
        }

        if (!hidden) {
            // Coming back onto this fragment
            trackCurrentView()
            // Re-applies the menu state for the current navigation state each time the wrapper
            // becomes visible.
            setMenuState()
        }
    }

    private fun setMenuState() {
        // Each of the four sub views maps to MenuState(4); only the root view or an unset
        // navigation state maps to MenuState(1).
        if (shouldDisplayDuoTerms() ||
                shouldDisplayUnoTerms() ||
                shouldDisplayDebugInfo() ||
                shouldDisplayExperiments()) {
            menuStateViewModel.setMenuState(MenuState(4))
        } else {
            menuStateViewModel.setMenuState(MenuState(1))
        }
    }

    /**
     * Scoped to the activity, so all fragments in the same activity share this instance and its
     * navigation state. The getter resolves it on each access and throws when the fragment is not
     * attached to an activity.
     */
    private val navigationViewModel: SettingsNavigationViewModel
    get() = activity?.let {
        ViewModelProvider(it)[SettingsNavigationViewModel::class.java]
    } ?: throw Exception ("Invalid Activity")

    /**
     * Also activity scoped and resolved on each access, and it throws the same way when there is
     * no activity.
     */
    private val menuStateViewModel: MenuStateViewModel
    get() = activity?.let {
        ViewModelProvider(it)[MenuStateViewModel::class.java]
    } ?: throw Exception ("Invalid Activity")

    /** Navigation actions  */
    private fun addDebugInfoFragment(): BaseFragment {
        // Removing and re-adding under the same tag in one transaction gives a fresh
        // DebugInfoFragment on every visit instead of reusing the old one.
        val existingFragment = childFragmentManager.findFragmentByTag("debugInfoFragment") as BaseFragment?

        val newFragment = DebugInfoFragment.newInstance()
        val transaction = childFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_left, R.anim.slide_in_left,
            R.anim.slide_out_right
        )
        // We always replace this fragment to remove the history from original fragment
        existingFragment?.let {
            transaction.remove(it)
        }

        // commitNow runs the transaction synchronously, so the new child is already attached when
        // updateSettingsFragment shows it in its own transaction.
        transaction
                .add(
                    R.id.settings_wrapper_content,
                    newFragment as Fragment,
                    "debugInfoFragment"
                )
                .commitNow()

        mActiveFragmentTag = "debugInfoFragment"

        return newFragment
    }

    private fun addExperimentsFragment(): BaseFragment {
        // Same replace-on-each-visit pattern as addDebugInfoFragment, here under the experiments
        // tag.
        val existingFragment = childFragmentManager.findFragmentByTag("experimentsFragment") as BaseFragment?

        val newFragment = ExperimentsFragment()
        val transaction = childFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_left, R.anim.slide_in_left,
            R.anim.slide_out_right
        )
        // We always replace this fragment to remove the history from original fragment
        existingFragment?.let {
            transaction.remove(it)
        }

        transaction
            .add(
                R.id.settings_wrapper_content,
                newFragment as Fragment,
                "experimentsFragment"
            )
            .commitNow()

        mActiveFragmentTag = "experimentsFragment"

        return newFragment
    }

    private fun addDuoTermsFragmentIfNotAdded(): BaseFragment {
        // Unlike the debug and experiments helpers, this one reuses an existing duo terms child.
        // It adds a new one only when the tag is free or holds a fragment of another type.
        var newFragment = childFragmentManager.findFragmentByTag("duoTermsFragment") as BaseFragment?

        if (newFragment == null || newFragment !is DuoTermsFragment) {

            newFragment = DuoTermsFragment()
            val transaction = childFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right
            )

            transaction
                .add(
                    R.id.settings_wrapper_content,
                    newFragment as Fragment,
                    "duoTermsFragment"
                ).commitNow()
        }

        mActiveFragmentTag = "duoTermsFragment"

        return newFragment
    }

    private fun addUnoTermsFragment(): AuthFragmentBase {
        // Created in view-only mode for the settings context. Any child already under the uno
        // terms tag is removed in the same transaction, so each visit starts fresh.
        val newFragment = UnoTermsFragment(
                viewType = ViewType.VIEW_ONLY,
                viewContext = ViewContext.SETTINGS)
        val transaction = childFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_left, R.anim.slide_in_left,
            R.anim.slide_out_right
        )
        (childFragmentManager.findFragmentByTag("unoTermsFragment") as AuthFragmentBase?)?.let {
            // We always replace this fragment to remove the history from original fragment
            transaction.remove(it)
        }

        transaction
            .add(
                R.id.settings_wrapper_content,
                newFragment as Fragment,
                "unoTermsFragment"
            )
            .commitNow()

        mActiveFragmentTag = "unoTermsFragment"

        return newFragment
    }

    private fun addSettingsFragmentIfNotAdded(): BaseFragment {
        // Keeps an existing root child, unless the fragment under the settings tag is a
        // DuoTermsFragment. In that case a new SettingsFragment is added under the same tag.
        var newFragment = childFragmentManager.findFragmentByTag("settingsFragment") as BaseFragment?
        Timber.tag(LOG_TAG_WEB).d("DuoMainActivity: addSettingsFragmentIfNotAdded $newFragment")

        if (newFragment == null || newFragment is DuoTermsFragment) {
            val transaction = childFragmentManager.beginTransaction()
            // We add settings directly on the content frame so we don't add the animation here

            newFragment = SettingsFragment()
            // Plain commit rather than commitNow. Fragment transactions run in commit order, so
            // the show that updateSettingsFragment commits later still finds this fragment added.
            transaction
                .add(
                    R.id.settings_wrapper_content,
                    newFragment as Fragment,
                    "settingsFragment"
                )
                .commit()
        }

        mActiveFragmentTag = "settingsFragment"

        return newFragment
    }

    private fun trackCurrentView() {
        // Checks the navigation state in the same order as updateSettingsFragment. There is no
        // branch for experiments, so that view is reported with the root settings path, as is an
        // unset state. Each branch sends the same path to the analytics manager and to pageChange.
        // Casting an activity that is not a DuoMainActivity would throw.
        when {
            shouldDisplayDuoTerms() -> {
                (activity as DuoMainActivity?)?.analyticsManager?.trackNativeView(AnalyticsHelper.wrapView("inställningar/användarvillkor/duo"))
                (activity as DuoMainActivity?)?.pageChange("inställningar/användarvillkor/duo")
            }
            shouldDisplayUnoTerms() -> {
                (activity as DuoMainActivity?)?.analyticsManager?.trackNativeView(AnalyticsHelper.wrapView("inställningar/användarvillkor/uno"))
                (activity as DuoMainActivity?)?.pageChange("inställningar/användarvillkor/uno")
            }
            shouldDisplayDebugInfo() -> {
                (activity as DuoMainActivity?)?.analyticsManager?.trackNativeView(AnalyticsHelper.wrapView("inställningar/felsökningsinfo"))
                (activity as DuoMainActivity?)?.pageChange("inställningar/felsökningsinfo")
            }
            else -> {
                (activity as DuoMainActivity?)?.analyticsManager?.trackNativeView(AnalyticsHelper.wrapView("inställningar"))
                (activity as DuoMainActivity?)?.pageChange("inställningar")
            }
        }
    }

    private fun updateSettingsFragment() {
        Timber.tag(LOG_TAG_WEB).d("DuoMainActivity: updateSettingsFragment")
        // Looked up before the when below, because each add helper overwrites mActiveFragmentTag.
        // For example, moving from the root to debug info finds the settings child here, and it is
        // hidden after the debug info child has been added.
        val currentFragment = childFragmentManager.findFragmentByTag(mActiveFragmentTag)

        // This transaction only hides and shows. The add helpers commit their own add transactions
        // first, so the animations set here apply to the hide and show.
        val transaction = childFragmentManager.beginTransaction()
        val newFragment: Fragment = when {
            shouldDisplayDuoTerms() -> {
                val fragment = addDuoTermsFragmentIfNotAdded()
                transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left, R.anim.slide_in_right,
                    R.anim.slide_out_left
                )
                fragment
            }
            shouldDisplayUnoTerms() -> {
                // The style is set on the SVTAuth singleton, so it stays NONE for later auth views
                // until something else changes it.
                SVTAuth.getInstance().viewManager.currentTransitionStyle = AuthViewTransition.NONE
                val fragment = addUnoTermsFragment()
                transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left, R.anim.slide_in_right,
                    R.anim.slide_out_left
                )
                fragment
            }
            shouldDisplayDebugInfo() -> {
                val fragment = addDebugInfoFragment()
                transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left, R.anim.slide_in_right,
                    R.anim.slide_out_left
                )
                fragment
            }
            shouldDisplayExperiments() -> {
                val fragment = addExperimentsFragment()
                transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left, R.anim.slide_in_right,
                    R.anim.slide_out_left
                )
                fragment
            }
            else -> {
                // Back to the settings root view
                mActiveFragmentTag = "settingsFragment"
                val fragment = addSettingsFragmentIfNotAdded()

                // Going back to the root uses the slide-in-from-left pair for both enter and pop,
                // the mirror of the forward sub view animations.
                transaction.setCustomAnimations(
                        R.anim.slide_in_left,
                        R.anim.slide_out_right,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right
                )
                fragment
            }
        }

        // Tracking reads only the navigation state, not the fragments, so calling it before the
        // commit does not change the reported path.
        trackCurrentView()

        // Null when no child carries the previous tag; then only the new child is shown.
        currentFragment?.let {
            transaction.hide(it)
        }

        setMenuState()

        transaction
                .show(newFragment)
                .commit()
    }

    private fun shouldDisplayDuoTerms(): Boolean {
        // A null state value matches none of the four checks, so every caller falls through to the
        // root settings view.
        return navigationViewModel.navigationState().value == SettingsView.DUO_TERMS
    }

    private fun shouldDisplayUnoTerms(): Boolean {
        return navigationViewModel.navigationState().value == SettingsView.UNO_TERMS
    }

    private fun shouldDisplayDebugInfo(): Boolean {
        return navigationViewModel.navigationState().value == SettingsView.DEBUG_INFO
    }

    private fun shouldDisplayExperiments(): Boolean {
        return navigationViewModel.navigationState().value == SettingsView.EXPERIMENTS
    }
}
