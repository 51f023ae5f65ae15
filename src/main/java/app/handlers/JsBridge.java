/*
 * Lets the page's scripts read device, update, session and OneSignal state and trigger app
 * actions. Readers answer at once, mostly as a JSON string that becomes "{}" or an empty string on
 * error. Actions are wrapped in UpdateActionRunnable, PermissionRunnable or TagRunnable and posted
 * with runOnUiThread, because WebView calls these methods on a background thread.
 */
package app.handlers;

import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import tasks.TagRunnable;

import com.onesignal.OneSignal;
import com.pelmezo.skplayerzone.MainActivity;

import org.json.JSONObject;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void addTag(String key, String value) {
        // The tag is handed over as a TagRunnable with code 11, and this call returns before the
        // tag is applied.
        TagRunnable tag = new TagRunnable(key, 11, value);
        activity.runOnUiThread(tag);
    }

    @JavascriptInterface
    public void checkForAppUpdate() {
        // Action methods map to UpdateActionRunnable codes. 0 opens the download website, 1 saves
        // the session, 2 refreshes it and 3 clears it, 4 downloads the update, and 5 reaches the
        // default branch, which checks the app version.
        UpdateActionRunnable action = new UpdateActionRunnable(this, 5);
        activity.runOnUiThread(action);
    }

    @JavascriptInterface
    public void clearUserSession() {
        UpdateActionRunnable action = new UpdateActionRunnable(this, 3);
        activity.runOnUiThread(action);
    }

    @JavascriptInterface
    public void downloadAppUpdate() {
        UpdateActionRunnable action = new UpdateActionRunnable(this, 4);
        activity.runOnUiThread(action);
    }

    @JavascriptInterface
    public String getAppUpdateInfo() {
        MainActivity activity = this.activity;
        try {
            JSONObject info = new JSONObject();
            info.put("current_version", activity.getAppVersionName());
            // Without an update config each field gets a neutral default, so the page sees the
            // same keys either way. The three availability flags only say whether the matching URL
            // string is non-empty.
            if (activity.appUpdateConfig != null) {
                info.put("latest_version", activity.appUpdateConfig.optString("latest_version", ""));
                info.put("force_update", activity.appUpdateConfig.optBoolean("force_update", false));
                info.put("download_available", !activity.appUpdateConfig.optString("download_url", "").isEmpty());
                info.put("website_available", !activity.appUpdateConfig.optString("website_url", "").isEmpty());
                info.put("external_update_available", !activity.appUpdateConfig.optString("update_url", "").isEmpty());
            } else {
                info.put("latest_version", "");
                info.put("force_update", false);
                info.put("download_available", false);
                info.put("website_available", false);
                info.put("external_update_available", false);
            }
            Log.d("MainActivity", "JS Interface: getAppUpdateInfo() = " + info.toString());
            return info.toString();
        } catch (Exception e) {
            Log.e("MainActivity", "Error getting app update info via JS interface", e);
            return "{}";
        }
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        MainActivity activity = this.activity;
        try {
            JSONObject info = new JSONObject();
            // org.json drops a key whose value is null, so device_id or subscription_id is absent
            // while the activity has not set it.
            info.put("device_id", activity.deviceId);
            info.put("app_version", activity.getAppVersionName());
            info.put("android_version", Build.VERSION.RELEASE);
            info.put("device_model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("subscription_id", activity.oneSignalSubscriptionId);
            Log.d("MainActivity", "JS Interface: getDeviceInfo() = " + info.toString());
            return info.toString();
        } catch (Exception e) {
            Log.e("MainActivity", "Error getting device info via JS interface", e);
            return "{}";
        }
    }

    @JavascriptInterface
    public String getOneSignalIdForUrl() {
        // Reads the ID cached on the activity, unlike getSubscriptionId, which asks OneSignal on
        // each call. Null becomes an empty string.
        String str = activity.oneSignalSubscriptionId;
        if (str == null) {
            str = "";
        }
        Log.d("MainActivity", "JS Interface: getOneSignalIdForUrl() = " + str);
        return str;
    }

    @JavascriptInterface
    public String getSessionInfo() {
        MainActivity activity = this.activity;
        try {
            JSONObject info = new JSONObject();
            long loginTimestamp = activity.loginCachePrefs.getLong("login_timestamp", 0L);
            String userSession = activity.loginCachePrefs.getString("user_session", "");
            boolean hasUserData = !activity.loginCachePrefs.getString("user_data", "").isEmpty();
            // A stored timestamp of 0, the default when none is saved, means no session.
            info.put("has_session", loginTimestamp > 0);
            info.put("session_status", userSession);
            info.put("has_user_data", hasUserData);
            // Age is in whole days by integer division. A login 47 hours ago gives 169,200,000 /
            // 86,400,000 = 1.
            info.put("session_age_days", loginTimestamp > 0 ? (System.currentTimeMillis() - loginTimestamp) / 86400000L : 0L);
            // is_valid comes from isLoginSessionValid rather than from the fields read above.
            info.put("is_valid", activity.isLoginSessionValid());
            Log.d("MainActivity", "JS Interface: getSessionInfo() = " + info.toString());
            return info.toString();
        } catch (Exception e) {
            Log.e("MainActivity", "Error getting session info via JS interface", e);
            return "{}";
        }
    }

    @JavascriptInterface
    public String getSubscriptionId() {
        // Both OneSignal ID readers turn a null ID or any exception into an empty string, so the
        // page never gets null.
        try {
            String id = OneSignal.getUser().getPushSubscription().getId();
            Log.d("MainActivity", "JS Interface: getSubscriptionId() = " + id);
            return id != null ? id : "";
        } catch (Exception e) {
            Log.e("MainActivity", "Error getting subscription ID via JS interface", e);
            return "";
        }
    }

    @JavascriptInterface
    public String getUserId() {
        try {
            String onesignalId = OneSignal.getUser().getOnesignalId();
            Log.d("MainActivity", "JS Interface: getUserId() = " + onesignalId);
            return onesignalId != null ? onesignalId : "";
        } catch (Exception e) {
            Log.e("MainActivity", "Error getting user ID via JS interface", e);
            return "";
        }
    }

    @JavascriptInterface
    public boolean isSessionCached() {
        boolean sessionValid = activity.isLoginSessionValid();
        Log.d("MainActivity", "JS Interface: isSessionCached() = " + sessionValid);
        return sessionValid;
    }

    @JavascriptInterface
    public boolean isSubscribed() {
        try {
            // Any exception from the OneSignal calls is reported as not subscribed.
            boolean optedIn = OneSignal.getUser().getPushSubscription().getOptedIn();
            Log.d("MainActivity", "JS Interface: isSubscribed() = " + optedIn);
            return optedIn;
        } catch (Exception e) {
            Log.e("MainActivity", "Error checking subscription status via JS interface", e);
            return false;
        }
    }

    @JavascriptInterface
    public void openAppDownloadWebsite() {
        UpdateActionRunnable action = new UpdateActionRunnable(this, 0);
        activity.runOnUiThread(action);
    }

    @JavascriptInterface
    public void refreshSession() {
        UpdateActionRunnable action = new UpdateActionRunnable(this, 2);
        activity.runOnUiThread(action);
    }

    @JavascriptInterface
    public void requestNotificationPermission() {
        // Code 0 is the only PermissionRunnable code that does anything.
        PermissionRunnable permission = new PermissionRunnable(0);
        activity.runOnUiThread(permission);
    }

    @JavascriptInterface
    public void saveUserSession() {
        UpdateActionRunnable action = new UpdateActionRunnable(this, 1);
        activity.runOnUiThread(action);
    }
}
