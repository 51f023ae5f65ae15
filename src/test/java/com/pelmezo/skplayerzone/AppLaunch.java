/*
 * Drives a full launch under Robolectric and prints what a user would see. It marks the network
 * connected, sets a device id, starts SplashActivity from a launcher intent and advances the main
 * looper 2.5 seconds so delayed work can start the next activity. It then builds that MainActivity
 * and runs the looper in 200 ms slices for up to 15 seconds. Along the way it answers the first
 * permission request as granted and stops once the WebView has loaded a URL. One more second and a
 * final report follow.
 */
package com.pelmezo.skplayerzone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android does, with Robolectric as the host, and prints what it shows.
 * Run it with: mvn -B test -Dtest=AppLaunch
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    /**
     * These hold what report has already printed, so each later call prints only new toasts,
     * dialogs and URLs.
     */
    private int toasts;
    private int dialogs;
    private String url;

    @Test
    public void launch() {
        AppHost.setNetworkConnected(true);
        AppHost.setDeviceId("robolectric-device");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(AppHost.app(), SplashActivity.class.getName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        print("Activity: SplashActivity");
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            print("SplashActivity started nothing");
            return;
        }
        print("Activity: " + next.getComponent().getShortClassName() + " " + next.getExtras());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        boolean answered = false;
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // A condition that is never true makes runUntil simply pump the main looper for 200 ms
            // while work from other threads is posted to it.
            AppHost.runUntil(() -> false, 200);
            report(main);
            if (!answered && AppHost.grantRequestedPermissions(main)) {
                answered = true;
                print("Permission request answered: granted");
            }
            if (url != null) {
                break;
            }
        }
        AppHost.runUntil(() -> false, 1000);
        report(main);
        print("Finished: " + (main.isFinishing() ? "MainActivity finished" : "MainActivity running"));
    }

    private void report(MainActivity main) {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Walks the shown dialogs from the first one not yet printed. An AlertDialog prints its
        // title and message, and any other dialog prints its toString.
        while (ShadowDialog.getShownDialogs().size() > dialogs) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(dialogs++);
            if (dialog instanceof AlertDialog) {
                print("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " - "
                        + shadowOf((AlertDialog) dialog).getMessage());
            } else {
                print("Dialog: " + dialog);
            }
        }
        String loaded = AppHost.loadedUrl(main);
        if (loaded != null && !loaded.equals(url)) {
            url = loaded;
            print("WebView loads: " + url);
        }
    }

    private static void print(String line) {
        System.out.println("[app] " + line);
    }
}
