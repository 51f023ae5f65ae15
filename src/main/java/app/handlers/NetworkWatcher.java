/*
 * Passes connectivity changes from ConnectivityManager's callback thread to the UI thread.
 * onAvailable and onLost post an ActionRunnable with kinds 1 and 0. onCapabilitiesChanged posts a
 * ModeToggleTask that carries whether the network has internet.
 */
package app.handlers;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Network callback registered by MainActivity. Each callback hands its report to the UI thread.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {

    public final Activity activity;

    public NetworkWatcher(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvailable(final Network network) {
        activity.runOnUiThread(new ActionRunnable(this, 1));
    }

    @Override
    public void onLost(final Network network) {
        activity.runOnUiThread(new ActionRunnable(this, 0));
    }

    @Override
    public void onCapabilitiesChanged(final Network network, final NetworkCapabilities capabilities) {
        // Only the internet capability is read, and a task is posted even when some other
        // capability changed.
        final boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        activity.runOnUiThread(new ModeToggleTask(this, hasInternet));
    }
}
