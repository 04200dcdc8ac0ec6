/*
 * Describes one sub app: where it loads, its colours, analytics, audio sync, sounds, the minimum
 * app version and UI behaviour flags. Instances are built from decoded input by fromInput, which
 * returns null as soon as a required value is missing or fails to parse. They are moved between
 * Android components either as a Parcelable or flattened into a Bundle by bundle. The parcel
 * format has no tags, so writeToParcel and CREATOR.createFromParcel must read and write the same
 * fields in the same order.
 */
package se.norsazo.duo.web

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

import kotlinx.parcelize.parcelableCreator

import se.norsazo.duo.BuildConfig
import se.norsazo.duo.helpers.ColorString
import se.norsazo.duo.helpers.SemanticVersion
import se.norsazo.duo.web.duocom.input.SubAppDataInput

data class SubAppData(
    val id: String,
    val url: String,
    val name: String,
    val primaryColor: ColorString,
    val secondaryColor: ColorString,
    val primaryTextColor: ColorString,
    val secondaryTextColor: ColorString,
    val analyticsId: String,
    val isAnalyticsImplemented: Boolean,
    val isAudioSyncRequired: Boolean,
    val audioSyncUrl: String?,
    val sounds: HashMap<String, String>,
    val requiredAppVersion: SemanticVersion?,
    val isHandlingUI: Boolean,
    val shouldRunInFullscreen: Boolean,
    val appRequireUserAccount: Boolean,
    val willTriggerViewReady: Boolean,
    val isHandlingAndroidBackButton: Boolean
) : Parcelable {

    /**
     * Fields go out in constructor order, and createFromParcel reads them back in exactly this
     * sequence. Adding, removing or reordering a write here without the matching read shifts every
     * later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(url)
        parcel.writeString(name)
        primaryColor.writeToParcel(parcel, flags)
        secondaryColor.writeToParcel(parcel, flags)
        primaryTextColor.writeToParcel(parcel, flags)
        secondaryTextColor.writeToParcel(parcel, flags)
        parcel.writeString(analyticsId)
        // Booleans are stored as 1 or 0 and read back as "not zero".
        parcel.writeInt(if (isAnalyticsImplemented) 1 else 0)
        parcel.writeInt(if (isAudioSyncRequired) 1 else 0)
        parcel.writeString(audioSyncUrl)
        // The map is written as a count followed by key and value strings. For example, two sounds
        // become 2, key1, value1, key2, value2.
        val soundsSize = sounds.size
        parcel.writeInt(soundsSize)
        sounds.forEach {
            parcel.writeString(it.key)
            parcel.writeString(it.value)
        }
        // A leading 0 or 1 marks whether a version follows, so the reader knows whether to consume
        // SemanticVersion data.
        if (requiredAppVersion == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            requiredAppVersion.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (isHandlingUI) 1 else 0)
        parcel.writeInt(if (shouldRunInFullscreen) 1 else 0)
        parcel.writeInt(if (appRequireUserAccount) 1 else 0)
        parcel.writeInt(if (willTriggerViewReady) 1 else 0)
        parcel.writeInt(if (isHandlingAndroidBackButton) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns true when there is no required version. Otherwise it compares the running app's
     * version name with the requirement using SemanticVersion ordering, so a requirement equal to
     * the app version passes. It throws if the build's version name does not parse.
     */
    fun canBeLaunched(): Boolean {
        val appVersion = SemanticVersion.parse(BuildConfig.VERSION_NAME)
                ?: throw IllegalArgumentException("BuildConfig.VERSION_NAME must be semantic")

        val appRequiredVersion = requiredAppVersion
                ?: return true
        return appVersion >= appRequiredVersion
    }

    /**
     * Writes into the given Bundle, or a new one, and returns that same instance. Any existing
     * values under these keys are overwritten.
     */
    fun bundle(from: Bundle = Bundle()): Bundle {
        with(from) {
            putString("url", url)

            putString("primaryColor", primaryColor.toString())

            putString("primaryTextColor", primaryTextColor.toString())

            putString("id", id)

            putString("name", name)

            putString("secondaryColor", secondaryColor.toString())

            putString("secondaryTextColor", secondaryTextColor.toString())

            putString("analyticsId", analyticsId)

            putBoolean("analyticsImplemented", isAnalyticsImplemented)

            putBoolean("willTriggerViewReady", willTriggerViewReady)

            // Several keys differ from the property names, for example isHandlingUI is stored as
            // "hideChrome". Code that reads the Bundle must use these exact strings.
            putBoolean("hideChrome", isHandlingUI)

            putBoolean("shouldRunFullscreen", shouldRunInFullscreen)

            putBoolean("handlesAndroidBackButton", isHandlingAndroidBackButton)

            // HashMap is Serializable, so the whole map is stored under a single key.
            putSerializable("sounds", sounds)

            putBoolean("requiresAudioSync", isAudioSyncRequired)

            putString("audiosyncUrl", audioSyncUrl)
        }

        return from
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for a
         * Parcelable creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SubAppData> = object : Parcelable.Creator<SubAppData> {
            override fun createFromParcel(parcel: Parcel): SubAppData {
                // The not-null assertions throw if the parcel holds null here. That cannot happen
                // for a parcel written by writeToParcel, because these properties are non-null.
                val id = parcel.readString()!!
                val url = parcel.readString()!!
                val name = parcel.readString()!!
                val primaryColor = ColorString.CREATOR.createFromParcel(parcel)
                val secondaryColor = ColorString.CREATOR.createFromParcel(parcel)
                val primaryTextColor = ColorString.CREATOR.createFromParcel(parcel)
                val secondaryTextColor = ColorString.CREATOR.createFromParcel(parcel)
                val analyticsId = parcel.readString()!!
                val isAnalyticsImplemented = parcel.readInt() != 0
                val isAudioSyncRequired = parcel.readInt() != 0
                val audioSyncUrl = parcel.readString()
                val soundsCount = parcel.readInt()

                // The map is presized to the count that was written, then filled with that many
                // key and value pairs.
                val sounds = HashMap<String, String>(soundsCount)
                for (i in 0 until soundsCount) {
                    sounds[parcel.readString()!!] = parcel.readString()!!
                }
                // Mirrors the presence flag written before requiredAppVersion.
                val requiredAppVersion = if (parcel.readInt() == 0) {
                    null
                } else {
                    parcelableCreator<SemanticVersion>().createFromParcel(parcel)
                }
                val isHandlingUI = parcel.readInt() != 0
                val shouldRunInFullscreen = parcel.readInt() != 0
                val appRequireUserAccount = parcel.readInt() != 0
                val willTriggerViewReady = parcel.readInt() != 0
                val isHandlingAndroidBackButton = parcel.readInt() != 0
                return SubAppData(
                    id,
                    url,
                    name,
                    primaryColor,
                    secondaryColor,
                    primaryTextColor,
                    secondaryTextColor,
                    analyticsId,
                    isAnalyticsImplemented,
                    isAudioSyncRequired,
                    audioSyncUrl,
                    sounds,
                    requiredAppVersion,
                    isHandlingUI,
                    shouldRunInFullscreen,
                    appRequireUserAccount,
                    willTriggerViewReady,
                    isHandlingAndroidBackButton
                )
            }

            override fun newArray(size: Int): Array<SubAppData?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns null for null input.
         */
        fun fromInput(input: SubAppDataInput?): SubAppData? {
            input ?: return null

            // With no Android version given, there is no requirement. A version that is given but
            // does not parse rejects the whole input rather than being ignored.
            val requiredAppVersion = if (input.requiredAppVersion?.android != null) {
                SemanticVersion.parse(input.requiredAppVersion!!.android!!) ?: return null
            } else {
                null
            }
            // Each elvis return inside the argument list leaves fromInput with null. A single
            // blank or unparseable required value is enough for no SubAppData to be produced.
            return SubAppData(
                    id = takeUnlessBlank(input.id) ?: return null,
                    url = takeUnlessBlank(input.url) ?: return null,
                    name = takeUnlessBlank(input.name) ?: return null,
                    primaryColor = ColorString.parse(input.primaryColor) ?: return null,
                    secondaryColor = ColorString.parse(input.secondaryColor) ?: return null,
                    primaryTextColor = ColorString.parse(input.primaryTextColor) ?: return null,
                    secondaryTextColor = ColorString.parse(input.secondaryTextColor) ?: return null,
                    analyticsId = takeUnlessBlank(input.analytics.id) ?: return null,
                    isAnalyticsImplemented = input.analytics.analyticsImplemented,
                    isAudioSyncRequired = input.audioSync?.enabled ?: false,
                    audioSyncUrl = input.audioSync?.url?.let { takeUnlessBlank(it) },
                    sounds = input.sounds,
                    requiredAppVersion = requiredAppVersion,
                    isHandlingUI = input.handlesUI,
                    shouldRunInFullscreen = input.shouldRunFullscreen,
                    appRequireUserAccount = input.appRequireUserAccount,
                    willTriggerViewReady = input.willTriggerViewReady,
                    isHandlingAndroidBackButton = input.handlesAndroidBackButton
            )
        }
    }
}
