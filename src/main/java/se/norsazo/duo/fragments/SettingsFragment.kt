/*
 * Builds the settings screen and wires each row to shared preferences, a push service or an
 * activity-scoped SettingsNavigationViewModel. onCreateView inflates the layout into mMainView
 * first, because every helper below reads it with !!. The helpers then add the push topic
 * switches, the sound toggle, the debug info row, the debug-only developer rows and a
 * hidden-features dialog opened from the version text. Every push switch enables through
 * onPushSwitchCheckedChange, which gates on the POST_NOTIFICATIONS permission on Android 13 and
 * later. A NetworkReceiver, registered at creation and on resume and dropped on pause and destroy,
 * calls onNetworkChange to swap the notification section for a no-internet message.
 */
package se.norsazo.duo.fragments

import android.app.AlertDialog
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import org.greenrobot.eventbus.EventBus

import se.norsazo.duo.AppConstants
import se.norsazo.duo.DebugPreferences
import se.norsazo.duo.DuoApp
import se.norsazo.duo.DuoMainActivity
import se.norsazo.duo.R
import se.norsazo.duo.auth.SVTAuth
import se.norsazo.duo.events.HiddenFeatureEvent
import se.norsazo.duo.events.TriggerFeedbackEvent
import se.norsazo.duo.helpers.DuoComInitHelper
import se.norsazo.duo.helpers.PersonalPushHelpers
import se.norsazo.duo.helpers.SharedUserPrefs
import se.norsazo.duo.helpers.TermsHelpers
import se.norsazo.duo.helpers.WebViewHelpers
import se.norsazo.duo.helpers.overlay.OverlayManager
import se.norsazo.duo.http.INetWorkChangeListener
import se.norsazo.duo.push.getService
import se.norsazo.duo.repository.SettingsRepository
import se.norsazo.duo.ui.LineSeparator
import se.norsazo.duo.ui.SettingsNavigationViewModel
import se.norsazo.duo.ui.SettingsRowUI
import se.norsazo.duo.web.NetworkReceiver

import timber.log.Timber

/**
 * Implements INetWorkChangeListener so the NetworkReceiver it creates can report connectivity back
 * through onNetworkChange.
 */
class SettingsFragment : BaseFragment(), INetWorkChangeListener {
	/**
	 * Matched against the whole text of the hidden dialog's input after every edit. Only an exact
	 * match unlocks, with no trimming and no partial match.
	 */
	private val SECRET_CODE_MEMORY_INFO = "795432"

	/**
	 * Non-null means a receiver was registered through registerNetWorkReceiver. It is cleared only
	 * when unregistering succeeds.
	 */
	private var mReceiver: NetworkReceiver? = null
	/**
	 * Counts taps on the version text. It is reset to 0 on the seventh tap, when the hidden dialog
	 * is cancelled, and in onDestroy.
	 */
	private var mHiddenFeaturesDialogCounter = 0
	/**
	 * Once set by the seventh tap, every later tap reopens the hidden dialog until a cancel or a
	 * correct code clears it.
	 */
	private var mShouldShowHiddenFeaturesDialog = false

	/**
	 * Lazy, so the repository is only built when a permission flow first reads or writes
	 * askedForDevicePushNotificationPermission.
	 */
	private val settingsRepository by lazy { SettingsRepository(SharedUserPrefs.getInstance()) }

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Must come first: addPushSwitches, addPushSoundSettings and addDebugOptions all look
		// their containers up in mMainView.
		mMainView = inflater.inflate(R.layout.fragment_settings, container, false)

		// Feedback
		mMainView!!.findViewById<TextView>(R.id.frg_settings_feedback)
			.setOnClickListener { EventBus.getDefault().post(TriggerFeedbackEvent()) }

		// Duo Terms
		val duoTerms = mMainView!!.findViewById<TextView>(R.id.frg_settings_duo_terms)
		// Terms open through a view model scoped to the activity, so the navigation is handled
		// outside this fragment. After opening, the label is reset to the plain terms text, which
		// replaces any alert text set below.
		duoTerms.setOnClickListener {
			activity?.let {
				ViewModelProvider(it).get(SettingsNavigationViewModel::class.java).openDuoSettingsTerms()
					.also { duoTerms.text = Html.fromHtml(getText(R.string.frg_settings_duo_terms).toString()) }
			}
		}
		// When TermsHelpers says the user should be told about the Duo terms, the label shows the
		// alert string until the row is tapped. Html.fromHtml renders the markup held in the
		// string resource.
		if (TermsHelpers.shouldInformAboutDuoTerms()) duoTerms.text =
			Html.fromHtml(getText(R.string.frg_settings_alert_terms).toString())

