/*
 * Launches SplashActivity as the launcher would and checks that, after its delay, it starts
 * MainActivity flagged for a background config update and finishes. It also checks that a
 * MainActivity created from that intent builds its views.
 */
package com.pelmezo.skplayerzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherStartOpensMainActivityAfterDelay() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertNotNull(splash.splashLogo);
        assertNotNull(splash.splashTitle);

        // Nothing is started before the delay; 2500 ms of looper time is enough for it to run.
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The hand-over intent carries background_config_update set to true, and the splash
        // finishes itself.
        assertTrue(next.getBooleanExtra("background_config_update", false));
        assertTrue(splash.isFinishing());

        // Creating MainActivity from the handed-over intent must not finish it in onCreate, and
        // must leave the WebView, loading indicator, status text and action button in place.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).create().get();
        assertFalse(main.isFinishing());
        assertNotNull(main.webView);
        assertNotNull(main.loadingIndicator);
        assertNotNull(main.statusText);
        assertNotNull(main.actionButton);
    }
}
