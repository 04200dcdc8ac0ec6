/*
 * Follows achievements from the app's start to the stub server. The page's login unlocks two
 * automatic achievements, the page's unlock calls unlock by code, and a service rebuilt from the
 * persisted cache sends only the codes not sent before. The list of what the stub received is the
 * shared record that every wait and the final assertion read, so its exact order is checked.
 */
package se.norsazo.duo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.achievements.AchievementService;
import se.norsazo.duo.achievements.DuoAchievement;
import se.norsazo.duo.auth.AuthRunner;
import se.norsazo.duo.web.WebScreens;
import se.norsazo.duo.web.duocom.BasicDuoComBridge;
import se.norsazo.duo.web.fragments.HomeWebViewFragment;

/** Achievements from the app's start: the page's login unlocks the automatic ones, the page unlocks its own; each is sent once. */
@RunWith(RobolectricTestRunner.class)
public class AchievementUnlockTest {
    private static String code(DuoAchievement achievement) {
        // The JSON body the stub records for an achievement, in the same form the sent list is
        // compared against.
        return "{\"code\":" + achievement.getCode() + "}";
    }

    @Test
    public void unlockedAchievementsReachThePageAndAreNotSentAgain() throws Exception {
        WebScreens.online();
        DuoMainActivity main = AuthRunner.start(null);
        // The stub user's list of received achievement bodies, which fills as the app sends them.
        List<String> sent = AuthRunner.addUser("dan@example.se").achievements;
        HomeWebViewFragment home = WebScreens.screen(main, HomeWebViewFragment.class);
        WebScreens.loaded(home);
        BasicDuoComBridge bridge = WebScreens.bridge(home);
        bridge.viewReady("{}");
        WebScreens.idleLong();

        // the page's login: a verified e-mail unlocks both automatic achievements
        bridge.login("{\"duoComCallbackReference\":\"l\"}");
        AuthRunner.click(main, R.id.frg_auth_signup_switch_login_button);
        AuthRunner.loginWithCode(main, "dan@example.se");
        // Exactly two sends mean both automatic achievements went out.
        AppRunner.waitUntil(() -> sent.size() == 2);
        assertTrue(sent.contains(code(DuoAchievement.VÄLKOMMEN_TILL_DUO)) && sent.contains(code(DuoAchievement.IDENTITET_BEKRÄFTAT)));

        bridge.unlockAchievement("{\"duoComCallbackReference\":\"u\",\"code\":7}");
        // Idles the web screens on each check until the page hears the unlock event for code 7.
        AppRunner.waitUntil(() -> {
            WebScreens.idle();
            return String.valueOf(WebScreens.page(home).getLastEvaluatedJavascript()).contains("achievement:unlocked")
                    && WebScreens.page(home).getLastEvaluatedJavascript().contains("\"code\":7");
        });
        // again, then another: the single queue sends the other only after skipping the cached one
        bridge.unlockAchievement("{\"duoComCallbackReference\":\"v\",\"code\":7}");
        // Only code 8 is waited for, and the final list shows that the repeated 7 was not sent a
        // second time.
        bridge.unlockAchievement("{\"duoComCallbackReference\":\"w\",\"code\":8}");
        AppRunner.waitUntil(() -> sent.contains("{\"code\":8}"));

        // the app's service as a new start builds it, from the persisted cache
        AchievementService restarted = AchievementService.PersistenceHelper.createService();
        restarted.unlockDuoAchievement(DuoAchievement.VÄLKOMMEN_TILL_DUO);
        restarted.unlockAchievement("{\"code\":7}");
        restarted.unlockAchievement("{\"code\":9}");
        // Code 9 is new, so waiting for it also gives the repeated codes time to be skipped first.
        AppRunner.waitUntil(() -> sent.contains("{\"code\":9}"));
        // The exact order with no duplicates shows the rebuilt service skipped the welcome
        // achievement and code 7.
        assertEquals(List.of(code(DuoAchievement.VÄLKOMMEN_TILL_DUO), code(DuoAchievement.IDENTITET_BEKRÄFTAT),
                "{\"code\":7}", "{\"code\":8}", "{\"code\":9}"), List.copyOf(sent));
    }
}
