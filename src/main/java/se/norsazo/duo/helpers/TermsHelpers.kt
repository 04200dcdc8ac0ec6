/*
 * Keeps a process-wide cache of two terms documents: Uno terms downloaded over the network as an
 * RxJava Single, and Duo terms parsed with Gson from a bundled JSON asset. Each initializer
 * returns early when its cache is already filled, so only the first successful call does any work.
 * A failed download or parse leaves the cache null and reports the failure to Sentry.
 * shouldInformAboutDuoTerms reads the cached Duo version, so initializeDuoTerms must run before it
 * or it just returns false.
 */
package se.norsazo.duo.helpers

import android.content.Intent
import android.net.Uri
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import io.reactivex.rxjava3.core.Single
import io.sentry.SentryLevel
import java.io.IOException
import java.io.InputStream
import se.norsazo.duo.DuoApp
import se.norsazo.duo.http.UnoAuthTermsNetClient
import timber.log.Timber

object TermsHelpers {

    private const val LOG_TAG = "TermsHelpers"

    /**
     * Filled only by initializeUnoTerms on success and reset to null by clearCachedUnoTerms, which
     * makes the next initializeUnoTerms download again.
     */
    var unoTerms: UnoTerms? = null
        private set
    var duoTerms: DuoTerms? = null
        private set

    fun isUnoTermsInitialized(): Boolean = unoTerms != null

    fun isDuoTermsInitialized(): Boolean = duoTerms != null

    fun initializeUnoTerms(): Single<UnoTerms> {
        Timber.tag(LOG_TAG).d("Initializing Uno terms...")
        // A cache hit returns the stored terms without any network call.
        if (isUnoTermsInitialized()) {
            Timber.tag(LOG_TAG).d("Uno terms already downloaded (version: ${unoTerms!!.version})")
            return Single.just(unoTerms!!)
        }

        // firstOrError takes only the first emission and fails with NoSuchElementException if the
        // stream completes empty; the cache is set in doOnSuccess, so nothing is stored until the
        // returned Single is subscribed.
        return UnoAuthTermsNetClient.get()
            .firstOrError()
            .doOnSuccess { Timber.tag(LOG_TAG).i("successfully downloaded Uno auth terms: $it") }
            .doOnSuccess { unoTerms = it }
            .doOnError { Timber.tag(LOG_TAG).e(it, "failed to download Uno auth terms") }
            .doOnError { SentryHelper.logEvent("failed to download Uno auth terms", it, SentryLevel.ERROR) }
    }

    fun initializeDuoTerms() {
        Timber.tag(LOG_TAG).d("Initializing Duo terms...")
        if (isDuoTermsInitialized()) {
            Timber.tag(LOG_TAG).d("Duo terms already initialized (version: ${duoTerms!!.version})")
            return
        }

        val duoTermsFromAssets = getDuoTermsFromAssets()
        val gson = GsonBuilder().serializeNulls().create()
        // On a JSON syntax error duoTerms stays null, so a later call parses the asset again.
        duoTerms = try {
            gson.fromJson(duoTermsFromAssets, DuoTerms::class.java).also {
                Timber.tag(LOG_TAG).i("Successfully parsed Duo terms JSON: $it")
            }
        } catch (e: JsonSyntaxException) {
            Timber.tag(LOG_TAG).e("Failed to parse Duo terms JSON: ${e.printStackTrace()}")
            // The raw asset text goes with the Sentry event.
            SentryHelper.logEvent("Failed to parse Duo terms JSON", e, SentryLevel.ERROR, mapOf("jsonString" to duoTermsFromAssets))
            null
        }
    }

    /**
     * Returns the asset as UTF-8 text, or an empty string when opening or reading throws
     * IOException.
     */
    private fun getDuoTermsFromAssets(): String = try {
        val inputStream: InputStream = DuoApp.context.assets.open("duo_terms.json")
        val size: Int = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()

        String(buffer, Charsets.UTF_8)
    } catch (e: IOException) {
        Timber.tag(LOG_TAG).e("Failed to read Duo terms from file \"duo_terms.json\": ${e.printStackTrace()}")
        ""
    }

    /**
     * Checks whether the user should be informed about new Duo terms. Returns false if the Duo terms have not
     * been initialized yet.
     *
     * @return true if the version the user agreed to is older than the current Duo terms version
     */
    @JvmStatic
    fun shouldInformAboutDuoTerms(): Boolean {
        if (!isDuoTermsInitialized()) return false
        val userPrefs = SharedUserPrefs.getInstance()

        val userDuoTermsVersion = userPrefs.getDuoTermsAgreedVersion()
        // Example: agreed version 2 with current version 3 gives true; agreed 3 gives false.
        val minimumRequiredDuoTermsVersion = duoTerms!!.version

        // An agreed version of -9999 means none is stored yet: record the current version without informing
        return if (userDuoTermsVersion == -9999) {
            userPrefs.setDuoTermsAgreedVersion(minimumRequiredDuoTermsVersion)
            false
        } else userDuoTermsVersion < minimumRequiredDuoTermsVersion
    }

    fun clearCachedUnoTerms() {
        unoTerms = null
        Timber.tag(LOG_TAG).i("Cleared Uno terms cache")
    }

    /**
     * Opens the full terms in a web browser
     */
    fun openUnoTermsInBrowser() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(DuoApp.remoteConfig.authWebTerms))
        // NEW_TASK lets startActivity work when DuoApp.context is not an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        DuoApp.context.startActivity(intent)
    }
}
