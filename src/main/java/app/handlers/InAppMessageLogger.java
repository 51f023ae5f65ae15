/*
 * Listener for OneSignal in-app message lifecycle events. Each of its four callbacks writes one
 * debug line under the MyApplication tag, and none changes any state, so registering it only adds
 * log output.
 */
package app.handlers;

import android.util.Log;

import com.onesignal.inAppMessages.IInAppMessageDidDismissEvent;
import com.onesignal.inAppMessages.IInAppMessageDidDisplayEvent;
import com.onesignal.inAppMessages.IInAppMessageLifecycleListener;
import com.onesignal.inAppMessages.IInAppMessageWillDismissEvent;
import com.onesignal.inAppMessages.IInAppMessageWillDisplayEvent;

/**
 * OneSignal in-app message lifecycle listener that logs each event.
 */
public final class InAppMessageLogger implements IInAppMessageLifecycleListener {

    /**
     * No method reads its event argument; only the fixed message tells the four phases apart in
     * the log.
     */
    @Override
    public final void onDidDismiss(final IInAppMessageDidDismissEvent event) {
        Log.d("MyApplication", "OneSignal In-App Message did dismiss");
    }

    @Override
    public final void onDidDisplay(final IInAppMessageDidDisplayEvent event) {
        Log.d("MyApplication", "OneSignal In-App Message did display");
    }

    @Override
    public final void onWillDismiss(final IInAppMessageWillDismissEvent event) {
        Log.d("MyApplication", "OneSignal In-App Message will dismiss");
    }

    @Override
    public final void onWillDisplay(final IInAppMessageWillDisplayEvent event) {
        Log.d("MyApplication", "OneSignal In-App Message will display");
    }
}
