/*
 * Starts a login that requires an Amigo profile, switches to the login picker and logs in by
 * e-mail code, so the Amigo step comes once the code is confirmed. The callback's user lands in
 * result, and tests wait on it to know the login has finished. One test fills in the profile
 * screen. The others put it off with the later button, then ask the home page's bridge for the
 * demographics at the server's demographics URL and read the answer from the JavaScript the page
 * last evaluated.
 */
package se.norsazo.duo.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.auth.resources.AuthMethod;
import se.norsazo.duo.auth.resources.AuthOption;
import se.norsazo.duo.stubs.AuthStub;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.duocom.NonOverlayDuoComBridge;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;

/** The Amigo profile a login creates and the user fills in, and the demographics a page reads from it. */
@RunWith(RobolectricTestRunner.class)
public class AmigoTest {
    private final Object[] result = new Object[1];

    /**
     * Returns without waiting for the callback; the callers work the Amigo screen first.
     */
    private DuoMainActivity loginRequiringAmigo(String email) throws Exception {
        DuoMainActivity main = AuthRunner.start(null);
        AuthRunner.addUser(email);
        SVTAuth.getInstance().login(new ArrayList<>(Arrays.asList(AuthMethod.EMAIL)), new ArrayList<>(Arrays.asList(AuthOption.REQUIRE_AMIGO)),
                (user, state, isAdequate) -> result[0] = user);
        AuthRunner.click(main, R.id.frg_auth_signup_switch_login_button);
        AuthRunner.loginWithCode(main, email);
        return main;
    }

    @Test
    public void amigoProfileIsCreatedAtLoginAndFilledInByTheUser() throws Exception {
        DuoMainActivity main = loginRequiringAmigo("rut@example.se");
        // Another user already holds the username sam, so the first try below must be refused.
        AuthRunner.addUser("sam@example.se").profile = new LinkedHashMap<>(java.util.Collections.singletonMap("username", "sam"));
        AuthStub.User user = AuthRunner.server.auth.user("rut@example.se");
        // The login creates rut's profile on the server; once it exists, the Amigo screen is next.
        AppRunner.waitUntil(() -> user.profile != null);
        AuthRunner.type(main, R.id.frg_auth_amigo_username, "sam");
        AuthRunner.type(main, R.id.frg_auth_amigo_firstname, "Rut");
        AuthRunner.type(main, R.id.frg_auth_amigo_lastname, "Berg");
        AuthRunner.click(main, R.id.frg_auth_account_created_confirm_button);
        // errorMessage dismisses the dialog, so the same form can be corrected and sent again.
        assertEquals(main.getString(R.string.amigo_username_taken_error), AuthRunner.errorMessage());

        // Only the username changes; the names typed before stay in their fields and are checked
        // after saving.
        AuthRunner.type(main, R.id.frg_auth_amigo_username, "rutan");
        AuthRunner.click(main, R.id.frg_auth_account_created_confirm_button);
        AppRunner.waitUntil(() -> result[0] != null);
        assertEquals("rutan", user.profile.get("username"));
        assertEquals("Rut", user.profile.get("firstName"));
        assertEquals("Berg", user.profile.get("lastName"));
    }

    @Test
    public void bridgeReadsTheAmigoDemographics() throws Exception {
        DuoMainActivity main = loginRequiringAmigo("tor@example.se");
        AuthRunner.click(main, R.id.frg_auth_login_amigo_account_later_button);
        AppRunner.waitUntil(() -> result[0] != null);
        // Set on the server after the login, so the value in the answer can only come from the
        // demographics request.
        AuthRunner.server.auth.user("tor@example.se").profile.put("birthYear", "1990");
        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        NonOverlayDuoComBridge bridge = WebScreens.bridge(home);
        bridge.getAmigoDemographics("{\"duoComCallbackReference\":\"d\",\"url\":\"" + AuthRunner.server.url("/amigo/demographics") + "\"}");
        AppRunner.waitUntil(() -> String.valueOf(WebScreens.page(home).getLastEvaluatedJavascript()).contains("(\"d\""));
        String script = WebScreens.page(home).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("{\"prop\":\"birthYear\",\"value\":\"1990\"}"));
    }

    @Test
    public void bridgeAnswersAnErrorWhenTheUserHasNoDemographics() throws Exception {
        DuoMainActivity main = loginRequiringAmigo("liv@example.se");
        AuthRunner.click(main, R.id.frg_auth_login_amigo_account_later_button);
        AppRunner.waitUntil(() -> result[0] != null);
        // Without a profile, the bridge answers the callback reference with an error object
        // instead of data.
        AuthRunner.server.auth.user("liv@example.se").profile = null;
        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        WebScreens.<NonOverlayDuoComBridge>bridge(home).getAmigoDemographics(
                "{\"duoComCallbackReference\":\"d\",\"url\":\"" + AuthRunner.server.url("/amigo/demographics") + "\"}");
        AppRunner.waitUntil(() -> String.valueOf(WebScreens.page(home).getLastEvaluatedJavascript()).contains("(\"d\", {\"error\""));
    }
}
