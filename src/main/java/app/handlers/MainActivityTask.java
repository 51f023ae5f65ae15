/*
 * Performs one MainActivity job chosen by action. Action 0 reloads the base URL, or fetches remote
 * config when there is none, and action 2 clears the double-back exit flag. Action 1 and the
 * default both load the offline game while the network is down, but only action 1 also requires
 * that it is not already loaded. Action 3 fetches config JSON over HTTP and posts it to the UI
 * thread as TagRunnable code 9.
 */
package app.handlers;

import android.util.Log;


import com.pelmezo.skplayerzone.MainActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tasks.TagRunnable;

/**
 * Runs one of several MainActivity tasks selected by the action code,
 * including the background config update request.
 */
public final class MainActivityTask implements Runnable {

    public final MainActivity activity;
    public final int action;

    public MainActivityTask(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> {
                final var baseUrl = activity.baseUrl;
                // A null and an empty baseUrl both fall back to fetchRemoteConfig(false).
                if (baseUrl != null && !baseUrl.isEmpty()) {
                    final var url = activity.buildUrlWithParams(activity.baseUrl);
                    Log.d("MainActivity", "Loading base URL after reconnection: " + url);
                    activity.webView.loadUrl(url);
                } else {
                    Log.d("MainActivity", "Base URL not available, loading remote config");
                    activity.fetchRemoteConfig(false);
                }
            }
            case 1 -> {
                // Checking offlineGameLoaded keeps a repeated post from reloading a game that is
                // already shown.
                if (!activity.networkAvailable && !activity.offlineGameLoaded) {
                    activity.loadOfflineGame();
                }
            }
            case 2 -> {
                activity.doubleBackToExitPressedOnce = false;
                Log.d("MainActivity", "Double back exit flag reset");
            }
            case 3 -> {
                try {
                    Log.d("MainActivity", "Background config update thread started");
                    // execute() below blocks until the response arrives, so action 3 has to run
                    // off the main thread, where Android rejects network calls.
                    final OkHttpClient client = MainActivity.buildHttpClient();

                    final var requestBuilder = new Request.Builder();
                    requestBuilder.url("https://config.example/app/user.json");
                    final Request updateRequest = requestBuilder.build();

                    final Response localResponse = client.newCall(updateRequest).execute();
                    final int code = localResponse.code();
                    ResponseBody localResponseBuffer;
                    // The body is read only for a 2xx status with a non-null body; a 404, for
                    // example, is only logged.
                    if (200 <= code && 299 >= code && (localResponseBuffer = localResponse.body()) != null) {
                        final var json = localResponseBuffer.string();
                        Log.d("MainActivity", "Background config update successful");
                        activity.runOnUiThread(new TagRunnable(activity, 9, json));
                    } else {
                        Log.w("MainActivity", "Background config update failed: " + code);
                    }
                    localResponse.close();

                } catch (final Exception e) {
                    Log.w("MainActivity", "Background config update failed", e);
                }
            }
            default -> {
                if (!activity.networkAvailable) {
                    activity.loadOfflineGame();
                }
            }
        }
    }
}
