/*
 * Polls OneSignal for the push subscription ID, re-posting itself on the given handler every two
 * seconds. When a non-empty ID that differs from the activity's stored one appears, it stores that
 * ID. It then reloads the website, but only if the config is loaded and the WebView exists. Any
 * non-empty ID ends the polling, even one equal to the stored ID. Without an ID, polling stops
 * once thirty seconds have passed since startTime.
 */
package service;

import android.os.Handler;
import android.util.Log;

import com.onesignal.OneSignal;
import com.pelmezo.skplayerzone.MainActivity;

/**
 * Periodic subscription ID checker: polls OneSignal until a subscription ID appears or the time
 * limit since startTime has passed.
 */
public final class SubscriptionIdChecker implements Runnable {

    public static final long INTERVAL_MS = 2000L;
    public static final long LIMIT_MS = 30000L;

    public final MainActivity activity;
    public final long startTime;
    public final Handler handler;

    public SubscriptionIdChecker(final MainActivity activity, final long startTime, final Handler handler) {
        this.activity = activity; this.startTime = startTime; this.handler = handler;
    }

    @Override
    public final void run() {
        String subscriptionId = null;
        try {
            // Any exception here, such as the user not being ready yet, counts as no ID, so
            // polling continues.
            subscriptionId = OneSignal.getUser().getPushSubscription().getId();
        } catch (Exception e) {
            Log.d("MainActivity", "OneSignal Subscription ID not available yet");
        }
        if (subscriptionId != null && !subscriptionId.isEmpty()) {
            if (!subscriptionId.equals(activity.oneSignalSubscriptionId)) {
                activity.oneSignalSubscriptionId = subscriptionId;
                Log.d("MainActivity", "OneSignal Subscription ID obtained via periodic check: " + subscriptionId);
                if (activity.configLoaded && activity.webView != null) {
                    activity.loadWebsite();
                }
            }
            return;
        }
        // Example: with startTime at 0, a run at 29,000 ms schedules one more run at about 31,000
        // ms, and that run stops. So the last check can land past the limit.
        if (System.currentTimeMillis() - startTime < LIMIT_MS) {
            handler.postDelayed(this, INTERVAL_MS);
        } else {
            Log.w("MainActivity", "Stopped periodic subscription ID checker after time limit");
        }
    }
}