		// Uno Terms
		val unoTerms = mMainView!!.findViewById<TextView>(R.id.frg_settings_uno_terms)
		// Works like the Duo terms row, except that it has no alert variant, so a click always
		// writes back the same label.
		unoTerms.setOnClickListener {
			activity?.let {
				ViewModelProvider(it).get(SettingsNavigationViewModel::class.java).openUnoSettingsTerms()
					.also { unoTerms.text = Html.fromHtml(getText(R.string.frg_settings_uno_terms).toString()) }
			}
		}

		// Push topic switches
		addPushSwitches()

		// Enable or disable the notification sound
		addPushSoundSettings()

		// Debug Information
		val settingsRowDebugOptions = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		// The advanced container and its heading are hidden here. The debug info row is still
		// added to this container.
		val advancedSettingsLayout =
			mMainView!!.findViewById<LinearLayout>(R.id.frg_settings_advanced_layout)
		advancedSettingsLayout.visibility = View.GONE
		mMainView!!.findViewById<View>(R.id.frg_settings_advanced_section_heading).visibility =
			View.GONE
		// With its switch hidden, the row acts only as a link that opens the debug info screen.
		settingsRowDebugOptions.switch.visibility = View.GONE
		settingsRowDebugOptions.heading.setText(R.string.debug_info_header)
		settingsRowDebugOptions.setOnClickListener {
			activity?.let {
				ViewModelProvider(it).get(SettingsNavigationViewModel::class.java).openDebugInfo()
			}
		}
		advancedSettingsLayout.addView(settingsRowDebugOptions)

		// The developer rows go into a separate dev layout, and that layout is only filled and
		// made visible in debug builds.
		if (AppConstants.IS_DEBUG) {
			addDebugOptions()
		}

		// Version info
		val versionInfoView = mMainView!!.findViewById<TextView>(R.id.frg_settings_version_info)
		val version = DuoComInitHelper.getSettingsAppInfoVersionString()
		versionInfoView.text = getString(R.string.frg_settings_version_pre) + version

		// Hidden features dialog
		val dialogView = layoutInflater.inflate(R.layout.dialog_hidden_features_layout, null)
		val secretCodeInput = dialogView.findViewById<View>(R.id.secret_code_input) as EditText
		// Cancelling with back or an outside tap resets both the counter and the flag, so another
		// seven taps are needed to reopen the dialog.
		val hiddenFeaturesDialog = AlertDialog.Builder(context)
			.setTitle("Hidden feature")
			.setView(dialogView)
			.setCancelable(true)
			.setOnCancelListener {
				mHiddenFeaturesDialogCounter = 0
				mShouldShowHiddenFeaturesDialog = false
			}
			.create()

		secretCodeInput.addTextChangedListener(object : TextWatcher {

			// Holds only the result of the latest edit. It is recomputed on every change, so a
			// wrong character after a match clears it again.
			var unlocked = false
			override fun afterTextChanged(s: Editable) {
				s.apply {
					// A match turns the memory overlay preference on and posts MEMORY_INFO_SHOW.
					// Any other text, including the empty text written below, only logs the input.
					if (this.toString() == SECRET_CODE_MEMORY_INFO) {
						unlocked = true
						SharedUserPrefs.getInstance().hiddenFeatureMemoryOverlay = true
						EventBus.getDefault().post(HiddenFeatureEvent.MEMORY_INFO_SHOW)
					} else {
						unlocked = false
						Timber.tag("AsyncHttpClient")
							.d("Incorrect hidden feature code: %s", s.toString())
					}

					// The dialog only closes while it is showing. setText("") re-enters
					// afterTextChanged with empty text, which takes the else branch. The outer
					// call then dismisses, and because that is a dismiss rather than a cancel, the
					// counter is not reset.
					if (unlocked && hiddenFeaturesDialog.isShowing) {
						mShouldShowHiddenFeaturesDialog = false
						secretCodeInput.setText("")
						hiddenFeaturesDialog.dismiss()
					}
				}
			}

			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
		})

