/*
 * Passes each OneSignal will-display event, raised before a notification is shown, straight to
 * MyApplication's static handler.
 */
package app.handlers;

import com.onesignal.notifications.INotificationLifecycleListener;
import com.onesignal.notifications.INotificationWillDisplayEvent;
import com.pelmezo.skplayerzone.MyApplication;

public final class NotificationDisplayForwarder implements INotificationLifecycleListener {
    @Override
    public final void onWillDisplay(INotificationWillDisplayEvent event) {
        MyApplication.onNotificationWillDisplay(event);
    }
}
