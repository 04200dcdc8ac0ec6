/*
 * Shows an overlay set as a dialog whose pages are fragments in a ViewPager. Callers set the set
 * and style with setDialogSet and setStyle before calling show, which does nothing without a set.
 * onCreateView picks a layout by tag and builds the pages. The first layout pass wires the close
 * button. onResume sizes the window from the set's dimension and caps it at 540 dp. The back and
 * close buttons do not dismiss the dialog directly; they post an OverlayButtonClickedEvent on the
 * EventBus.
 */
package se.norsazo.duo.fragments.overlays

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.ViewPager

import me.relex.circleindicator.CircleIndicator

import org.greenrobot.eventbus.EventBus

import se.norsazo.duo.DuoApp
import se.norsazo.duo.R
import se.norsazo.duo.events.overlay.OverlayButtonClickedEvent
import se.norsazo.duo.helpers.SysHelper
import se.norsazo.duo.helpers.overlay.CustomPagerAdapterForOverlayManager
import se.norsazo.duo.helpers.overlay.OverlayDimension
import se.norsazo.duo.helpers.overlay.OverlayManager
import se.norsazo.duo.helpers.overlay.OverlaySetBase

import timber.log.Timber

class OverlayMasterFrag : DialogFragment() {
    internal var mOverlaySet: OverlaySetBase? = null
    private var mCustomPagerAdapter: CustomPagerAdapterForOverlayManager? = null
    private var mViewPager: ViewPager? = null
    private var mPreloaderSpinner: RelativeLayout? = null
    private var mRootView: CardView? = null
    private var mOverlayStyle: OverlayStyle? = null
    /**
     * Guards initializeUI, which the global layout listener calls on every layout pass.
     */
    private var mViewInitialized: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mViewInitialized = false
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TransparentDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.setCanceledOnTouchOutside(false)

        val layoutId: Int
        val rootId: Int
        // The "minimalOverlay" tag selects a different layout and root id, and it also makes
        // onResume skip resizing and recoloring.
        if (tag == "minimalOverlay") {
            layoutId = R.layout.fragment_minimal_overlay_master
            rootId = R.id.frg_minimal_overlay_master_root
        } else {
            layoutId = R.layout.fragment_overlay_master
            rootId = R.id.frg_overlay_master_root
        }
        val view = inflater.inflate(layoutId, container, false)
        mRootView = view.findViewById<View>(rootId) as CardView
        // The style has to be set before the view is created; a null style gives square corners.
        mRootView?.radius = if (mOverlayStyle == OverlayStyle.ROUNDED) {
            8f
        } else {
            0f
        }
        setBackgroundColor()

