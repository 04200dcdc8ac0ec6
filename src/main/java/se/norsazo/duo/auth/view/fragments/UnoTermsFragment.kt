/*
 * Shows the UNO terms and downloads them first if TermsHelpers does not yet hold them. init runs
 * from onCreateView and again from onResume, and it records the outcome in the shared
 * currentState. It then calls initializeUI, either at once or after the download ends in success
 * or error. initializeUI binds the views and branches on that state. The terms view posts accept
 * or reject events on EventBus, while a failure, depending on viewContext, either hands off to
 * ErrorTermsFragment or offers to open the terms in a browser.
 */
package se.norsazo.duo.auth.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import se.norsazo.duo.R
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.auth.events.TermsEvent
import se.norsazo.duo.auth.events.TermsUpdatedResultEvent
import se.norsazo.duo.auth.view.AuthViewTransition
import se.norsazo.duo.helpers.TermsHelpers
import se.norsazo.duo.helpers.UnoTerms

/**
 * Fragment displaying UNO Terms of Service.
 *
 * This fragment can be displayed in different modes using, i.e. a different context based on
 * [ViewContext] and a type based on [ViewType].
 */
class UnoTermsFragment() : AuthFragmentBase() {

    // Kept in the arguments, so that Android can build the page anew when it restores the screen.
    constructor(viewType: ViewType, viewContext: ViewContext) : this() {
        // viewType and viewContext are not cached: each getter reads them back from these
        // arguments, so they survive re-creation through the no-argument constructor.
        arguments = Bundle().apply {
            putSerializable(VIEW_TYPE, viewType)
            putSerializable(VIEW_CONTEXT, viewContext)
        }
    }

    /**
     * requireArguments throws if no arguments were set, and the cast throws if the key is missing,
     * because null cannot be cast to the non-null enum.
     */
    private val viewType: ViewType
        get() = requireArguments().getSerializable(VIEW_TYPE) as ViewType
    private val viewContext: ViewContext
        get() = requireArguments().getSerializable(VIEW_CONTEXT) as ViewContext

    private lateinit var termsHeading: TextView
    private lateinit var openInBrowserButton: Button
    private lateinit var downloadErrorText: TextView
    private lateinit var confirmButton: Button
    private lateinit var rejectButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var backButton: ImageButton
    private lateinit var termsContentWrapper: LinearLayout
    private lateinit var termsContentContainer: LinearLayout
    /**
     * Holds the download subscription so that onDestroy can dispose it.
     */
    private val disposables = CompositeDisposable()

    companion object {
        private const val LOG_TAG = "UnoTermsFragment"
        private const val VIEW_TYPE = "viewType"
        private const val VIEW_CONTEXT = "viewContext"
        // It sits in the companion, so one value is shared by every instance of this fragment and
        // outlives any single one; initializeUI decides what to show only from this value.
        var currentState = DownloadState.IDLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mMainView = inflater.inflate(R.layout.fragment_terms_uno, container, false)

        init()

        return mMainView
    }

    private fun init() {

        // When the terms are already held, no request is made and the UI is built at once from the
        // cached terms.
        if (!TermsHelpers.isUnoTermsInitialized()) {

            // This stays DOWNLOADING until one of the subscribe callbacks below replaces it with
            // DONE or ERROR.
            currentState = DownloadState.DOWNLOADING

            // retry(3) resubscribes up to three more times, so four attempts in all can fail
            // before the error callback runs; the work runs on io threads and the callbacks run on
            // the main thread, where the views are touched.
            disposables.add(

                // Downloading of the terms is retried three times before an error is shown
                TermsHelpers.initializeUnoTerms()
                    .retry(3)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doAfterTerminate {
                        // doAfterTerminate runs after the success or error callback, so
                        // currentState already holds DONE or ERROR when initializeUI reads it.
                        initializeUI()
                    }
                    .subscribe(

                        {

                            currentState = DownloadState.DONE

                        },

                        {

                            currentState = DownloadState.ERROR
                        }

                    )
            )

        } else {
            currentState = DownloadState.DONE
            initializeUI()

        }
    }

    private fun initializeUI() {

        // Each !! makes an id missing from the layout fail at once with a NullPointerException
        // instead of later.
        backButton = mMainView.findViewById(R.id.frg_uno_terms_back_btn)!!
        progressBar = mMainView.findViewById(R.id.frg_uno_terms_progressbar)!!

        termsContentWrapper = mMainView.findViewById(R.id.frg_uno_terms_content_wrapper)!!
        termsContentContainer = mMainView.findViewById(R.id.frg_uno_terms_content_container)!!
        openInBrowserButton = mMainView.findViewById(R.id.frg_uno_terms_error_open_in_browser_button)!!
        termsHeading = mMainView.findViewById(R.id.frg_uno_terms_heading)!!
        downloadErrorText = mMainView.findViewById(R.id.frg_uno_terms_error_text)!!
        confirmButton = mMainView.findViewById(R.id.frg_uno_terms_confirm_button)!!
        rejectButton = mMainView.findViewById(R.id.frg_uno_terms_reject_button)!!

        // IDLE takes the same branch as ERROR, so reaching this point with no recorded outcome is
        // treated as a failed download.
        when (currentState) {

            DownloadState.IDLE -> this.showErrorView()
            DownloadState.DOWNLOADING -> this.showDownloadingView()
            DownloadState.DONE -> this.showTermsView(TermsHelpers.unoTerms)
            DownloadState.ERROR -> this.showErrorView()

        }

    }

