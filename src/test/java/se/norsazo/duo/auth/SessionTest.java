/*
 * Exercises a signed-in session through SVTAuth against the stub auth server: fetching the user
 * and ID token, an authenticated request after access tokens expire, a refused refresh token,
 * confirming a changed e-mail through an app link, and logging out. The shared result array is the
 * only way the asynchronous callbacks report back, and each test waits on its slots rather than on
 * the calls. signedIn logs a new account in through the login screens and then clears slot 0, so
 * later waits on that slot see only the callback under test.
 */
package se.norsazo.duo.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.auth.resources.SVTAuthError;
import se.norsazo.duo.auth.services.AuthenticatedUrlRequestService;
import se.norsazo.duo.auth.services.IDTokenService;
import se.norsazo.duo.auth.services.serviceresources.SVTUser;
import se.norsazo.duo.stubs.AuthStub;
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalState;

/** A signed-in session: getUser, ID token, authenticated requests with refresh, a rejected refresh token, e-mail change link, logout. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Slot 0 holds a user or response body, slot 1 a guardian state or error, and slot 2 the
     * adequacy flag; which slots are set tells success from failure.
     */
    private final Object[] result = new Object[3];

    private DuoMainActivity signedIn(String email) throws Exception {
        DuoMainActivity main = AuthRunner.start(null);
        AuthRunner.addUser(email);
        SVTAuth.getInstance().login((user, state, isAdequate) -> result[0] = user);
        AuthRunner.click(main, se.norsazo.duo.R.id.frg_auth_signup_switch_login_button);
        AuthRunner.loginWithCode(main, email);
        AppRunner.waitUntil(() -> result[0] != null);
        // Cleared so that a later wait on slot 0 is not satisfied by the login's own user.
        result[0] = null;
        return main;
    }

    /**
     * Maps the callback onto the slots: success fills all three and failure fills only slot 1, so
     * a wait on slot 1 alone catches either a state or an error.
     */
    private SVTAuth.AuthUserResult userResult() {
        return new SVTAuth.AuthUserResult() {
            @Override
            public void onSuccess(SVTUser user, GuardianApprovalState state, boolean isAdequate) {
                result[0] = user;
                result[1] = state;
                result[2] = isAdequate;
            }

            @Override
            public void onFailure(SVTAuthError error) {
                result[1] = error;
            }
        };
    }

    @Test
    public void getUserReportsTheUserAndIdTokenIsFetchedAtLogin() throws Exception {
        signedIn("dag@example.se");
        SVTAuth.getInstance().getUser(null, userResult());
        AppRunner.waitUntil(() -> result[0] != null);
        assertEquals("dag@example.se", ((SVTUser) result[0]).getAccountForKey("email").value);
        assertEquals("not-needed", ((GuardianApprovalState) result[1]).getState());
        // With no options passed, the user counts as adequate.
        assertEquals(true, result[2]);
        // The ID token can arrive after the user, so it is awaited separately; the stub issues
        // tokens that start with id-.
        AppRunner.waitUntil(() -> IDTokenService.INSTANCE.getToken() != null);
        assertTrue(IDTokenService.INSTANCE.getToken().startsWith("id-"));
    }

    @Test
    public void authenticatedRequestRefreshesAnExpiredTokenOnce() throws Exception {
        signedIn("eva@example.se");
        AuthRunner.server.auth.expireAccessTokens();
        // A URL on the same stub whose tokens were just expired, so the request meets the expired
        // token.
        String url = AuthRunner.server.url("/amigo/amigo/v3/users/me/achievements");
        // The first attempt is refused, and the call must refresh the token and retry before
        // success can be reached.
        SVTAuth.getInstance().authenticatedUrlRequest(url, "put", "{\"key\":\"first\"}", null,
                new AuthenticatedUrlRequestService.AuthenticatedRequestResponse() {
                    @Override
                    public void success(String data, int status) {
                        result[0] = data;
                    }

                    @Override
                    public void failure(String error) {
                        result[1] = error;
                    }

                    @Override
                    public void internalError(SVTAuthError error) {
                        result[1] = error;
                    }
                });
        AppRunner.waitUntil(() -> result[0] != null || result[1] != null);
        // The put body comes back nested inside two data objects, which shows the request reached
        // the endpoint after the refresh.
        assertEquals("{\"data\":{\"data\":{\"key\":\"first\"}}}", result[0]);
    }

    @Test
    public void aRejectedRefreshTokenSignsTheUserOut() throws Exception {
        signedIn("hugo@example.se");
        AuthRunner.server.auth.expireAccessTokens();
        // With the refresh token also refused, the refresh itself fails.
        AuthRunner.server.auth.expireRefreshTokens();
        // IGNORE_CACHE forces a call to the service instead of returning the cached user.
        SVTAuth.getInstance().getUser(new java.util.ArrayList<>(java.util.Collections.singletonList(
                se.norsazo.duo.auth.resources.AuthOption.IGNORE_CACHE)), userResult());
        AppRunner.waitUntil(() -> result[1] != null);
        assertEquals(SVTAuthError.REFRESH_TOKEN_WAS_NOT_ACCEPTED, result[1]);
        // The refused refresh also ends the session on the device.
        assertFalse(SVTAuth.getInstance().isLoggedIn());
    }

    @Test
    public void emailChangeLinkConfirmsTheNewAddress() throws Exception {
        signedIn("fia@example.se");
        AuthStub.User user = AuthRunner.server.auth.user("fia@example.se");
        // the user asked for the change on the web; the service mailed a link with a code
        okhttp3.Response asked = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(AuthRunner.server.url("/auth/users/me/email"))
                .header("Authorization", "Bearer " + se.norsazo.duo.auth.services.TokenStorage.INSTANCE.getTokenPair().getAccessToken())
                .patch(okhttp3.RequestBody.create("{\"email\":\"fia.ny@example.se\"}", okhttp3.MediaType.get("application/json")))
                .build()).execute();
        assertTrue(asked.isSuccessful());
        // The code the stub mailed to the new address, which goes into the change link below.
        String code = AuthRunner.server.auth.lastMessage("fia.ny@example.se");
        // Opening the app with the change link makes it confirm the code with the stub, which then
        // updates the stored address.
        AuthRunner.start(Uri.parse("https://www.norsazo.se/duo/byt-epost/" + code), false);
        AppRunner.waitUntil(() -> "fia.ny@example.se".equals(user.email));
        // The confirmation toast with exactly this text is also required.
        AppRunner.waitUntil(() -> "Din nya e-postadress är bekräftad.".equals(ShadowToast.getTextOfLatestToast()));
        // A fresh fetch, not the cached user, must carry the new address.
        SVTAuth.getInstance().getUser(new java.util.ArrayList<>(java.util.Collections.singletonList(
                se.norsazo.duo.auth.resources.AuthOption.IGNORE_CACHE)), userResult());
        AppRunner.waitUntil(() -> result[0] != null);
        assertEquals("fia.ny@example.se", ((SVTUser) result[0]).getEmail());
    }

    @Test
    public void logoutRevokesTheSessionAndReportsNoUser() throws Exception {
        signedIn("gun@example.se");
        // Checked right after the call returns, so the logout must take effect synchronously.
        SVTAuth.getInstance().logout();
        assertFalse(SVTAuth.getInstance().isLoggedIn());
        SVTAuth.getInstance().getUser(null, userResult());
        // Either callback may come, failure filling slot 1 or success filling slot 2, and in both
        // cases no user is reported.
        AppRunner.waitUntil(() -> result[1] != null || result[2] != null);
        assertNull(result[0]);
    }
}
