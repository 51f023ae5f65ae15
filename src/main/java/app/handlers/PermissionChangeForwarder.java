/*
 * Relays every OneSignal notification permission change, with its granted flag, to MyApplication.
 */
package app.handlers;

import com.onesignal.notifications.IPermissionObserver;
import com.pelmezo.skplayerzone.MyApplication;

public final class PermissionChangeForwarder implements IPermissionObserver {
    @Override
    public final void onNotificationPermissionChange(boolean granted) {
        MyApplication.onPermissionChanged(granted);
    }
}