    /**
     * The shared pieces are hidden first; then APP_LAUNCH and LOGIN leave for a separate error
     * page, while SIGNUP and SETTINGS stay here with the browser option.
     */
    private fun showErrorView() {

        openInBrowserButton.visibility = View.GONE
        progressBar.visibility = View.GONE
        termsContentContainer.visibility = View.GONE

        when (viewContext) {

            ViewContext.APP_LAUNCH -> {
                showErrorPage()
            }

            ViewContext.SIGNUP -> {
                showOpenInBrowserErrorView()
            }

            ViewContext.LOGIN -> {
                showErrorPage()
            }

            ViewContext.SETTINGS -> {
                showOpenInBrowserErrorView()
            }

        }

    }

    private fun showErrorPage() {

        backButton.visibility = View.GONE

        // The page change goes through the SVTAuth singleton's view manager, which gets a new
        // ErrorTermsFragment for the same context, tagged with that class's simple name.
        SVTAuth.getInstance().viewManager.showPage(

            ErrorTermsFragment(viewContext),
            1,
            AuthViewTransition.MOVE,
            ErrorTermsFragment::class.java.simpleName

        )
    }

    // Shows an error where user is presented an "Open in Browser" button
    private fun showOpenInBrowserErrorView() {

        // No terms were loaded here, so confirm and reject are hidden and the heading becomes an
        // error message.
        termsHeading.text = getText(R.string.uno_terms_error_open_in_browser_heading_error_text)

        termsContentContainer.visibility = View.VISIBLE
        confirmButton.visibility = View.GONE
        rejectButton.visibility = View.GONE
        downloadErrorText.visibility = View.VISIBLE

        when (viewContext) {

            ViewContext.SIGNUP -> {
                backButton.visibility = View.VISIBLE

                // This view can be rebuilt on every onResume, so the guard keeps the back button
                // to a single listener.
                if (!backButton.hasOnClickListeners()) {
                    backButton.setOnClickListener {
                        SVTAuth.getInstance().viewManager.navigateBack()
                    }
                }
            }

            ViewContext.SETTINGS -> {
                backButton.visibility = View.GONE
            }

            else -> {}

        }

        // We don't want multiple listeners attached to the open in browser button
        openInBrowserButton.visibility = View.VISIBLE

        if (!openInBrowserButton.hasOnClickListeners()) {

            openInBrowserButton.setOnClickListener {
                TermsHelpers.openUnoTermsInBrowser()
            }
        }

        // showDownloadingView hides the wrapper, so it has to be made visible again here.
        termsContentWrapper.visibility = View.VISIBLE

    }

    private fun showDownloadingView() {

        progressBar.visibility = View.VISIBLE
        termsContentWrapper.visibility = View.GONE

    }

    private fun showTermsView(unoTerms: UnoTerms?) {

        progressBar.visibility = View.GONE
        openInBrowserButton.visibility = View.GONE
        downloadErrorText.visibility = View.GONE

        // Clears away previously shown terms views before adding the current ones
        termsContentContainer.removeAllViews()
        termsContentContainer.visibility = View.VISIBLE

        // A null unoTerms becomes an empty list through orEmpty, so the container is shown but
        // left empty.
        for (view in unoTerms?.parseViewsFromElements().orEmpty()) {
            termsContentContainer.addView(view)
        }

        // Accept and reject only post events, and EventBus subscribers decide what follows; unlike
        // the back button, these listeners are replaced on each call.
        confirmButton.setOnClickListener {
            EventBus.getDefault()
                .post(TermsUpdatedResultEvent.TERMS_ACCEPTED)
        }

        rejectButton.setOnClickListener {
            EventBus.getDefault()
                .post(TermsUpdatedResultEvent.TERMS_REJECTED)
        }

        // viewType sets the heading and the button set; only ACTION_REQUIRED shows confirm and
        // reject.
        when (viewType) {

            ViewType.ACTION_REQUIRED -> {

                termsHeading.text = getString(R.string.uno_terms_updated_heading)
                backButton.visibility = View.GONE
                confirmButton.visibility = View.VISIBLE
                rejectButton.visibility = View.VISIBLE
                setFieldAsHTML(R.id.frg_uno_terms_reject_button)
            }

            ViewType.VIEW_ONLY_WITH_BACK -> {

                // The same guard as in the error view keeps one listener across repeated rebuilds.
                if (!backButton.hasOnClickListeners()) {
                    backButton.setOnClickListener {
                        EventBus.getDefault()
                            .post(TermsEvent.SHOULD_GO_BACK)
                    }
                }

                termsHeading.text = getString(R.string.uno_terms_heading)

                // The dimension is turned into whole pixels, and only the top padding is replaced,
                // keeping the heading's current left, right and bottom padding.
                val paddAuthTop = resources.getDimensionPixelOffset(R.dimen.auth_margin_top)

                termsHeading.setPadding(
                    termsHeading.paddingLeft,
                    paddAuthTop,
                    termsHeading.paddingRight,
                    termsHeading.paddingBottom
                )

                backButton.visibility = View.VISIBLE
                confirmButton.visibility = View.GONE
                rejectButton.visibility = View.GONE
            }

            ViewType.VIEW_ONLY -> {

                termsHeading.text = getString(R.string.frg_settings_uno_terms)
                termsHeading.textAlignment = View.TEXT_ALIGNMENT_VIEW_START

                backButton.visibility = View.GONE
                confirmButton.visibility = View.GONE
                rejectButton.visibility = View.GONE

            }
        }

        // The wrapper is shown last, once the content, heading and buttons are all in place.
        termsContentWrapper.visibility = View.VISIBLE
    }

    /**
     * init runs again on each resume, so terms that arrived in the meantime replace an earlier
     * view; removeAllViews in showTermsView keeps entries from being added twice.
     */
    override fun onResume() {
        super.onResume()
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the pending download stops its callbacks, and doAfterTerminate does not fire
        // on dispose, so initializeUI never runs against the released view.
        mMainView = null
        disposables.clear()
    }

}
