/*
 * Forwards a network change to the MainActivity held by a NetworkWatcher. Action 0 calls
 * onNetworkLost, and every other value calls onNetworkRestored, on whatever thread runs it.
 */
package app.handlers;

import com.pelmezo.skplayerzone.MainActivity;

public final class ActionRunnable implements Runnable {

    public final NetworkWatcher holder;
    public final int action;

    public ActionRunnable(final NetworkWatcher holder, final int action) {
        this.action = action; this.holder = holder;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> MainActivity.onNetworkLost((MainActivity) holder.activity);
            default -> MainActivity.onNetworkRestored((MainActivity) holder.activity);
        }
    }
}
