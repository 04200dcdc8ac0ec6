package se.norsazo.duo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import se.norsazo.duo.DuoApp;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.R;
import se.norsazo.duo.abisko.AbiskoManager;
import se.norsazo.duo.abisko.Experiment;
import se.norsazo.duo.events.HiddenFeatureEvent;
import se.norsazo.duo.fragments.DebugInfoFragment;
import se.norsazo.duo.fragments.ExperimentsFragment;
import se.norsazo.duo.helpers.SharedUserPrefs;
import se.norsazo.duo.stubs.StubServer;
import se.norsazo.duo.ui.SettingsNavigationViewModel;
import se.norsazo.duo.ui.enums.SettingsView;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private StubServer server;
    private DuoMainActivity main;

    @Before
    public void startApp() throws Exception {
        server = MainScreen.server();
        main = MainScreen.start();
    }

    @After
    public void stopServer() throws Exception {
        main.finish();
        server.close();
    }

    private View show(androidx.fragment.app.Fragment fragment) {
        main.getSupportFragmentManager().beginTransaction().add(R.id.web_fragment_container, fragment).commitNow();
        return fragment.getView();
    }

    @Test
    public void memoryOverlayShowsAfterTheHiddenCodeAndAgainAtNextStart() {
        View overlay = main.findViewById(R.id.main_overlay_debug_info_container);
        SharedUserPrefs.Companion.getInstance().setHiddenFeatureMemoryOverlay(true);
        EventBus.getDefault().post(HiddenFeatureEvent.MEMORY_INFO_SHOW);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.main_overlay_debug_info_heap_info)).getText().toString().contains("MB"));

        DuoMainActivity next = MainScreen.start();
        assertEquals(View.VISIBLE, next.findViewById(R.id.main_overlay_debug_info_container).getVisibility());
        EventBus.getDefault().post(HiddenFeatureEvent.HIDE);
        assertEquals(View.GONE, next.findViewById(R.id.main_overlay_debug_info_container).getVisibility());
        next.finish();
    }

    @Test
    public void debugInfoShowsVersionAndDeviceAndCopiesThem() {
        View view = show(DebugInfoFragment.newInstance());
        String text = ((TextView) view.findViewById(R.id.debug_info_text)).getText().toString();
        assertTrue(text, text.contains("8.6.4 (378) prod") && text.contains(DuoApp.getDevicePreferences().getDeviceId()));
        view.findViewById(R.id.debug_info_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.frg_settings_debug_info_copy_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void experimentsListsTheActiveOnes() {
        AbiskoManager.getInstance().setExperiments(Arrays.asList(
                new Experiment("newHome", "B", true, null, null), new Experiment("oldQuiz", "A", false, null, null)));
        ListView list = show(new ExperimentsFragment()).findViewById(R.id.frg_experiments_listview);
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        assertEquals("newHome", ((TextView) list.getChildAt(0).findViewById(R.id.experiment_title)).getText().toString());
        assertEquals("B", ((TextView) list.getChildAt(0).findViewById(R.id.experiment_current_variant)).getText().toString());
    }

    @Test
    public void backFromASettingsSubViewReturnsToSettingsThenLeaves() {
        SettingsNavigationViewModel navigation = new ViewModelProvider(main).get(SettingsNavigationViewModel.class);
        navigation.openDebugInfo();
        main.onBackPressed();
        assertEquals(SettingsView.SETTINGS, navigation.navigationState().getValue());
        assertTrue(!main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
