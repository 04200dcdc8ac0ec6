/*
 * A lazily created singleton that stores user and debug settings in one private SharedPreferences
 * file, named by USERPREF_LOCATION and fetched from DuoApp.context on every call. Each property or
 * get/set pair is bound to one key constant and goes through the generic helpers at the end of the
 * class. Writes use apply, so they are visible in memory at once and reach disk in the background.
 * Missing keys read back as defaults: false or the caller's value for booleans,
 * DEFAULT_GETINT_ERRORINT for ints and "" for strings. DuoApp.context must be set before any call.
 */
package se.norsazo.duo.helpers

import android.content.Context.MODE_PRIVATE

import se.norsazo.duo.DuoApp

/**
 * The private constructor leaves getInstance as the only way to get an object.
 */
class SharedUserPrefs private constructor(){

    companion object {
        /**
         * Public, unlike the other keys, so code outside this class can pass it to the public
         * helper methods. Every key string here is what is stored on disk, so changing one makes
         * values saved under the old string unreachable.
         */
        const val ACHIEVEMENTS_UNLOCKED_CACHE_KEY = "achievementsUnlockedCache"
        private const val AWS_ENDPOINT_ARN = "awsEndPointArn"
        private const val AWS_DUO_SUBSCRIPTION_ARN = "awsDuoSubscriptionArn"
        private const val DEBUG_USE_DEV_AUTH = "debugUseDevAuth"
        private const val VIDEO_DEV_API_BOOL = "videoDevApiBool"
        private const val ENDPOINT_TOKEN_UPDATED = "endpointTokenUpdated"
        private const val USERPREF_LOCATION = "UserData"
        private const val DEBUG_INDEX_URL = "debugIndexUrl"
        private const val DEBUG_PROFILE_URL = "debugProfileUrl"
        private const val DUO_SIGNED_IN = "duoSignedIn"
        private const val AUDIOSYNC_DEBUG_MODE = "audioSyncDebugMode"
        private const val VIDEO_DEBUG_MODE = "videoDebugMode"
        private const val SUBAPP_DEBUG_MODE = "subAppDebugMode"
        private const val WEB_SHOULD_CLEAR_CACHE = "webShouldClearCache"
        private const val DEBUG_WEBSOCKET_MODE = "debugUseWebSocketDebugging"
        private const val DEBUG_SYNC_TOPICS = "debudSyncTopics"
        private const val OLD_FINGERPRINTS_REMOVED = "oldFingerprintsRemoved"
        /**
         * Returned by getInt when the key has never been written, so a stored value of -9999 can't
         * be told apart from a missing one.
         */
        const val DEFAULT_GETINT_ERRORINT = -9999
        private const val DEFAULT_GETSTRING_ERRORSTRING = ""
        private const val DUO_TERMS_AGREED = "duoTermsAgreed"
        private const val SHOULD_INFORM_ABOUT_AWS_ENDPOINT_RESET = "shouldInformAboutAwsEndpointReset"
        private const val NOTIFICATION_SOUND_ENABLED = "notificationSoundEnabled"
        private const val HIDDEN_FEATURE_MEMORY_OVERLAY = "hiddenFeatureMemoryOverlay"
        private const val ASKED_FOR_DEVICE_PUSH_NOTIFICATION_PERMISSION = "askedForDevicePushNotificationPermission"

        //DUO NOTIFICATIONS
        private const val DUO_SNS_TOPIC_ENABLED = "duoSNSTopicEnabled"
        private const val DUO_SNS_SUBSCRIPTION_STATES = "duoSNSSubscriptionStates"
        private const val DUO_NOTIFICATION_AUTO_SUBSCRIBED = "duoNotificationAutoSubscribed"
        private const val INITIAL_PUSH_SUBSCRIPTION_DONE = "initialPushSubscriptionDone"

        private const val DUO_CMS_PROD_HEADER_TOKEN = "duoCMSProdHeaderToken"


        /**
         * Volatile makes the instance written inside the lock visible to threads that read it on
         * the lock-free fast path.
         */
        @Volatile
        private var INSTANCE: SharedUserPrefs? = null

        /**
         * The first null check skips locking once the instance exists. The second check, inside
         * the lock, stops two threads that both saw null from each creating an instance.
         */
        fun getInstance(): SharedUserPrefs =
                INSTANCE ?: synchronized(SharedUserPrefs) {
                    INSTANCE ?: SharedUserPrefs().also {
                        INSTANCE = it
                    }
                }
    }


