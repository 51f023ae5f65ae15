/*
 * Moves app startup past the ban check whatever the outcome. Code 0, code 1 and any other value
 * each log a different reason (unsuccessful, error, failed), then call checkForAppUpdates on the
 * MainActivity held by the given ActivityCallbacks.
 */
package app.handlers;

import android.util.Log;

import com.pelmezo.skplayerzone.MainActivity;

public final class BanCheckRunnable implements Runnable {
    public final ActivityCallbacks owner;
    /**
     * Selects only the log message, since every branch continues the same way.
     */
    public final int code;

    public BanCheckRunnable(ActivityCallbacks activityCallbacks, int i) {
        this.code = i;
        this.owner = activityCallbacks;
    }

    @Override
    public final void run() {
        ActivityCallbacks activityCallbacks = this.owner;
        switch (this.code) {
            case 0: {
                Log.d("MainActivity", "Ban check unsuccessful, proceeding to next step");
                MainActivity activity = activityCallbacks.activity;
                activity.checkForAppUpdates();
                return;
            }
            case 1: {
                Log.d("MainActivity", "Ban check error, proceeding to next step");
                MainActivity activity = activityCallbacks.activity;
                activity.checkForAppUpdates();
                return;
            }
            default: {
                Log.d("MainActivity", "Ban check failed, proceeding to next step");
                MainActivity activity = activityCallbacks.activity;
                activity.checkForAppUpdates();
                return;
            }
        }
    }
}
