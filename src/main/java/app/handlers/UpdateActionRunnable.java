/*
 * Carries out the page-triggered JsBridge actions on the UI thread, one per code: opening the
 * download website, saving, refreshing or clearing the login session, downloading an update APK,
 * and by default checking the app version. Each branch reaches the activity through the owning
 * JsBridge. Missing configuration is reported with a short toast.
 */
package app.handlers;

import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.pelmezo.skplayerzone.MainActivity;

public final class UpdateActionRunnable implements Runnable {
    /**
     * Codes 0 to 4 pick a branch. Any other value, including 5 from checkForAppUpdate, runs the
     * version check.
     */
    public final int code;
    public final JsBridge owner;

    public UpdateActionRunnable(JsBridge owner, int code) {
        this.code = code;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0: {
                JsBridge jsBridge = owner;
                Log.d("MainActivity", "JS Interface: openAppDownloadWebsite() called");
                MainActivity activity = jsBridge.activity;
                // A missing update config and a missing website_url produce different toasts. The
                // duration 0 is Toast.LENGTH_SHORT.
                if (activity.appUpdateConfig != null) {
                    String optString = activity.appUpdateConfig.optString("website_url", "");
                    if (!optString.isEmpty()) {
                        activity.openDownloadWebsite(optString);
                    } else {
                        Toast.makeText(activity, "Download website not configured", 0).show();
                    }
                } else {
                    Toast.makeText(activity, "Update config not loaded", 0).show();
                }
                break;
            }
            case 1: {
                JsBridge jsBridge = owner;
                Log.d("MainActivity", "JS Interface: saveUserSession() called");
                MainActivity activity = jsBridge.activity;
                // Persisting is left wholly to saveLoginSession, and no toast is shown here.
                activity.saveLoginSession();
                break;
            }
            case 2: {
                JsBridge jsBridge = owner;
                Log.d("MainActivity", "JS Interface: refreshSession() called");
                MainActivity activity = jsBridge.activity;
                // Only the timestamp is rewritten, which restarts the session's age from now.
                // Without a valid session nothing is stored.
                if (activity.isLoginSessionValid()) {
                    SharedPreferences.Editor edit = activity.loginCachePrefs.edit();
                    edit.putLong("login_timestamp", System.currentTimeMillis());
                    edit.apply();
                    Log.d("MainActivity", "Session timestamp refreshed");
                    Toast.makeText(activity, "Session refreshed", 0).show();
                } else {
                    Log.d("MainActivity", "No valid session to refresh");
                    Toast.makeText(activity, "No active session found", 0).show();
                }
                break;
            }
            case 3: {
                JsBridge jsBridge = owner;
                Log.d("MainActivity", "JS Interface: clearUserSession() called");
                MainActivity activity = jsBridge.activity;
                activity.clearLoginCache();
                // Besides the cached login data, every WebView cookie is removed. The null
                // callback ignores completion, and flush writes the cookie store to disk.
                CookieManager instance = CookieManager.getInstance();
                instance.removeAllCookies(null);
                instance.flush();
                Toast.makeText(activity, "Session cleared successfully", 0).show();
                break;
            }
            case 4: {
                JsBridge jsBridge = owner;
                Log.d("MainActivity", "JS Interface: downloadAppUpdate() called");
                MainActivity activity = jsBridge.activity;
                if (activity.appUpdateConfig != null) {
                    String optString = activity.appUpdateConfig.optString("download_url", "");
                    // An empty download_url and this one fixed literal are both treated as not
                    // available.
                    if (!optString.isEmpty() && !optString.equals("example.com/ghjfesk.apk")) {
                        activity.startApkDownload(optString);
                    } else {
                        Toast.makeText(activity, "Download URL not available", 0).show();
                    }
                } else {
                    Toast.makeText(activity, "Update config not loaded", 0).show();
                }
                break;
            }
            default: {
                JsBridge jsBridge = owner;
                Log.d("MainActivity", "JS Interface: checkForAppUpdate() called");
                MainActivity activity = jsBridge.activity;
                activity.checkAppVersion();
                break;
            }
        }
    }
}
