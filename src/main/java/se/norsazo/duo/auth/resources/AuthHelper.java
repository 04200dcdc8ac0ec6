package se.norsazo.duo.auth.resources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.ResponseBody;

import se.norsazo.duo.auth.services.serviceresources.AuthApiError;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.duo.auth.services.serviceresources.SVTUserAccount;
import se.norsazo.duo.helpers.DuoComInitHelper;

import timber.log.Timber;

/**
 * Static helpers shared by the auth flows for parsing API errors, building the user agent and
 * checking accounts.
 */
public class AuthHelper {

    private static final String LOG_TAG = AuthHelper.class.getSimpleName();

    /**
     * Method to extract the error from a request result.
     * @param errorbody The error body from a request to the Uno Auth API.
     * @return The parsed AuthApiError, or an UNKNOWN AuthApiError if the body is missing or can't be read or parsed.
     */
    public static AuthApiError extractUnoErrorFromErrorBody(ResponseBody errorbody) {
        //skapa en default error som returneras om vi får in något annat
        AuthApiError defaultUnoError = new AuthApiError(SVTAuthError.UNKNOWN.name(), SVTAuthError.UNKNOWN.toString());

        // A missing error body gives UNKNOWN instead of null, so callers never need a null check.
        if(errorbody == null) return defaultUnoError;

        //deserialize the response body into java object
        Gson gson = new GsonBuilder().serializeNulls().create();
        AuthApiError unoError = defaultUnoError;

        try {
            //extract error message from errorbody
            String errorbodystring = errorbody.string();
            // OkHttp lets a response body be read only once, so the text is kept in a local and
            // used for both logging and parsing.
            Timber.tag(LOG_TAG).d("AuthHelper : extractUnoError : errormessage = " + errorbodystring);

            //if errorMessages is null then we cant convert
            if(errorbodystring == null) return defaultUnoError;

            //create the AuthError from errorMessage if possible
            try {
                // Every exception here falls back to the default, not only JSON syntax errors.
                unoError = gson.fromJson(errorbodystring, AuthApiError.class);
                if(unoError == null) return defaultUnoError;
            } catch (Exception e) {
                return defaultUnoError;
            }

            //log the data of the parsed error
            try {
                // Logging is wrapped so a problem reading data never stops the parsed error from
                // being returned.
                Timber.tag(LOG_TAG).d("AuthHelper : extractUnoError : unoError data = " + unoError.data);
            } catch (Exception e) {}

            return unoError;
        } catch (IOException ex) {
            // An IOException while reading the body also yields the UNKNOWN default.
            return defaultUnoError;
        }
    }

    /**
     * Uses DUO version name to set as base for user agent.
     */
    public static String getCustomUserAgent() {
        // The "v." in the version string is replaced with "Duo" and the system http.agent is
        // appended with no separator. For example, "v.1.2" becomes "Duo1.2" followed by the agent
        // text.
        String customUserAgent = DuoComInitHelper.getSettingsAppInfoVersionString().replace("v.","Duo") + System.getProperty("http.agent");
        Timber.tag(LOG_TAG).d("USER AGENT IS : %s", customUserAgent);
        return customUserAgent;
    }

    /**
     * Returns false for a null user or a missing account for the key. It returns true only when
     * that account is marked verified. The key is normally an SVTAccountTypes value turned into a
     * string.
     */
    public static boolean checkIfAccountIsValidForType(SVTUser svtUser, String key) {
        if(svtUser == null)
            return false;
        SVTUserAccount accountToCheck = svtUser.getAccountForKey(key);
        if(accountToCheck == null)
            return false;
        return accountToCheck.verified ? true : false;
    }

}
