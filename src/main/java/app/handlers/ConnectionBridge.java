/*
 * Gives page JavaScript the app's base URL and the network state, and lets it request a connection
 * check. WebView calls these methods on a background thread, so checkConnection hands
 * DelayedTaskRunnable task 14 to the UI thread.
 */
package app.handlers;

import android.util.Log;
import android.webkit.JavascriptInterface;

import app.service.DelayedTaskRunnable;

import com.pelmezo.skplayerzone.MainActivity;

public final class ConnectionBridge {
    public final MainActivity activity;
    public ConnectionBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface
    public String getBaseUrl() {
        String baseUrl = activity.baseUrl;
        // A null base URL is reported as an empty string.
        if (baseUrl == null) {
            baseUrl = "";
        }
        Log.d("MainActivity", "JS Interface: getBaseUrl() = " + baseUrl);
        return baseUrl;
    }

    @JavascriptInterface
    public boolean isOnline() {
        boolean online = activity.isNetworkConnected();
        Log.d("MainActivity", "JS Interface: isOnline() = " + online);
        return online;
    }

    @JavascriptInterface
    public void checkConnection() {
        Runnable r = new DelayedTaskRunnable(14, this);
        activity.runOnUiThread(r);
    }
}