        // This listener is never removed, so it fires on every layout; mViewInitialized makes only
        // the first call do any work.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            initializeUI()
        }

        mPreloaderSpinner = view.findViewById<View>(R.id.frg_overlay_master_preloaderSpinner) as RelativeLayout
        mViewPager = view.findViewById<View>(R.id.frg_pager) as ViewPager

        Timber.tag(LOG_TAG).d("onCreateView : mOverlaySet = %s", mOverlaySet)
        // Without a set no pages are built, and onActivityCreated then dismisses the fragment.
        if (mOverlaySet != null) {
            loadScreens()
        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Timber.tag(LOG_TAG).d("--- onCreateDialog ---")
        // The back override does not call super, so back never dismisses this dialog by itself. It
        // posts event code 30 only when the set reports it can be cancelled.
        return object : Dialog(requireActivity(), theme) {

            override fun onBackPressed() {
                Timber.tag(LOG_TAG).d("--- onCreateDialog --- onBackPressed --- OUTSIDE")
                if (mOverlaySet != null) {
                    Timber.tag(LOG_TAG).d("--- onCreateDialog --- onBackPressed --- getIsCancelable = %s", mOverlaySet!!.isCancelable())
                    if (mOverlaySet?.isCancelable() == true) {
                        Timber.tag(LOG_TAG).d("--- onCreateDialog --- onBackPressed --- INSIDE")
                        // Android back button pressed
                        EventBus.getDefault().post(OverlayButtonClickedEvent(null, false, 30))
                    }
                }
            }
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        // The window starts out not focusable; showImmersive clears this flag after copying the
        // activity's system UI flags.
        dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Without a set this call is a silent no-op.
        if (mOverlaySet != null) {
            super.show(manager, tag)
            showImmersive(manager)
        }
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        var returnValue = -1
        if (mOverlaySet != null) {
            returnValue = super.show(transaction, tag)
            showImmersive(fragmentManager!!)
        }
        // -1 means the dialog was not shown because no set was present.
        return returnValue
    }

    fun showPreLoaderSpinner() {
        mPreloaderSpinner?.visibility = View.VISIBLE
    }

    fun hidePreLoaderSpinner() {
        mPreloaderSpinner?.visibility = View.GONE
    }

    private fun showImmersive(manager: FragmentManager) {
        // Running the pending transactions creates the dialog now, so dialog and its window are
        // non-null on the next lines.
        manager.executePendingTransactions()
        // Copies the activity's system UI visibility while the window still cannot take focus,
        // then lets it take focus.
        dialog!!.window!!.decorView.systemUiVisibility = requireActivity().window.decorView.systemUiVisibility
        dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    private fun initializeUI() {
        if (!mViewInitialized) {
            mViewInitialized = true
            // The cast throws if the inflated layout has no view with this id.
            val mOverlayCloseBtn = mRootView!!.findViewById<View>(R.id.frg_overlay_master_closeBtn) as ImageButton

            // Set close button action
            mOverlaySet?.let {
                // With no set, the button stays visible but has no click listener.
                if (!it.shouldHaveCloseButton()) {
                    mOverlayCloseBtn.visibility = View.GONE
                } else {
                    mOverlayCloseBtn.setOnClickListener {
                        // Close button clicked
                        EventBus.getDefault().post(OverlayButtonClickedEvent(null, false, 40))
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (tag != "minimalOverlay") {
            // Runs on each resume, so a size set through resize is applied again after the
            // fragment comes back.
            setOverlaySizeFromSet()
            setBackgroundColor()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        dialog?.window?.attributes?.windowAnimations = R.style.dialog_slide_bottom_up_down_animation

        if (mOverlaySet == null) {
            // onSaveInstanceState stores nothing, so a fragment that is recreated arrives here
            // without a set and is removed. OverlayManager is told about the removal.
            dismissAllowingStateLoss()
            OverlayManager.getInstance().overlayDismissed()
        }
    }

    fun setDialogSet(olaySet: OverlaySetBase?) {
        mOverlaySet = olaySet
    }

    fun setStyle(olayStyle: OverlayStyle?) {
        mOverlayStyle = olayStyle
    }

    /**
     * Returns true only when every page is an OverlayFragment that agrees to close. It stops at
     * the first refusal or at the first page of another type. With no adapter or no pages it
     * returns true.
     */
    fun warnAndCheckForPermissionToClose(): Boolean {
        val viewCount = mCustomPagerAdapter?.count ?: 0

        var goBack = true

        if (viewCount > 0) {
            for (i in 0 until viewCount) {
                val child = mCustomPagerAdapter?.getItem(i)
                var passingOut = false
                if (child is OverlayFragment) {
                    passingOut = child.onWarnAndCheckForPermissionToClose()
                    if (!passingOut) {
                        goBack = false
                        break
                    }
                } else {
                    goBack = false
                    break
                }
            }
        }
        return goBack
    }

    fun resize(width: String, height: String) {
        mOverlaySet?.updateScreenDimension(width, height)
        // The set is updated right away, but the window layout change is posted to the main
        // thread's queue.
        Handler(Looper.getMainLooper()).post {
            setOverlaySizeFromSet()
        }
    }

    private fun setOverlaySizeFromSet() {
        val window = dialog?.window
        val screenSize = OverlayManager.getInstance().screenSize

        // Screen-based defaults, used when there is no set or the set has no dimension.
        var dw = OverlayDimension.getDefaultWidth(screenSize)
        var dh = OverlayDimension.getDefaultHeight(screenSize)

        if (mOverlaySet != null) {
            val dimension = mOverlaySet!!.screenDimension
            if (dimension != null) {
                dw = dimension.getWidth(screenSize)
                dh = dimension.getHeight(screenSize)
            }
        }

        val dpWidth = SysHelper.convertPixelsToDp(dw.toFloat(), DuoApp.context)

        // Limit the width to 540 dp
        val maxDPWidth = 540F
        if (dpWidth > maxDPWidth) {
            Timber.tag(LOG_TAG).d("downscaling of Authwindow triggered dpWidth: " + dpWidth + " pixelWidth: " + dw)
            // Example: dw 1440 px, 720 dp, dh 2000 gives a scale of 0.75, so dw becomes 1080 and
            // dh becomes 1500. With dh 900 only the width shrinks, to 1080.
            val scaleFactor = maxDPWidth / dpWidth
            // Height is scaled too unless the overlay is wider than tall
            if (dw <= dh) {
                dh = Math.round(dh * scaleFactor)
            }
            dw = Math.round(scaleFactor * dw)
        }

        val gravity: Int? = mOverlaySet?.gravity
        window!!.setLayout(dw, dh)

        // Center is used when there is no set or the set gives no gravity.
        window.setGravity(gravity ?: Gravity.CENTER)
    }

    /**
     * Returns -1 before the view exists and after onDestroy.
     */
    fun getCurrentPagePos(): Int {
        return if (mViewPager != null) {
            mViewPager!!.currentItem
        } else {
            -1
        }
    }

    fun setCurrentPagePos(pos: Int) {
        if (mViewPager != null && mViewPager!!.adapter!!.count >= pos) {
            mViewPager!!.currentItem = pos
        }
    }

    fun stepForward() {
        if (mViewPager != null && mViewPager!!.currentItem < (if (mViewPager != null && mViewPager!!.adapter != null) mViewPager!!.adapter!!.count else 0)) {
            mViewPager?.currentItem = (mViewPager?.currentItem ?: 0) + 1
        }
    }

    fun stepBackward() {
        if (mViewPager != null && mViewPager!!.currentItem > 0) {
            mViewPager!!.currentItem = mViewPager!!.currentItem - 1
        }
    }

    private fun loadScreens() {
        val pages = mutableListOf<Fragment>()
        // Builds one page fragment per entry, in list order, and passes each one this fragment's
        // arguments.
        for (data in mOverlaySet!!.setList) {
            pages.add(data.getOverlayFrag(arguments))
        }

        // The child fragment manager ties the pages to this dialog's lifecycle.
        mCustomPagerAdapter = CustomPagerAdapterForOverlayManager(childFragmentManager, activity as Context?)
        mCustomPagerAdapter!!.setData(pages)
        val indicator = mRootView!!.findViewById<View>(R.id.frg_overlay_master_dotindicator) as CircleIndicator
        mViewPager!!.adapter = mCustomPagerAdapter

        // The dot indicator is hidden when there is only one page.
        if (pages.size > 1) {
            indicator.visibility = View.VISIBLE
            indicator.setViewPager(mViewPager)
        } else {
            indicator.visibility = View.GONE
        }

        Timber.tag(LOG_TAG).d("mViewPager.getChildCount() = %s", mViewPager!!.adapter!!.count)
    }

    override fun onDestroy() {
        // The adapter's connections are cleared before the references are dropped, and all view
        // and set references are nulled.
        if (mCustomPagerAdapter != null) {
            mCustomPagerAdapter!!.clearConnections()
            mCustomPagerAdapter = null
        }

        mViewPager = null
        mRootView = null
        mOverlaySet = null
        mPreloaderSpinner = null
        super.onDestroy()
    }

    /**
     * Skips super, so nothing is saved; see onActivityCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // No instance state is saved
    }

    private fun setBackgroundColor() {
        // backgroundColor is a color resource id, resolved through the current context.
        if (mOverlaySet != null && context?.resources != null) {
            val colorResId: Int = mOverlaySet!!.backgroundColor
            val color: Int = context!!.resources.getColor(colorResId)
            mRootView?.setCardBackgroundColor(color)
        }
    }

    companion object {
        internal val LOG_TAG = "OverlayMasterFrag"
    }
}