    /**
    * Notification sound enabled
    */
    var isNotificationSoundEnabled : Boolean
        get() = getBoolean(NOTIFICATION_SOUND_ENABLED, false)
        set(state) = putBoolean(NOTIFICATION_SOUND_ENABLED, state)


    /**
     * AWS Notification showing
     * In some rare cases when aws endpoints got resetted we want to show a notification information the user
     */
    var shouldInformAboutAWSEndpointReset : Boolean
        /**
         * Java callers get shouldInformAboutAWSEndpointReset() instead of the default getter name.
         */
        @JvmName("shouldInformAboutAWSEndpointReset")
        get() = getBoolean(SHOULD_INFORM_ABOUT_AWS_ENDPOINT_RESET, false)
    /**
     * The setter takes the same Java name and is told apart from the getter by its boolean
     * parameter.
     */
    @JvmName("shouldInformAboutAWSEndpointReset")
    set(status) = putBoolean(SHOULD_INFORM_ABOUT_AWS_ENDPOINT_RESET, status)

    /**
     * Shared boolean used for the debugger
     */
    fun getUseVideoDevEndpoint(defaultValue: Boolean): Boolean = getBoolean(VIDEO_DEV_API_BOOL, defaultValue)

    fun setUseVideoDevEndpoint(bValue: Boolean) = putBoolean(VIDEO_DEV_API_BOOL, bValue)

    /**
     * Shared boolean used for the debugger, is the audiosync in debugmode or not?
     */
    fun getAudioSyncDebugMode(defaultValue: Boolean): Boolean = getBoolean(AUDIOSYNC_DEBUG_MODE, defaultValue)
    
    /**
     * Set audiosync debug mode in shared preferences
     */
    fun setAudioSyncDebugMode(bValue: Boolean) = putBoolean(AUDIOSYNC_DEBUG_MODE, bValue) 

    /**
     * Get video debug mode from shared prefs
     */
    fun getVideoDebugMode(defaultValue: Boolean): Boolean = getBoolean(VIDEO_DEBUG_MODE, defaultValue)

    /**
     * Set video debug mode i shared prefs
     */
    fun setVideoDebugMode(bValue: Boolean) = putBoolean(VIDEO_DEBUG_MODE, bValue) 

    /**
     * Get subApp debug mode from shared prefs
     */
    fun getSubAppDebugMode(defaultValue: Boolean): Boolean = getBoolean(SUBAPP_DEBUG_MODE, defaultValue)

    /**
     * Set subAppDebugMode in shared prefs
     */
    fun setSubAppDebugMode(bValue: Boolean) = putBoolean(SUBAPP_DEBUG_MODE, bValue) 

    fun getWebShouldClearCache(defaultValue: Boolean): Boolean = getBoolean(WEB_SHOULD_CLEAR_CACHE, defaultValue)

    fun setWebShouldClearCache(bValue: Boolean) = putBoolean(WEB_SHOULD_CLEAR_CACHE, bValue) 

    fun getWebSocketDebugMode(defaultValue: Boolean): Boolean = getBoolean(DEBUG_WEBSOCKET_MODE, defaultValue) 

    fun setWebSocketDebugMode(value: Boolean) = putBoolean(DEBUG_WEBSOCKET_MODE, value) 

    fun getDebugSyncTopics(defaultValue: Boolean): Boolean = getBoolean(DEBUG_SYNC_TOPICS, defaultValue) 

    fun setDebugSyncTopics(bValue: Boolean) = putBoolean(DEBUG_SYNC_TOPICS, bValue) 

