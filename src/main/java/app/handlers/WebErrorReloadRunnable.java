/*
 * Runs after a main-frame failure reported by AppWebViewClient and either reloads the WebView or
 * opens the offline game. It rechecks the network at run time. Code 0 follows an HTTP error, and
 * any other code follows a load error.
 */
package app.handlers;

import android.util.Log;
import android.webkit.WebView;

import com.pelmezo.skplayerzone.MainActivity;

public final class WebErrorReloadRunnable implements Runnable {
    public final int code;
    public final AppWebViewClient client;
    public final WebView webView;

    public WebErrorReloadRunnable(AppWebViewClient c, WebView w, int code) {
        this.code = code;
        this.client = c;
        this.webView = w;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0: {
                MainActivity mainActivity = client.activity;
                // Mode 0 reloads only when the WebView has a URL and the device is online. Offline
                // it opens the offline game, and online without a URL it does nothing.
                if (webView != null && webView.getUrl() != null) {
                    if (mainActivity.isNetworkConnected()) {
                        Log.d("MainActivity", "Auto-reloading page after HTTP error");
                        webView.reload();
                        return;
                    }
                }
                if (!mainActivity.isNetworkConnected()) {
                    Log.d("MainActivity", "No network available during HTTP error - loading offline game");
                    mainActivity.loadOfflineGame();
                    return;
                }
                return;
            }
            default: {
                MainActivity mainActivity = client.activity;
                // With no WebView or URL there is nothing to reload, so the offline game opens
                // only when offline. Otherwise the page reloads when online and falls back to the
                // offline game when not.
                if (webView == null || webView.getUrl() == null) {
                    if (!mainActivity.isNetworkConnected()) {
                        Log.d("MainActivity", "No network available - loading offline game");
                        mainActivity.loadOfflineGame();
                    }
                    return;
                }
                if (mainActivity.isNetworkConnected()) {
                    Log.d("MainActivity", "Auto-reloading page after error");
                    webView.reload();
                    return;
                }
                if (!mainActivity.isNetworkConnected()) {
                    Log.d("MainActivity", "No network available - loading offline game");
                    mainActivity.loadOfflineGame();
                }
                return;
            }
        }
    }
}
