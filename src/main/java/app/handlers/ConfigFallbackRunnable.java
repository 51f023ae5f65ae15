/*
 * Falls back to the default config for a pending config request, guarded by the done array that
 * ConfigUpdateRunnable also takes. When both get the same array, whichever runs first sets done[0]
 * and does its work, and later runs do nothing. The first run cancels the pending timeout on the
 * handler, applies defaults, marks the config loaded and, unless reload is set, starts the
 * activity's init sequence.
 */
package app.handlers;

import android.os.Handler;
import android.util.Log;

import app.service.ConfigRequestState;

/**
 * Applies the default config once, guarded by the shared done flag,
 * and cancels the pending timeout callback.
 */
public final class ConfigFallbackRunnable implements Runnable {

    public final RemoteConfigCallback owner;
    /**
     * A one-element array lets several runnables read and set one flag; only index 0 is used.
     */
    public final boolean[] done;
    public final Handler handler;
    public final ConfigRequestState timeout;
    public final boolean reload;
    public final int action;

    public ConfigFallbackRunnable(final RemoteConfigCallback owner, final boolean[] done, final Handler handler, final ConfigRequestState timeout,
                                  final boolean reload, final int action) {
        this.action = action; this.owner = owner; this.done = done;
        this.handler = handler; this.timeout = timeout;
        this.reload = reload;
    }

    @Override
    public final void run() {
        final var activity = owner.activity;
        switch (action) {
            // All three arms do the same work; only action 0 also logs a network-failure message.
            case 0 -> {
                if (!done[0]) {
                    done[0] = true;
                    // Cancelling the timeout first keeps it from running after this fallback has
                    // already applied defaults.
                    handler.removeCallbacks(timeout);
                    Log.d("MainActivity", "Using default config due to network failure");
                    activity.applyDefaultConfig();
                    activity.configLoaded = true;
                    if (!reload) {
                        activity.startInitSequence();
                    }
                }
            }
            case 1 -> {
                if (!done[0]) {
                    done[0] = true;
                    handler.removeCallbacks(timeout);
                    activity.applyDefaultConfig();
                    activity.configLoaded = true;
                    if (!reload) {
                        activity.startInitSequence();
                    }
                }
            }
            default -> {
                if (!done[0]) {
                    done[0] = true;
                    handler.removeCallbacks(timeout);
                    activity.applyDefaultConfig();
                    activity.configLoaded = true;
                    if (!reload) {
                        activity.startInitSequence();
                    }
                }
            }
        }
    }
}