    fun getOldFingerPrintsRemoved(defaultValue: Boolean): Boolean = getBoolean(OLD_FINGERPRINTS_REMOVED, defaultValue) 

    fun setOldFingerPrintsRemoved(bValue: Boolean) = putBoolean(OLD_FINGERPRINTS_REMOVED, bValue)

    /**
     * Returns -9999 if no version was ever stored, so any compare against a real version must
     * handle that value.
     */
    fun getDuoTermsAgreedVersion() = getInt(DUO_TERMS_AGREED)

    fun setDuoTermsAgreedVersion(version: Int) = putInt(DUO_TERMS_AGREED, version)

    /**
     * Should we show overlay if memory is low?
    */
    var hiddenFeatureMemoryOverlay: Boolean
        get() = getBoolean(HIDDEN_FEATURE_MEMORY_OVERLAY)
        set(isUnlocked) = putBoolean(HIDDEN_FEATURE_MEMORY_OVERLAY, isUnlocked)


    /**
     * Stored as a string, so it is read with getString. A missing key gives "" and toBoolean on
     * that gives false, and only "true" (ignoring case) gives true. Reading this key with
     * getBoolean would throw, because SharedPreferences casts the stored type.
     */
    fun getAskedForDevicePushNotificationPermission(): Boolean {
        return getString(ASKED_FOR_DEVICE_PUSH_NOTIFICATION_PERMISSION).toBoolean()
    }

    /**
     * Writes "true" or "false" so the getter's string parsing round-trips.
     */
    fun setAskedForDevicePushNotificationPermission(hasAsked: Boolean) {
        putString(ASKED_FOR_DEVICE_PUSH_NOTIFICATION_PERMISSION, hasAsked.toString())
    }

    //------------------------------ HELP METHODS --------------------------------------
    fun putInt(key: String, pref: Int) {
        // Every helper reopens the same file by name and mode, so all of them read and write one
        // shared store.
        val sharedPreferences = DuoApp.context.getSharedPreferences(USERPREF_LOCATION, MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt(key, pref)
        // apply returns no result, so a failed disk write is not reported to the caller.
        editor.apply()
    }

    fun getInt(key: String?): Int {
        val sharedPreferences = DuoApp.context.getSharedPreferences(USERPREF_LOCATION, MODE_PRIVATE)
        return sharedPreferences.getInt(key, DEFAULT_GETINT_ERRORINT)
    }

    fun putString(key: String, pref: String) {
        val sharedPreferences = DuoApp.context.getSharedPreferences(USERPREF_LOCATION, MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(key, pref)
        editor.apply()
    }


    fun getString(key: String): String? {
        val sharedPreferences = DuoApp.context.getSharedPreferences(USERPREF_LOCATION, MODE_PRIVATE)
        // A missing key gives "" instead of null.
        return sharedPreferences.getString(key, "")
    }

    /**
     * Editor.remove deletes the key whatever type was stored under it, so this also clears int and
     * boolean entries.
     */
    fun removeString(key: String) {
        val sharedPreferences = DuoApp.context.getSharedPreferences(USERPREF_LOCATION, MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.remove(key)
        editor.apply()
    }

    fun putBoolean(key: String?, pref: Boolean) {
        val sharedPreferences = DuoApp.context.getSharedPreferences(USERPREF_LOCATION, MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, pref)
        editor.apply()
    }

    /**
     * Same as the two-argument overload with a default of false, as used by
     * hiddenFeatureMemoryOverlay.
     */
    fun getBoolean(key: String?): Boolean {
        val sharedPreferences = DuoApp.context.getSharedPreferences(USERPREF_LOCATION, MODE_PRIVATE)
        return sharedPreferences.getBoolean(key, false)
    }

    /**
     * If the key holds a value of another type, SharedPreferences throws ClassCastException
     * instead of returning defaultValue.
     */
    fun getBoolean(key: String?, defaultValue: Boolean): Boolean {
        val sharedPreferences = DuoApp.context.getSharedPreferences(USERPREF_LOCATION, MODE_PRIVATE)
        return sharedPreferences.getBoolean(key, defaultValue)
    }
}
