/*
 * Records a newly reported OneSignal push subscription ID on the activity. It reloads the website
 * only once config is loaded and a WebView exists.
 */
package app.handlers;

import android.util.Log;

import com.onesignal.user.subscriptions.IPushSubscriptionObserver;
import com.onesignal.user.subscriptions.PushSubscriptionChangedState;
import com.pelmezo.skplayerzone.MainActivity;

/**
 * Named observer class for OneSignal push subscription state changes.
 */
public final class PushSubscriptionObserver implements IPushSubscriptionObserver {

    public final MainActivity activity;

    public PushSubscriptionObserver(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPushSubscriptionChange(final PushSubscriptionChangedState state) {
        final String subscriptionId = state.getCurrent().getId();
        Log.d("MainActivity", "OneSignal subscription state changed - Subscription ID: " + subscriptionId);

        // A null or empty ID leaves the previously stored oneSignalSubscriptionId untouched.
        if (subscriptionId != null && !subscriptionId.isEmpty()) {
            activity.oneSignalSubscriptionId = subscriptionId;
            Log.d("MainActivity", "OneSignal Subscription ID obtained via subscription observer: "
                    + activity.oneSignalSubscriptionId);
            // Before config is loaded, or while webView is null, the ID is only stored and no
            // reload happens.
            if (activity.configLoaded && activity.webView != null) {
                Log.d("MainActivity", "Reloading website with OneSignal Subscription ID from subscription observer");
                activity.loadWebsite();
            }
        }
    }
}
