/*
 * Test helpers. startServer runs StandInServer on the port of the app's server_url, serving
 * stubs/places.tsv. runStartedServices replays the NetworkService intents the app queued, because
 * Robolectric records started services without running them.
 */
package com.quaveren.weather.pocketweather;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.quaveren.weather.pocketweather.services.NetworkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.nio.file.Paths;

import server.StandInServer;

/**
 * The host's part that Robolectric leaves out: the stand-in server at the app's setting, and the
 * NetworkService requests the app started.
 */
public class Host {

    public static StandInServer startServer() throws IOException {
        // The port is read from the URL itself, so the app and the server agree whatever
        // server_url holds.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
        return new StandInServer(port, Paths.get("stubs/places.tsv"));
    }

    public static void runStartedServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        ComponentName networkService = new ComponentName(RuntimeEnvironment.getApplication(), NetworkService.class);
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            if (networkService.equals(intent.getComponent())) {
                // Each intent runs synchronously through create, handleIntent and destroy. Intents
                // for other services are taken off the queue and dropped.
                Robolectric.buildIntentService(NetworkService.class, intent).create().handleIntent().destroy();
            }
        }
        // Then runs anything still queued on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
