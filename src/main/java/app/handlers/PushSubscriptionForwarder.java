/*
 * Passes each OneSignal push subscription change straight to the static
 * MyApplication.onPushSubscriptionChanged, which does all the handling.
 */
package app.handlers;

import com.onesignal.user.subscriptions.IPushSubscriptionObserver;
import com.onesignal.user.subscriptions.PushSubscriptionChangedState;
import com.pelmezo.skplayerzone.MyApplication;

/**
 * Forwards OneSignal push subscription state changes to MyApplication.
 */
public final class PushSubscriptionForwarder implements IPushSubscriptionObserver {

    @Override
    public final void onPushSubscriptionChange(final PushSubscriptionChangedState state) {
        MyApplication.onPushSubscriptionChanged(state);
    }
}
