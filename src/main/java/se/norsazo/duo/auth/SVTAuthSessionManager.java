/*
 * Static session layer that keeps the access and refresh token pair in TokenStorage, refreshes it,
 * and ends the session on logout or on a rejected refresh token. Callers of refreshSession queue
 * in waitingForRefresh; the caller that finds the queue empty starts the request, and every queued
 * callback then gets the same new access token or error. Logout clears ID-token state and the
 * cached avatar, and turns setting refresh on, even when nobody is logged in. A logged-in device
 * then also has its refresh token revoked, its tokens cleared and its Google session ended.
 */
package se.norsazo.duo.auth;

import java.util.ArrayList;
import java.util.List;

import se.norsazo.duo.auth.resources.SVTAuthError;
import se.norsazo.duo.auth.services.GoogleService;
import se.norsazo.duo.auth.services.IDTokenService;
import se.norsazo.duo.auth.services.TokenPair;
import se.norsazo.duo.auth.services.TokenStorage;
import se.norsazo.duo.auth.services.UnoAuthTokenService;
import se.norsazo.duo.auth.services.UserService;
import se.norsazo.duo.avatar.AvatarCacheService;

import timber.log.Timber;

public class SVTAuthSessionManager {
    private static final String LOG_TAG = "SVTAuthSessionManager";

    /**
     * Callbacks waiting on the refresh currently in flight; a non-empty list means a request is
     * running.
     */
    private static List<OnTokenRefresh> waitingForRefresh = new ArrayList<>();

    public static void newSession(final String accessToken, final String refreshToken) {
        TokenStorage.INSTANCE.setTokenPair(new TokenPair(accessToken, refreshToken));
    }

    /**
     * Only a caller that finds the queue empty starts a refresh; later callers just join the queue
     * and share that result.
     */
    public static void refreshSession(final OnTokenRefresh tokenRefreshCallback) {
        if (waitingForRefresh.isEmpty()) {
            TokenPair tokenPair = TokenStorage.INSTANCE.getTokenPair();
            String refreshToken = (tokenPair == null) ? "" : tokenPair.getRefreshToken();
            UnoAuthTokenService.INSTANCE.refreshTokenPair(refreshToken, (TokenPair newTokenPair) -> {
                TokenStorage.INSTANCE.setTokenPair(newTokenPair);
                // The queue is copied and cleared before callbacks run, so a callback that calls
                // refreshSession again starts a new refresh instead of joining the finished one.
                List<OnTokenRefresh> listeners = new ArrayList<>(waitingForRefresh);
                waitingForRefresh.clear();
                for (OnTokenRefresh cb : listeners) {
                    cb.onRefreshSuccess(newTokenPair.getAccessToken());
                }
                return null;
            }, (SVTAuthError error) -> {
                // Only a rejected refresh token ends the device session; other errors keep the
                // stored tokens and are just passed to the waiters.
                if (error == SVTAuthError.REFRESH_TOKEN_WAS_NOT_ACCEPTED) {
                    SVTAuthSessionManager.invalidateDeviceSession();
                }
                List<OnTokenRefresh> listeners = new ArrayList<>(waitingForRefresh);
                waitingForRefresh.clear();
                for (OnTokenRefresh cb : listeners) {
                    cb.onRefreshFailure(error);
                }
                return null;
            });
        }
        waitingForRefresh.add(tokenRefreshCallback);
        Timber.tag(LOG_TAG).d("Refreshing access token request %s", waitingForRefresh.size());

    }

    public static boolean isLoggedIn() {
        return TokenStorage.INSTANCE.getHasTokenPair();
    }

    public static void logout() {

        logoutInternal(null);
    }

    public static void logout(final LogoutResultListener callbackHandler) {
        logoutInternal(callbackHandler);
    }

    /**
     * The local cleanup runs whether or not a token pair exists; with no pair the callback gets
     * USER_IS_NOT_LOGGED_IN and nothing is revoked.
     */
    public static void logoutInternal(final LogoutResultListener callbackHandler) {
        IDTokenService.onUserDidLogout();
        UserService.turnOnSettingRefresh();

        AvatarCacheService.INSTANCE.clearAvatarFromCache();

        if (!TokenStorage.INSTANCE.getHasTokenPair()) {
            if(callbackHandler != null) {
                callbackHandler.failure(SVTAuthError.USER_IS_NOT_LOGGED_IN);
            }
            return;
        }

        invalidateDeviceSession();

        if(callbackHandler != null) {
            callbackHandler.success();
        }
    }

    /**
     * Also run when a refresh token is rejected. The revoke result is ignored, and the tokens are
     * cleared locally whether or not the revoke succeeds.
     */
    public static void invalidateDeviceSession() {
        UserService.INSTANCE.invalidateUser();

        TokenPair tokenPair = TokenStorage.INSTANCE.getTokenPair();
        if (tokenPair != null) {
            UnoAuthTokenService.INSTANCE.revokeToken(tokenPair.getRefreshToken(), () -> null, (error) -> null);
        }
        TokenStorage.INSTANCE.clear();
        SVTAuthSessionManager.invalidateGoogleSession();
    }

    public static void invalidateGoogleSession() {
        GoogleService.INSTANCE.logout(isLoggedIn -> {
            Timber.tag(LOG_TAG).d("invalidateGoogleSession : was logged in = %s" , isLoggedIn);
            return null;
        });
    }

    public interface OnTokenRefresh {
        void onRefreshSuccess(String newToken);
        void onRefreshFailure(SVTAuthError errorType);
    }

    public interface LogoutResultListener {
        void success();

        void failure(SVTAuthError errorType);
    }
}
