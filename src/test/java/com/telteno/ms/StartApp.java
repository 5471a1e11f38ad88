/*
 * Starts the app under Robolectric by hand and shows each step. start reads the start.state and
 * start.tap system properties, stores the state and launches from the launcher. It then taps each
 * listed text in order and calls show after the launch and after every successful tap. show prints
 * the activity trail and screen texts and saves a screenshot numbered by step. storeState is
 * shared with the tests, so they start from the same stored EULA acceptance.
 */
package com.telteno.ms;

import com.telteno.ms.settings.ApplicationSettings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher activity and shows what a user would see:
 * {@code mvn -q test -Dtest=StartApp [-Dstart.state=eula-accepted] [-Dstart.tap=Accept,Allow]}.
 * Prints each activity reached, the texts and [buttons] of the screen after every step, and writes
 * target/start-N-Activity.png. start.tap lists button texts to tap one after the other ("Allow" or
 * "Deny" answer a permission request); start.state stores a state through the app's own stores
 * before the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // An empty default means no state is stored.
        storeState(host, System.getProperty("start.state", ""));
        host.launchFromLauncher();
        int step = 0;
        show(host, step);
        // An empty start.tap splits into a single empty string, which the blank check below skips.
        for (String tap : System.getProperty("start.tap", "").split(",")) {
            // Once the app has closed, the remaining taps are skipped; a text that isn't on screen
            // stops the run instead.
            if (tap.trim().isEmpty() || host.current() == null) {
                continue;
            }
            System.out.println("tap [" + tap.trim() + "]");
            if (!host.tap(tap.trim())) {
                System.out.println("  nothing on screen reads \"" + tap.trim() + "\"");
                break;
            }
            show(host, ++step);
        }
    }

    /** eula-accepted: the EULA was accepted before. */
    static void storeState(AppHost host, String state) {
        if (state.equals("eula-accepted")) {
            ApplicationSettings.isBatchEditing().putBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, true);
        } else if (!state.isEmpty()) {
            // Any other non-empty value fails at once, so a misspelt state can't silently start a
            // fresh install.
            throw new IllegalArgumentException("start.state is eula-accepted, not " + state);
        }
    }

    private static void show(AppHost host, int step) throws Exception {
        System.out.println("activities: " + String.join(" -> ", host.trail));
        if (host.current() == null) {
            System.out.println("the app has closed");
            return;
        }
        String name = host.current().getClass().getSimpleName();
        System.out.println("on screen: " + name);
        for (String text : host.screenTexts()) {
            System.out.println("  " + text);
        }
        // The file name carries the step and the activity, e.g. target/start-2-MainActivity.png
        // after two taps.
        File png = host.screenshot(new File("target/start-" + step + "-" + name + ".png"));
        System.out.println("screenshot: " + png.getPath());
    }
}
