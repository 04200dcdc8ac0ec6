package se.norsazo.duo.settings;

import android.app.Activity;

import java.io.IOException;

import se.norsazo.duo.AppRunner;
import se.norsazo.duo.DebugPreferences;
import se.norsazo.duo.DuoMainActivity;
import se.norsazo.duo.stubs.StubServer;

/** Starts the app from its launcher against a fresh stand-in server, up to the main screen. */
final class MainScreen {
    private MainScreen() {
    }

    static StubServer server() throws IOException {
        StubServer server = new StubServer().start(0);
        DebugPreferences.setRemoteConfigUrl(server.url("/config"));
        return server;
    }

    static DuoMainActivity start() {
        Activity splash = AppRunner.start(AppRunner.launcherIntent()).get();
        AppRunner.waitUntil(splash::isFinishing);
        return (DuoMainActivity) AppRunner.followNext(splash).get();
    }
}
