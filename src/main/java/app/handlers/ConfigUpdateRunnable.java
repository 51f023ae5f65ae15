/*
 * Handles a received config string once, guarded by done[0], so it does nothing if another
 * runnable sharing the array already ran. It also cancels the pending timeout on the handler. When
 * fromCache is set, the text is compared with the "config_data" value stored in configCachePrefs.
 * It is applied only if nothing was stored or MainActivity.hasConfigChanged reports a difference.
 * Otherwise the text is cached and parsed directly.
 */
package app.handlers;

import android.os.Handler;
import android.util.Log;

import app.service.ConfigRequestState;

import com.pelmezo.skplayerzone.MainActivity;

public final class ConfigUpdateRunnable implements Runnable {

    public final RemoteConfigCallback owner;
    public final boolean[] done;
    public final Handler handler;
    public final ConfigRequestState timeout;
    public final boolean fromCache;
    public final String config;

    public ConfigUpdateRunnable(final RemoteConfigCallback owner, final boolean[] done, final Handler handler, final ConfigRequestState timeout,
                                final boolean fromCache, final String config) {
        this.owner = owner; this.done = done;
        this.handler = handler; this.timeout = timeout;
        this.fromCache = fromCache;
        this.config = config;
    }

    @Override
    public final void run() {
        final var activity = owner.activity;
        if (!done[0]) {
            done[0] = true;
            // Removing the pending timeout runnable stops it from running after this config has
            // been handled.
            handler.removeCallbacks(timeout);
            if (fromCache) {
                // Compare with the cached config and apply only when it changed.
                try {
                    final var cached = activity.configCachePrefs.getString("config_data", null);
                    if (cached == null) {
                        Log.d("MainActivity", "No cached config to compare, treating as new config");
                        activity.cacheConfig(config);
                        activity.applyNewConfig(config);
                    } else if (MainActivity.hasConfigChanged(cached, config)) {
                        Log.d("MainActivity", "\uD83D\uDD04 CONFIG CHANGED - Applying updates");
                        activity.cacheConfig(config);
                        activity.applyNewConfig(config);
                    } else {
                        // An unchanged config is neither re-cached nor applied.
                        Log.d("MainActivity", "\u2705 Config unchanged - No updates needed");
                    }
                } catch (Exception e) {
                    Log.e("MainActivity", "Error handling config update", e);
                    // On any error the config is still cached but not applied, so the next
                    // comparison runs against it.
                    activity.cacheConfig(config);
                }
            } else {
                activity.cacheConfig(config);
                // Without fromCache there is no comparison: the text is always cached and then
                // parsed.
                activity.parseConfig(config, true);
            }
        }
    }
}
