/*
 * On a OneSignal user state change, looks up the current push subscription ID from the OneSignal
 * user and stores it on the activity. It then reloads the website when config is loaded and a
 * WebView exists. The OneSignal user ID from the event is only logged.
 */
package app.handlers;

import android.util.Log;

import com.onesignal.OneSignal;
import com.onesignal.user.state.IUserStateObserver;
import com.onesignal.user.state.UserChangedState;
import com.pelmezo.skplayerzone.MainActivity;

/**
 * Named observer class for OneSignal user state changes.
 */
public final class UserStateObserver implements IUserStateObserver {

    public final MainActivity activity;

    public UserStateObserver(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onUserStateChange(final UserChangedState state) {
        final var oneSignalUserId = state.getCurrent().getOnesignalId();
        String subscriptionId = null;
        try {
            // The ID comes from the SDK rather than from the event; if the lookup throws,
            // subscriptionId stays null and nothing is stored.
            subscriptionId = OneSignal.getUser().getPushSubscription().getId();
            Log.d("MainActivity", "OneSignal state changed - User ID: " + oneSignalUserId
                    + ", Subscription ID: " + subscriptionId);
        } catch (Exception e) {
            Log.d("MainActivity", "OneSignal state changed - User ID: " + oneSignalUserId
                    + ", Subscription ID not available yet");
        }

        // A null or empty ID leaves the previously stored one in place.
        if (subscriptionId != null && !subscriptionId.isEmpty()) {
            activity.oneSignalSubscriptionId = subscriptionId;
            Log.d("MainActivity", "OneSignal Subscription ID obtained: " + activity.oneSignalSubscriptionId);
            if (activity.configLoaded && activity.webView != null) {
                Log.d("MainActivity", "Reloading website with OneSignal Subscription ID");
                activity.loadWebsite();
            }
        }
    }
}
