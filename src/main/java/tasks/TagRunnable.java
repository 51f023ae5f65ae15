/*
 * Carries one of several UI-thread jobs chosen by kind, and owner and value mean different things
 * for each. Kind 9 treats owner as MainActivity and value as config JSON, caching and applying it
 * only when nothing is cached or the config changed. Kind 10 treats owner as ActivityCallbacks and
 * value as the ban-check response body. Every other kind, not just 11, treats owner as a tag key
 * and value as the OneSignal tag value.
 */
package tasks;

import android.util.Log;

import app.handlers.ActivityCallbacks;

import com.onesignal.OneSignal;
import com.pelmezo.skplayerzone.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on the UI thread: kind 9 applies a background config, kind 10 handles the ban check body,
 * kind 11 adds a OneSignal tag from the page.
 */
public final class TagRunnable implements Runnable {

    public final Object owner;
    public final int kind;
    public final String value;

    public TagRunnable(final Object owner, final int kind, final String value) {
        this.owner = owner; this.kind = kind; this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 9 -> {
                final var activity = (MainActivity) owner;
                final var cached = activity.getCachedConfig();
                if (cached == null || MainActivity.hasConfigChanged(cached, value)) {
                    Log.d("MainActivity", "Background config changed - applying updates");
                    // The new config is cached before it is applied, so a later comparison sees
                    // this version.
                    activity.cacheConfig(value);
                    activity.applyBackgroundConfig(value);
                } else {
                    Log.d("MainActivity", "Background config unchanged");
                }
            }
            case 10 -> {
                final var activity = ((ActivityCallbacks) owner).activity;
                try {
                    final var result = new JSONObject(value);
                    if (result.optBoolean("banned", false)) {
                        Log.w("MainActivity", "Device is banned");
                        activity.deviceBanned = true;
                        activity.showBanDialog(result.optString("message", "Your account has been suspended."));
                        // Returning here means a banned device gets only the dialog and
                        // checkForAppUpdates is never called.
                        return;
                    }
                    Log.d("MainActivity", "Device not banned, proceeding to next step");
                } catch (final JSONException e) {
                    Log.e("MainActivity", "Error parsing ban check response", e);
                }
                // A not-banned answer and a parse failure both reach this call, so an unreadable
                // body does not block the update check.
                activity.checkForAppUpdates();
            }
            default -> {
                final var key = (String) owner;
                Log.d("MainActivity", "JS Interface: addTag(" + key + ", " + value + ")");
                OneSignal.getUser().addTag(key, value);
            }
        }
    }
}
