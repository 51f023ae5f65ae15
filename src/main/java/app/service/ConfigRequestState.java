package app.service;

import android.util.Log;

import com.pelmezo.skplayerzone.MainActivity;

/**
 * The remote config request timeout. It shares the done flag with the response runners, so only
 * the first of them acts.
 */
public final class ConfigRequestState implements Runnable {

    public final MainActivity activity;
    public final boolean[] done;
    public final boolean forceUpdate;

    public ConfigRequestState(final MainActivity activity, final boolean[] done, final boolean forceUpdate) {
        this.activity = activity; this.done = done; this.forceUpdate = forceUpdate;
    }

    @Override
    public final void run() {
        if (!done[0]) {
            done[0] = true;
            Log.w("MainActivity", "Remote config request timed out, using default config");
            activity.applyDefaultConfig();
            activity.configLoaded = true;
            if (!forceUpdate) {
                activity.startInitSequence();
            }
        }
    }
}
