/*
 * Checks achievement types at the level of JSON and persistence, with no app screens. The factory
 * picks a subtype from the extra field the JSON carries and falls back to the plain Achievement
 * when only the code is present. An unlocked-keys achievement is added to a local cache, persisted
 * under one name and restored by a new persistence service, after which each listed key counts as
 * unlocked on its own.
 */
package se.norsazo.duo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norsazo.duo.achievements.Achievement;
import se.norsazo.duo.achievements.AchievementFactory;
import se.norsazo.duo.achievements.CountPartialAchievement;
import se.norsazo.duo.achievements.KeyPartialAchievement;
import se.norsazo.duo.achievements.LocalAchievementCache;
import se.norsazo.duo.achievements.LocalAchievementCacheFactory;
import se.norsazo.duo.achievements.UnlockedKeysPartialAchievement;
import se.norsazo.duo.helpers.PersistenceService;

@RunWith(RobolectricTestRunner.class)
public class AchievementRulesTest {

    @Test
    public void factoryPrefersTheSpecificKindOverThePlainCode() {
        // With the same code, a key, count or keys field decides the subtype.
        assertTrue(AchievementFactory.INSTANCE.fromJsonString("{\"code\":7,\"key\":\"a\"}") instanceof KeyPartialAchievement);
        assertTrue(AchievementFactory.INSTANCE.fromJsonString("{\"code\":7,\"count\":2}") instanceof CountPartialAchievement);
        assertTrue(AchievementFactory.INSTANCE.fromJsonString("{\"code\":7,\"keys\":[\"a\"]}") instanceof UnlockedKeysPartialAchievement);
        // Compared with getClass rather than instanceof, so a subtype would fail here.
        assertEquals(Achievement.class, AchievementFactory.INSTANCE.fromJsonString("{\"code\":7}").getClass());
    }

    @Test
    public void unlockedKeysStayAListAcrossARestart() throws Exception {
        UnlockedKeysPartialAchievement keys = new UnlockedKeysPartialAchievement(7, Arrays.asList("a", "b"));
        // Serializing keeps the keys as a two-element JSON array.
        assertEquals(2, new JSONObject(keys.toJsonString()).getJSONArray("keys").length());

        LocalAchievementCache cache = LocalAchievementCache.Companion.emptyCache();
        cache.addUnlocked(keys);
        new PersistenceService<>("rulesTest", LocalAchievementCacheFactory.INSTANCE).persist(cache);
        // A second service with the same name reads what the first one wrote, as after a restart.
        LocalAchievementCache restored = new PersistenceService<>("rulesTest", LocalAchievementCacheFactory.INSTANCE).restore();

        // A key in the stored list counts as unlocked, and one outside it does not.
        assertTrue(restored.isUnlocked(new KeyPartialAchievement(7, "b")));
        assertFalse(restored.isUnlocked(new KeyPartialAchievement(7, "c")));
    }
}
