/*
 * Holds compile-time settings. DuoMainActivity.openLink cuts the URL scheme plus :// off the front
 * of a link to read its route.
 */
package se.norsazo.duo;

/**
 * App-wide constants. IS_DEBUG follows the build type (false in release builds).
 */
public final class AppConstants {
    public static final boolean IS_DEBUG = BuildConfig.DEBUG;
    public static final String DEEP_LINK_PATH_PREFIX = "duo";
    public static final String DEEP_LINK_URL_SCHEME = "svtduo";
    /**
     * Base URL of the data collector; empty until a remote config names one (a dry run).
     */
    public static final String HELIX_BASE_URL = "";

    private AppConstants() {
    }
}
