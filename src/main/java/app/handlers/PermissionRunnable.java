/*
 * For code 0, asks OneSignal to request notification permission, with fallback to settings enabled
 * by the true argument and no completion callback. Other codes do nothing.
 */
package app.handlers;

import android.util.Log;

import com.onesignal.Continue;
import com.onesignal.OneSignal;

public final class PermissionRunnable implements Runnable {
    public final int code;

    public PermissionRunnable(int code) {
        this.code = code;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0: {
                OneSignal.getNotifications().requestPermission(true, Continue.none());
                Log.d("MainActivity", "JS Interface: requestNotificationPermission() called");
                break;
            }
            default: {
                break;
            }
        }
    }
}
