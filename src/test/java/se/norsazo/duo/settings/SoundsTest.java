/*
 * Checks the SoundManager singleton: which sound ids it lists once the app has started, that
 * playing one starts a MediaPlayer, and that sub-app sounds are downloaded from the StubServer
 * into a folder per sub-app and replaced by the next download for that sub-app. sounds parses
 * listSounds' JSON, then sorts and joins the ids so contains checks can be run on one string. Two
 * private fields, mActiveMediaPlayers and mGlobalSaveLocation, are read by reflection.
 */
package se.norsazo.duo.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.helpers.sound.SoundManager;
import se.norsazo.duo.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRunner.server();
    }

    @After
    public void stopServer() throws Exception {
        MainScreen.closeAll();
        server.close();
    }

    /**
     * Sorts and joins with commas, so ["success","click"] gives "click,success"; the checks match
     * substrings of that string.
     */
    private static String sounds() throws Exception {
        JSONArray list = new JSONObject(SoundManager.getInstance().listSounds()).getJSONArray("sounds");
        String[] ids = new String[list.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.getString(i);
        }
        java.util.Arrays.sort(ids);
        return String.join(",", ids);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bundledSoundsAreListedAtStartAndPlay() throws Exception {
        DuoMainActivity main = MainScreen.start();
        // baby-sneeze ships in the assets but is for debug builds only
        assertTrue(sounds(), sounds().contains("click") && sounds().contains("success"));
        // A sound in the assets for debug builds only must not be listed.
        assertFalse(sounds().contains("baby-sneeze"));

        // Every media source reports a 200 ms length and no preparation delay, so playback can
        // start without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        SoundManager.getInstance().playSound("click");
        // The last player in the list is the one the play call just started.
        Field players = SoundManager.class.getDeclaredField("mActiveMediaPlayers");
        players.setAccessible(true);
        List<MediaPlayer> active = (List<MediaPlayer>) players.get(SoundManager.getInstance());
        assertTrue(active.get(active.size() - 1).isPlaying());
    }

    @Test
    public void subAppSoundsAreDownloadedAndReplacedBySoundsOfTheNextSubApp() throws Exception {
        MainScreen.start();
        Map<String, String> first = new HashMap<>();
        // Both ids point at files on the server; the second id tries to leave the sub-app folder.
        first.put("buzz", server.url("/sound/click.mp3"));
        first.put("../escape", server.url("/sound/success.mp3"));
        SoundManager.getInstance().addSubAppSoundsToDownload("quiz", first);
        // Downloads run in the background, so the test waits until loading has finished.
        AppRunner.waitUntil(SoundManager.getInstance()::hasFinishedLoading);

        Field saveLocation = SoundManager.class.getDeclaredField("mGlobalSaveLocation");
        saveLocation.setAccessible(true);
        // The expected path is the save location, then the sub-app name, then the id with .mp3.
        File buzz = new File((File) saveLocation.get(SoundManager.getInstance()), "quiz/buzz.mp3");
        // the stand-in server's file: the mp3 the app bundles
        assertArrayEquals(RuntimeEnvironment.getApplication().getAssets().open("sounds/click.mp3").readAllBytes(),
                Files.readAllBytes(buzz.toPath()));
        // The bytes match the bundled click.mp3, and the downloaded id is listed.
        assertTrue(sounds().contains("buzz"));
        // an id that climbs out of the sub-app folder is not downloaded
        assertFalse(sounds().contains("escape"));

        // A second download for the same sub-app name must replace the first set.
        Map<String, String> next = new HashMap<>();
        next.put("ding", server.url("/sound/success.mp3"));
        SoundManager.getInstance().addSubAppSoundsToDownload("quiz", next);
        AppRunner.waitUntil(SoundManager.getInstance()::hasFinishedLoading);
        // The earlier file is deleted from disk and its id is no longer listed.
        assertFalse(buzz.exists());
        assertTrue(sounds().contains("ding"));
        assertFalse(sounds().contains("buzz"));
    }
}