		versionInfoView.setOnClickListener {
			// Worked example: taps one to six only raise the counter. Tap seven brings it to 7,
			// resets it to 0 and sets the flag, so the same tap shows the dialog.
			if (++mHiddenFeaturesDialogCounter == 7) {
				mHiddenFeaturesDialogCounter = 0
				mShouldShowHiddenFeaturesDialog = true
			}

			// Each time the dialog is shown, HIDE is posted and the overlay preference is cleared.
			// Reopening the dialog therefore turns the memory overlay off until the code is
			// entered again.
			if (mShouldShowHiddenFeaturesDialog) {
				EventBus.getDefault().post(HiddenFeatureEvent.HIDE)
				SharedUserPrefs.getInstance().hiddenFeatureMemoryOverlay = false
				hiddenFeaturesDialog.show()
			}
		}

		// onResume registers again after this. registerNetWorkReceiver unregisters first, so only
		// the newer receiver stays.
		registerNetWorkReceiver()
		return mMainView
	}

	/**
	 * Appends a separator and a sound row after whatever the notification layout already holds.
	 */
	private fun addPushSoundSettings() {
		val notiContainer =
			mMainView!!.findViewById<LinearLayout>(R.id.frg_settings_notification_layout)
		notiContainer.addView(LineSeparator(activity))
		val switchLayout = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		notiContainer.addView(switchLayout)
		switchLayout.heading.text = "Ljud för meddelanden"
		// The stored value is applied before the listener is attached, so setting it up does not
		// write back to the preferences.
		switchLayout.switch.isChecked = SharedUserPrefs.getInstance().isNotificationSoundEnabled
		switchLayout.switch.setOnCheckedChangeListener { _, isChecked ->
			SharedUserPrefs.getInstance().isNotificationSoundEnabled = isChecked
		}
	}

	/**
	 * The container is created and attached once. The topics observer below rebuilds only its
	 * children.
	 */
	private fun addPushSwitches() {
		val pushToggles = mMainView?.findViewById<LinearLayout>(R.id.frg_settings_notification_toggles)
		val pushContainer = LinearLayout(context)
		pushContainer.orientation = LinearLayout.VERTICAL
		pushToggles?.addView(pushContainer)

		val pushService = getService()

		// Bound to viewLifecycleOwner, so the observer ends with the view. Each emission clears
		// the container and rebuilds it: the personal push row, then the topics sorted by name,
		// with "Duo" inserted at index 0. Example: topics "B", "Duo", "A" are sorted to A, B, Duo.
		// A and B are appended after the push row, and Duo goes to the front, giving Duo, push
		// row, A, B.
		pushService.topicsLiveData.observe(viewLifecycleOwner) { topic ->
			pushContainer.removeAllViews()
			addPushApiSwitch(pushContainer)
			for (t in topic.availableTopics.sortedBy { it.name }) {
				val checkedLayout = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
				checkedLayout.heading.text = t.name
				if (t.name == "Duo") {
					checkedLayout.setDescription(R.string.frg_settings_duo_push_text)
					pushContainer.addView(checkedLayout, 0)
				} else {
					pushContainer.addView(checkedLayout)
				}
				// The permission check returns 0 below Android 13. Without the permission the
				// switch is forced off whatever the server status says.
				pushService.getSubscriptionStatus(t.id).observe(viewLifecycleOwner) { status ->
					if (checkPushNotificationPermission() == 0) {
						checkedLayout.switch.isChecked = status.shouldAppearSubscribed()
					} else {
						checkedLayout.switch.isChecked = false
						// Only a subscription is undone: each change of the status comes back here.
						if (status.shouldAppearSubscribed()) pushService.unsubscribeFromTopic(t.id)
					}

					// Enabled state follows the status alone, independent of the permission result
					// above.
					checkedLayout.switch.isEnabled = status.shouldBeEnabled()
				}
				// Attached after the status observer. Later status emissions that change isChecked
				// fire this listener as well, and so run through onPushSwitchCheckedChange.
				checkedLayout.switch.setOnCheckedChangeListener { _, isChecked ->
					onPushSwitchCheckedChange(isChecked, checkedLayout.switch) { shouldEnable ->
						if (shouldEnable) {
							pushService.subscribeToTopic(t.id)
						} else {
							pushService.unsubscribeFromTopic(t.id)
						}
					}
				}
			}
			// The list is revealed and the loading view hidden only once the first topic emission
			// arrives.
			pushToggles?.visibility = View.VISIBLE
			mMainView?.findViewById<View>(R.id.frg_settings_push_loading)?.visibility = View.GONE
		}
	}

	/**
	 * Returns PackageManager's PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), and callers
	 * compare it to 0. Below Android 13 it returns 0, because that runtime permission does not
	 * exist there.
	 */
	private fun checkPushNotificationPermission(): Int {
		return if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.POST_NOTIFICATIONS)
		} else {
			0
		}
	}

	/**
	 * Decides whether a switch change may go ahead and reports the decision through shouldEnable.
	 * Turning a switch off always calls shouldEnable(false) with no permission check. Turning one
	 * on takes one of three paths on Android 13 and later: granted, not yet asked, or already
	 * asked.
	 */
	private fun onPushSwitchCheckedChange(
		isChecked: Boolean,
		switchView: SwitchCompat,
		shouldEnable: (Boolean) -> Unit
	) {
		if (isChecked) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				val permissionResultCode = checkPushNotificationPermission()
				if (permissionResultCode == 0) {
					// Permission has been granted, so go ahead and allow notifications
					PersonalPushHelpers.getService().allowPushNotifications()
					// allowPushNotifications runs for every granted enable, topic switches
					// included, before the row's own action.
					shouldEnable(true)
				} else if (!settingsRepository.askedForDevicePushNotificationPermission) {
					// We haven't yet asked, so ask!
					askForPushNotificationPermission(
						{
							PersonalPushHelpers.getService().allowPushNotifications()
							shouldEnable(true)
						},
						{ switchView.isChecked = false }
					)

					// Set right after the request is sent, before the result arrives. Any later
					// attempt without the permission therefore goes straight to the settings
					// dialog instead of asking again.
					settingsRepository.askedForDevicePushNotificationPermission = true
				} else {
					// We have already asked and the user denied the prompt, at this point we need to direct them to settings
					switchView.isChecked = false
					showPushNotificationSettingsDialog()
				}
			} else {
				PersonalPushHelpers.getService().allowPushNotifications()
				shouldEnable(true)
			}
		} else {
			shouldEnable(false)
		}
	}

	/**
	 * Only a POSITIVE response from the "pushNotificationPermission" overlay opens the system
	 * settings. Any other response just leaves the switch off.
	 */
	private fun showPushNotificationSettingsDialog() {
		OverlayManager.getInstance().show("pushNotificationPermission") { resp, _ ->
			if (resp == OverlayManager.ResponseType.POSITIVE) {
				goToSettings()
			}
		}
	}

	private fun askForPushNotificationPermission(onAccepted: () -> Unit, onDenied: () -> Unit) {
		// If the host activity is not a DuoMainActivity, nothing is requested and neither callback
		// runs.
		val mainActivity = (activity as? DuoMainActivity)
		mainActivity?.handlePermissionRequest(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS)) {
			if (it) onAccepted() else onDenied()
		}
	}

	/**
	 * Add the personal push switch.
	 */
	private fun addPushApiSwitch(pushContainer: LinearLayout) {
		// Each topics emission calls this, so the row is rebuilt and its listeners are registered
		// again every time.
		val pushApiLayout = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		pushApiLayout.heading.setText(R.string.frg_settings_uno_push_switch_header)
		pushApiLayout.setDescription(R.string.frg_settings_uno_push_switch_text)
		pushContainer.addView(pushApiLayout)

		if (SVTAuth.getInstance().isLoggedIn) {
			try {
				// Without the permission, the service is also told to forbid push, so that its
				// state matches the switch forced off here.
				if (checkPushNotificationPermission() == 0) {
					pushApiLayout.switch.isChecked = PersonalPushHelpers.getService().isPushAllowed
				} else {
					pushApiLayout.switch.isChecked = false
					PersonalPushHelpers.getService().forbidPushNotifications()
				}

				pushApiLayout.switch.setOnCheckedChangeListener { _, isChecked ->
					Timber.tag(LOG_TAG_WEB)
						.d("Settingsfrag : changing switch state : state = %s", isChecked)
					onPushSwitchCheckedChange(isChecked, pushApiLayout.switch) { shouldEnable ->
						if (shouldEnable) {
							PersonalPushHelpers.getService().allowPushNotifications()
						} else {
							PersonalPushHelpers.getService().forbidPushNotifications()
						}
					}
				}
				// Keeps the switch in line with changes made elsewhere. Changing isChecked here
				// fires the checked listener above, which calls allow or forbid again with the
				// same state.
				PersonalPushHelpers.getService().registerOnPushAllowedChangeListener { state: Boolean ->
					pushApiLayout.switch.isChecked = state
				}
			} catch (ex: IllegalStateException) {
				pushApiLayout.switch.isChecked = false
				pushApiLayout.switch.isEnabled = false
			}
		} else {
			// set Switch toggle to off and disable switch as default.
			pushApiLayout.switch.isChecked = false
			pushApiLayout.switch.isEnabled = false
			// Not clickable, so taps reach the row's own click listener, which shows an overlay
			// asking the user to log in.
			pushApiLayout.switch.isClickable = false

			// Alert dialog click listener
			pushApiLayout.setOnClickListener {
				OverlayManager.getInstance().showCustom(
					"Du är inte inloggad",
					"För att aktivera detta behöver du vara inloggad. Skapa ett konto eller logga in på profilsidan!",
					"Ok",
					null, -1
				) { _, _ -> }
			}
		}
	}

	private fun goToSettings() {
		// Opens this app's details page in the system settings, identified by a "package:" URI
		// built from the activity's package name.
		val intent = Intent(
			Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity?.packageName)
		)
		intent.addCategory(Intent.CATEGORY_DEFAULT)
		intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
		startActivity(intent)
	}

	/**
	 * Every developer toggle reads its preference with a default of false. It writes on click, not
	 * on checked change, so only user taps store a value.
	 */
	private fun addDebugOptions() {
		val advancedSettingsLayout =
			mMainView!!.findViewById<LinearLayout>(R.id.frg_settings_dev_layout)
		advancedSettingsLayout.visibility = View.VISIBLE

		val videoEndpointLayout = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(videoEndpointLayout)
		videoEndpointLayout.heading.text = "Development Video API"
		videoEndpointLayout.switch.isChecked = SharedUserPrefs.getInstance().getUseVideoDevEndpoint(false)
		videoEndpointLayout.switch.setOnClickListener { view ->
			val switchView = view as SwitchCompat
			SharedUserPrefs.getInstance().setUseVideoDevEndpoint(switchView.isChecked)
		}

		val audioSyncDebugModeLayout = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(audioSyncDebugModeLayout)
		audioSyncDebugModeLayout.heading.text = "AudioSync Debug mode"
		audioSyncDebugModeLayout.switch.isChecked = SharedUserPrefs.getInstance().getAudioSyncDebugMode(false)
		audioSyncDebugModeLayout.switch.setOnClickListener { view ->
			val switchView = view as SwitchCompat
			SharedUserPrefs.getInstance().setAudioSyncDebugMode(switchView.isChecked)
		}

		val videoDebugModeLayout = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(videoDebugModeLayout)
		videoDebugModeLayout.heading.text = "Video Debug mode"
		videoDebugModeLayout.switch.isChecked = SharedUserPrefs.getInstance().getVideoDebugMode(false)
		videoDebugModeLayout.switch.setOnClickListener { view ->
			val switchView = view as SwitchCompat
			SharedUserPrefs.getInstance().setVideoDebugMode(switchView.isChecked)
		}

		val subAppDebugMode = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(subAppDebugMode)
		subAppDebugMode.heading.text = "Enable subapp debug log"
		subAppDebugMode.switch.isChecked = SharedUserPrefs.getInstance().getSubAppDebugMode(false)
		subAppDebugMode.switch.setOnClickListener { view ->
			val switchView = view as SwitchCompat
			SharedUserPrefs.getInstance().setSubAppDebugMode(switchView.isChecked)
		}

		val debugSyncTopicsLayout = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(debugSyncTopicsLayout)
		debugSyncTopicsLayout.heading.text = "Enable topic sync on reload"
		debugSyncTopicsLayout.switch.isChecked = SharedUserPrefs.getInstance().getDebugSyncTopics(false)
		debugSyncTopicsLayout.switch.setOnClickListener { view ->
			val switchView = view as SwitchCompat
			SharedUserPrefs.getInstance().setDebugSyncTopics(switchView.isChecked)
		}

		val websocketDebugMode = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(websocketDebugMode)
		websocketDebugMode.heading.text = "Enable WebSocket Debug"
		websocketDebugMode.switch.isChecked = SharedUserPrefs.getInstance().getWebSocketDebugMode(false)
		websocketDebugMode.switch.setOnClickListener { view ->
			val switchView = view as SwitchCompat
			SharedUserPrefs.getInstance().setWebSocketDebugMode(switchView.isChecked)
			// This setting is only read at startup, so the toast tells the user to restart.
			Toast.makeText(context, "Requires restart", Toast.LENGTH_LONG).show()
		}

		val webviewUrlLayout = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(webviewUrlLayout)
		webviewUrlLayout.heading.text = "Webview URL"
		webviewUrlLayout.switch.visibility = View.GONE
		webviewUrlLayout.editText.visibility = View.VISIBLE
		webviewUrlLayout.editText.setText(DuoApp.urls.profile)
		// IME Done saves the URL and returns true to consume the action. The key listener below
		// also saves on Enter key-up but returns false, so the key event continues to other
		// handlers.
		webviewUrlLayout.editText.setOnEditorActionListener { textView, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				Timber.tag(LOG_TAG).d("SPARAR URL")
				val newUrl = textView.text.toString()
				DebugPreferences.setProfileUrl(newUrl)
				Toast.makeText(context, "Webview URL saved", Toast.LENGTH_SHORT).show()
				return@setOnEditorActionListener true
			}
			false
		}
		webviewUrlLayout.editText.setOnKeyListener { textView, keyCode, keyEvent ->
			if (webviewUrlLayout.editText.hasFocus() && keyEvent.action == KeyEvent.ACTION_UP) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					Timber.tag(LOG_TAG).d("ENTER SPARAR URL")
					val newUrl = (textView as EditText).text.toString()
					DebugPreferences.setProfileUrl(newUrl)
					Toast.makeText(context, "Webviews URL saved", Toast.LENGTH_SHORT).show()
				}
			}
			false
		}

		val webviewUrlClearLayout = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(webviewUrlClearLayout)
		webviewUrlClearLayout.heading.text = "Reset to default webviews URL"
		webviewUrlClearLayout.switch.visibility = View.GONE
		webviewUrlClearLayout.button.visibility = View.VISIBLE
		webviewUrlClearLayout.button.text = "reset"
		webviewUrlClearLayout.button.setOnClickListener {
			// Writing null resets the stored override, and the field is then refilled from
			// DuoApp.urls.profile.
			DebugPreferences.setProfileUrl(null)
			Toast.makeText(context, "Reset webviews URL", Toast.LENGTH_SHORT).show()
			webviewUrlLayout.editText.setText(DuoApp.urls.profile)
		}

		val indexUrlLayout = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(indexUrlLayout)
		indexUrlLayout.heading.text = "Index URL"
		indexUrlLayout.switch.visibility = View.GONE
		indexUrlLayout.editText.visibility = View.VISIBLE
		indexUrlLayout.editText.setText(DuoApp.urls.index)
		indexUrlLayout.editText.setOnEditorActionListener { textView, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				Timber.tag(LOG_TAG).d("SPARAR URL")
				val newUrl = textView.text.toString()
				DebugPreferences.setIndexUrl(newUrl)
				Toast.makeText(context, "Index URL saved", Toast.LENGTH_SHORT).show()
				return@setOnEditorActionListener true
			}
			false
		}
		// Unlike the webview row, an Enter press here saves with no toast. The same holds for the
		// WebSocket and Duo Connect rows.
		indexUrlLayout.editText.setOnKeyListener { textView, keyCode, keyEvent ->
			if (indexUrlLayout.editText.hasFocus() && keyEvent.action == KeyEvent.ACTION_UP) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					Timber.tag(LOG_TAG).d("ENTER SPARAR URL")
					val newUrl = (textView as EditText).text.toString()
					DebugPreferences.setIndexUrl(newUrl)
				}
			}
			false
		}

		val indexUrlClearLayout = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(indexUrlClearLayout)
		indexUrlClearLayout.heading.text = "Reset to default index URL"
		indexUrlClearLayout.switch.visibility = View.GONE
		indexUrlClearLayout.button.visibility = View.VISIBLE
		indexUrlClearLayout.button.text = "reset"
		indexUrlClearLayout.button.setOnClickListener {
			// Same reset pattern: store null, then refill the field from DuoApp.urls.
			DebugPreferences.setIndexUrl(null)
			Toast.makeText(context, "Reset index URL", Toast.LENGTH_SHORT).show()
			indexUrlLayout.editText.setText(DuoApp.urls.index)
		}

		val wsUrlLayout = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(wsUrlLayout)
		wsUrlLayout.heading.text = "WebSocket URL"
		wsUrlLayout.switch.visibility = View.GONE
		wsUrlLayout.editText.visibility = View.VISIBLE
		wsUrlLayout.editText.setText(DuoApp.urls.duoConnectRelay)
		wsUrlLayout.editText.setOnEditorActionListener { textView, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				Timber.tag(LOG_TAG).d("SPARAR URL")
				val newUrl = textView.text.toString()
				DebugPreferences.setWebSocketUrl(newUrl)
				Toast.makeText(context, "WebSocket URL saved", Toast.LENGTH_SHORT).show()
				return@setOnEditorActionListener true
			}
			false
		}
		wsUrlLayout.editText.setOnKeyListener { textView, keyCode, keyEvent ->
			if (wsUrlLayout.editText.hasFocus() && keyEvent.action == KeyEvent.ACTION_UP) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					Timber.tag(LOG_TAG).d("ENTER SPARAR URL")
					val newUrl = (textView as EditText).text.toString()
					DebugPreferences.setWebSocketUrl(newUrl)
				}
			}
			false
		}

		val wsUrlClearLayout = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(wsUrlClearLayout)
		wsUrlClearLayout.heading.text = "Reset to default WebSocket URL"
		wsUrlClearLayout.switch.visibility = View.GONE
		wsUrlClearLayout.button.visibility = View.VISIBLE
		wsUrlClearLayout.button.text = "reset"
		wsUrlClearLayout.button.setOnClickListener {
			DebugPreferences.setWebSocketUrl(null)
			Toast.makeText(context, "Reset WebSocket URL", Toast.LENGTH_SHORT).show()
			wsUrlLayout.editText.setText(DuoApp.urls.duoConnectRelay)
		}

		val duoConnectUrlLayout = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(duoConnectUrlLayout)
		duoConnectUrlLayout.heading.text = "Duo Connect URL"
		duoConnectUrlLayout.switch.visibility = View.GONE
		duoConnectUrlLayout.editText.visibility = View.VISIBLE
		duoConnectUrlLayout.editText.setText(DuoApp.urls.duoConnectApi)
		duoConnectUrlLayout.editText.setOnEditorActionListener { textView, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				Timber.tag(LOG_TAG).d("SPARAR Duo Connect URL")
				val newUrl = textView.text.toString()
				DebugPreferences.setDuoConnectUrl(newUrl)
				Toast.makeText(context, "Duo Connect URL saved", Toast.LENGTH_SHORT).show()
				return@setOnEditorActionListener true
			}
			false
		}
		duoConnectUrlLayout.editText.setOnKeyListener { textView, keyCode, keyEvent ->
			if (duoConnectUrlLayout.editText.hasFocus() && keyEvent.action == KeyEvent.ACTION_UP) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					Timber.tag(LOG_TAG).d("ENTER SPARAR URL")
					val newUrl = (textView as EditText).text.toString()
					DebugPreferences.setDuoConnectUrl(newUrl)
				}
			}
			false
		}

		val duoConnectUrlClearLayout = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(duoConnectUrlClearLayout)
		duoConnectUrlClearLayout.heading.text = "Reset to default Duo Connect URL"
		duoConnectUrlClearLayout.switch.visibility = View.GONE
		duoConnectUrlClearLayout.button.visibility = View.VISIBLE
		duoConnectUrlClearLayout.button.text = "reset"
		duoConnectUrlClearLayout.button.setOnClickListener {
			DebugPreferences.setDuoConnectUrl(null)
			Toast.makeText(context, "Reset Duo Connect URL", Toast.LENGTH_SHORT).show()
			duoConnectUrlLayout.editText.setText(DuoApp.urls.duoConnectApi)
		}

		val clearSession = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(clearSession)
		clearSession.heading.text = "Clear cache and cookies"
		clearSession.switch.visibility = View.GONE
		clearSession.button.visibility = View.VISIBLE
		clearSession.button.setOnClickListener {
			// Clears the WebView cache at once and also stores a flag in SharedUserPrefs for the
			// web layer to read.
			WebViewHelpers.clearAllWebCache()
			SharedUserPrefs.getInstance().setWebShouldClearCache(true)
			Toast.makeText(context, "Be gone cache and cookies!", Toast.LENGTH_SHORT).show()
		}
		val experiments = SettingsRowUI(activity, null, R.attr.settingsRowStyle)
		advancedSettingsLayout.addView(experiments)
		experiments.heading.text = "Experiments"
		experiments.switch.visibility = View.GONE
		experiments.button.visibility = View.VISIBLE
		experiments.button.text = "show"
		experiments.button.setOnClickListener {
			activity?.let {
				ViewModelProvider(it).get(SettingsNavigationViewModel::class.java)
					.openActiveExperiments()
			}
		}
	}

	/* ***********************************************************************
	************************* BROADCAST RECEIVER ***************************
	************************************************************************ */

	private fun registerNetWorkReceiver() {
		Timber.tag(LOG_TAG_WEB)
			.d("SettingsFrag : registerNetWorkReceiver")
		// Listens for ConnectivityManager.CONNECTIVITY_ACTION. The NetworkReceiver built with this
		// fragment passes changes to onNetworkChange.
		val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
		unregisterNetworkReceiver()
		mReceiver = NetworkReceiver(this)
		// Each call first unregisters any receiver held in mReceiver, then creates a new one, so
		// only one receiver is registered at a time.
		requireActivity().registerReceiver(mReceiver, filter)
	}

	/**
	 * Safe to call with nothing registered. If the platform throws IllegalArgumentException
	 * because the receiver was never registered, the error is logged, mReceiver is kept, and the
	 * next registration overwrites it.
	 */
	private fun unregisterNetworkReceiver() {
		if (mReceiver != null) {
			try {
				Timber.tag(LOG_TAG_WEB)
					.d("SettingsFrag : unregisterNetworkReceiver")
				requireActivity().unregisterReceiver(mReceiver)
				mReceiver = null
			} catch (exception: IllegalArgumentException) {
				Timber.tag(LOG_TAG_WEB)
					.d("SettingsFrag : [handled ERROR exception] unregisterNetworkReceiver")
			}
		}
	}

	override fun onNetworkChange(isConnected: Boolean) {
		// Relies on mMainView still being set, so it only works while the view from onCreateView
		// exists.
		val notiContainer =
			mMainView!!.findViewById<LinearLayout>(R.id.frg_settings_notification_layout)
		val noInternetMessage =
			mMainView!!.findViewById<LinearLayout>(R.id.frg_settings_no_internet)
		Timber.tag(LOG_TAG_WEB)
			.d("SettingsFrag : onNetworkChange : isConnected = %s", isConnected)
		// Only the visibility of the notification section and the no-internet message changes. The
		// push rows stay built.
		if (isConnected) {
			noInternetMessage.visibility = View.GONE
			notiContainer.visibility = View.VISIBLE
		} else {
			noInternetMessage.visibility = View.VISIBLE
			notiContainer.visibility = View.GONE
		}
	}

	/* ***********************************************************************
	***************************** FRAGMENT LIFECYCLE **********************
	************************************************************************ */
	override fun onPause() {
		super.onPause()
		// Paired with onResume, so the receiver only listens while the fragment is in the
		// foreground.
		unregisterNetworkReceiver()
	}

	override fun onResume() {
		super.onResume()
		registerNetWorkReceiver()
	}

	override fun onDestroy() {
		// Drops the push-allowed listener set in addPushApiSwitch, unregisters the receiver, and
		// resets the hidden-feature tap state before destruction.
		PersonalPushHelpers.getService().unregisterOnPushAllowedChangeListener()
		unregisterNetworkReceiver()
		mHiddenFeaturesDialogCounter = 0
		mShouldShowHiddenFeaturesDialog = false
		super.onDestroy()
		Timber.tag(LOG_TAG).d("SETTINGS FRAG DESTROY")
	}

	companion object {
		private const val LOG_TAG = "SettingsFragment"
		/**
		 * Evaluates to "SettingsFragment | WEB" and tags the push and network logs.
		 */
		private const val LOG_TAG_WEB = LOG_TAG + " | WEB"
	}
}
