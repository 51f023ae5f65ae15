/*
 * Hands each OneSignal notification click event unchanged to MyApplication's static
 * onNotificationClicked handler.
 */
package app.handlers;

import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;
import com.pelmezo.skplayerzone.MyApplication;

public final class NotificationClickForwarder implements INotificationClickListener {
    @Override
    public final void onClick(INotificationClickEvent event) {
        MyApplication.onNotificationClicked(event);
    }
}
