/*
 * Runs the Run test through JUnitCore from main, prints each failure's trace and exits with 0 on
 * success or 1 otherwise.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): runs the app as the host would, from its launcher screen, against the stub
 * server (started here if none answers), until it waits for the user. Prints the text of each
 * screen it reached and saves a screenshot of each under target/screens/.
 */
public class AppStart {

    public static void main(String[] args) {
        // Going through JUnitCore lets the Robolectric runner set up the Android environment,
        // which a plain main could not do.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            AppDriver.serverIfNone();
            AppDriver driver = new AppDriver();
            driver.launch(SplashActivity.class);
            int n = 1;
            for (Activity a : driver.reached) {
                // Numbered from 01 in the order reached, so the files sort in visiting order; a
                // screen reached twice gets two files.
                String name = String.format("%02d-%s", n++, a.getClass().getSimpleName());
                File png = new File("target/screens", name + ".png");
                AppDriver.screenshot(a, png);
                // Only the screen in front is marked as waiting, and only its text includes the
                // last dialog, since that dialog can only be over it.
                System.out.println("== " + name + (a == driver.current() ? " (waiting for the user)" : "")
                        + "  [" + png.getPath() + "]");
                System.out.println(AppDriver.visibleText(a, a == driver.current()));
            }
        }
    }
}
