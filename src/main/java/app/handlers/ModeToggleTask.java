/*
 * Brings the activity's network state in line with enabled. It calls onNetworkRestored only when
 * enabled is true and networkAvailable is false, and onNetworkLost only in the opposite case;
 * otherwise it does nothing.
 */
package app.handlers;

import com.pelmezo.skplayerzone.MainActivity;

public final class ModeToggleTask implements Runnable {

    public final NetworkWatcher holder;
    public final boolean enabled;

    public ModeToggleTask(final NetworkWatcher holder, final boolean enabled) {
        this.holder = holder; this.enabled = enabled;
    }

    @Override
    public final void run() {
        var activity = (MainActivity) holder.activity;
        if (enabled && !activity.networkAvailable) {
            MainActivity.onNetworkRestored(activity);
        } else if (!enabled && activity.networkAvailable) {
            MainActivity.onNetworkLost(activity);
        }
    }
}
