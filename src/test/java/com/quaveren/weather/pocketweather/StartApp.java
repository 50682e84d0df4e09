/*
 * Runs a full MainActivity start against StandInServer and lets queued NetworkService work finish.
 * It then prints every visible text view in the window and draws the decor view into
 * target/main-screen.png. Nothing is asserted, so a failure shows only as an exception.
 */
package com.quaveren.weather.pocketweather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import server.StandInServer;

/**
 * The start: MainActivity launched under Robolectric with the stand-in server running. Prints
 * what the main screen shows and saves it as target/main-screen.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = Host.startServer();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs any queued NetworkService request before the screen is captured.
            Host.runStartedServices();

            View screen = activity.getWindow().getDecorView();
            print(screen);
            // The bitmap takes the decor view's laid-out size, so it matches what Robolectric
            // measured.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // FileOutputStream throws if the target directory does not exist, so the build
            // directory must be there.
            try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/main-screen.png");
        } finally {
            // Stopping the server in finally frees its port even when the capture throws.
            server.stop();
        }
    }

    private static void print(View view) {
        // A hidden view's whole subtree is skipped, for example the ad placeholder once it is
        // GONE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
