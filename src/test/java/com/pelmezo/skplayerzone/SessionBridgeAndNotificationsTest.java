/*
 * Drives MainActivity's JavaScript bridge and OneSignal hooks, using a ready activity from
 * WebViewJobsTest and configs from StartupJobsTest. Tests read the "OneSignalInterface" object the
 * activity registers on its WebView. They then check toasts, the "user_login_cache" preferences,
 * CookieManager and the URL the WebView last loaded. The SDK's push subscription model outlives
 * each test, so assignSubscriptionId remembers its first id and the @After method writes it back.
 * Notification taps start the SDK's own NotificationOpenedActivity with a built payload, so the
 * activity's click listener runs through the SDK.
 */
package com.pelmezo.skplayerzone;

import static com.pelmezo.skplayerzone.StartupJobsTest.config;
import static com.pelmezo.skplayerzone.StartupJobsTest.create;
import static com.pelmezo.skplayerzone.WebViewJobsTest.BASE;
import static com.pelmezo.skplayerzone.WebViewJobsTest.loginCache;
import static com.pelmezo.skplayerzone.WebViewJobsTest.ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import app.handlers.JsBridge;

import com.onesignal.OneSignal;
import com.onesignal.common.modeling.Model;
import com.onesignal.notifications.activities.NotificationOpenedActivity;
import com.onesignal.user.internal.PushSubscription;
import com.onesignal.user.internal.UserManager;
import com.onesignal.user.state.UserChangedState;
import com.onesignal.user.state.UserState;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import service.SubscriptionIdChecker;

@RunWith(RobolectricTestRunner.class)
public class SessionBridgeAndNotificationsTest {

    /**
     * The push model's id before this test first changed it; null means nothing has to be put
     * back.
     */
    private String sdkIdBefore;

    /** The SDK's push subscription model, whose id OneSignal's backend assigns. */
    private static Model pushModel() {
        // Casts to the SDK's internal PushSubscription to reach its Model, whose id the tests
        // overwrite.
        return ((PushSubscription) OneSignal.getUser().getPushSubscription()).getModel();
    }

    /** Gives the push subscription an id as the backend would; the SDK lives across tests, so it is put back. */
    private void assignSubscriptionId(String id) {
        // Only the first call saves the id, so a second assignment in one test cannot overwrite
        // the value to restore.
        if (sdkIdBefore == null) {
            sdkIdBefore = pushModel().getId();
        }
        pushModel().setId(id);
        // Runs pending main-looper work so anything the id change posted there has run before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void restoreSubscriptionId() {
        if (sdkIdBefore != null) {
            pushModel().setId(sdkIdBefore);
        }
    }

    private static JsBridge bridge(MainActivity main) {
        // Reads back the object registered under the name "OneSignalInterface"; the cast fails if
        // anything other than a JsBridge was registered.
        return (JsBridge) shadowOf(main.webView).getJavascriptInterface("OneSignalInterface");
    }

    @Test
    public void sessionBridgeSavesRefreshesReportsAndClears() throws Exception {
        MainActivity main = ready(config(BASE));
        JsBridge bridge = bridge(main);
        // Before any cookie is saved there is no cached session, and refreshSession only shows a
        // toast.
        assertFalse(bridge.isSessionCached());
        bridge.refreshSession();
        assertEquals("No active session found", ShadowToast.getTextOfLatestToast());

        CookieManager.getInstance().setCookie(BASE, "auth_token=xyz");
        // saveUserSession evaluates JavaScript on the page and finishes in the callback. Answering
        // with an empty JSON string lets it store the cookie it reads from CookieManager.
        bridge.saveUserSession();
        shadowOf(main.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertEquals("auth_token=xyz", loginCache().getString("user_cookies", null));
        assertTrue(bridge.isSessionCached());
        JSONObject info = new JSONObject(bridge.getSessionInfo());
        assertTrue(info.getBoolean("has_session"));
        assertEquals("active", info.getString("session_status"));
        assertTrue(info.getBoolean("is_valid"));

        // A login timestamp five days back gives a session_age_days of 5, whole days since the
        // login.
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(5);
        loginCache().edit().putLong("login_timestamp", old).commit();
        assertEquals(5, new JSONObject(bridge.getSessionInfo()).getLong("session_age_days"));
        // Refreshing an existing session moves login_timestamp forward to now.
        bridge.refreshSession();
        assertEquals("Session refreshed", ShadowToast.getTextOfLatestToast());
        assertTrue(loginCache().getLong("login_timestamp", 0) > old);

        // Clearing removes the cookies from both the preferences and CookieManager, after which no
        // session is reported.
        bridge.clearUserSession();
        assertEquals("Session cleared successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(loginCache().contains("user_cookies"));
        assertNull(CookieManager.getInstance().getCookie(BASE));
        assertFalse(bridge.isSessionCached());
        assertFalse(new JSONObject(bridge.getSessionInfo()).getBoolean("has_session"));
    }

    @Test
    public void resumeExtendsAValidSession() throws Exception {
        // Resuming the activity moves the timestamp of a cached active session, here ten days old,
        // forward.
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10);
        loginCache().edit().putString("user_session", "active").putLong("login_timestamp", old).commit();
        create(config(BASE), true).start().resume();
        assertTrue(loginCache().getLong("login_timestamp", 0) > old);
    }

    @Test
    public void deviceAndUpdateInfoDescribeTheDeviceAndTheConfig() throws Exception {
        MainActivity main = ready(config(BASE));
        JsBridge bridge = bridge(main);
        // getOneSignalIdForUrl turns a null subscription id into an empty string and otherwise
        // passes the id through.
        main.oneSignalSubscriptionId = null;
        assertEquals("", bridge.getOneSignalIdForUrl());
        main.oneSignalSubscriptionId = "sub-1";
        assertEquals("sub-1", bridge.getOneSignalIdForUrl());
        JSONObject device = new JSONObject(bridge.getDeviceInfo());
        // device-1 is the device id set by StartupJobsTest.create before the activity was created.
        assertEquals("device-1", device.getString("device_id"));
        assertEquals("1.0", device.getString("app_version"));
        assertEquals("sub-1", device.getString("subscription_id"));

        // With no update config loaded, the update info has an empty latest_version and offers no
        // download.
        JSONObject none = new JSONObject(bridge.getAppUpdateInfo());
        assertEquals("", none.getString("latest_version"));
        assertFalse(none.getBoolean("download_available"));
        // A download_url alone marks a download as available. website_available stays false
        // without a website_url, and external_update_available is false as well.
        main.appUpdateConfig = new JSONObject().put("latest_version", "2.0").put("force_update", true)
                .put("download_url", "https://portal.test/app.apk");
        JSONObject update = new JSONObject(bridge.getAppUpdateInfo());
        assertEquals("1.0", update.getString("current_version"));
        assertEquals("2.0", update.getString("latest_version"));
        assertTrue(update.getBoolean("force_update"));
        assertTrue(update.getBoolean("download_available"));
        assertFalse(update.getBoolean("website_available"));
        assertFalse(update.getBoolean("external_update_available"));
    }

    @Test
    public void updateBridgeChecksDownloadsAndOpensTheWebsiteOrSaysWhatIsMissing() throws Exception {
        MainActivity main = ready(config(BASE));
        JsBridge bridge = bridge(main);
        // Both update actions stop at a toast while appUpdateConfig is null.
        bridge.downloadAppUpdate();
        assertEquals("Update config not loaded", ShadowToast.getTextOfLatestToast());
        bridge.openAppDownloadWebsite();
        assertEquals("Update config not loaded", ShadowToast.getTextOfLatestToast());

        // A download_url with no scheme is rejected. With no website_url, the website action has
        // nothing to open.
        main.appUpdateConfig = new JSONObject().put("download_url", "example.com/ghjfesk.apk");
        bridge.downloadAppUpdate();
        assertEquals("Download URL not available", ShadowToast.getTextOfLatestToast());
        bridge.openAppDownloadWebsite();
        assertEquals("Download website not configured", ShadowToast.getTextOfLatestToast());

        // With a full URL, the download is handed to DownloadManager as one request and
        // website_url is opened through an activity intent. With min_required_version_code 5,
        // checkForAppUpdate shows the forced-update dialog.
        main.appUpdateConfig = new JSONObject().put("download_url", "https://portal.test/app.apk")
                .put("website_url", "https://portal.test/download").put("min_required_version_code", 5);
        bridge.downloadAppUpdate();
        DownloadManager downloads = main.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // Clears earlier started activities so the next one read is the website intent.
        shadowOf(main).clearNextStartedActivities();
        bridge.openAppDownloadWebsite();
        assertEquals("https://portal.test/download", shadowOf(main).getNextStartedActivity().getDataString());
        bridge.checkForAppUpdate();
        assertEquals(main.getString(R.string.update_forced_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void oneSignalBridgeReadsTheSubscriptionAddsTagsAndAsksForPermission() throws Exception {
        MainActivity main = ready(config(BASE));
        JsBridge bridge = bridge(main);
        // Before the push model has an id, the bridge reports an empty subscription id and not
        // subscribed. getUserId passes the SDK's OneSignal id through.
        assertEquals("", bridge.getSubscriptionId());
        assertFalse(bridge.isSubscribed());
        assertEquals(OneSignal.getUser().getOnesignalId(), bridge.getUserId());
        assignSubscriptionId("sub-9");
        assertEquals("sub-9", bridge.getSubscriptionId());

        // addTag writes straight to the SDK user's tags.
        bridge.addTag("level", "7");
        assertEquals("7", OneSignal.getUser().getTags().get("level"));

        ShadowLog.clear();
        // requestNotificationPermission is checked through the SDK's own log line naming
        // NotificationsManager.requestPermission().
        bridge.requestNotificationPermission();
        assertTrue(ShadowLog.getLogsForTag("OneSignal").stream()
                .anyMatch(log -> log.msg.contains("NotificationsManager.requestPermission()")));
    }

    @Test
    public void subscriptionObserversStoreTheNewIdAndReloadTheSite() throws Exception {
        // A first activity is created, granted permissions and destroyed before the live one
        // starts. Its subscription id must not follow the change, so a destroyed activity's
        // observers no longer update it.
        ActivityController<MainActivity> gone = create(config(BASE), true);
        AppHost.grantRequestedPermissions(gone.get());
        gone.destroy();
        MainActivity main = ready(config(BASE));
        assignSubscriptionId("sub-9");
        // The id reaches the activity asynchronously, so the test waits on AppHost.runUntil with a
        // 2000 ms bound.
        assertTrue(AppHost.runUntil(() -> "sub-9".equals(main.oneSignalSubscriptionId), 2000));
        assertNotEquals("sub-9", gone.get().oneSignalSubscriptionId);
        // Once the id is known, onesignal_id comes first in the query, ahead of device_id,
        // app_session and app_version.
        String withId = BASE + "?onesignal_id=sub-9&device_id=device-1&app_session=1&app_version=1.0";
        assertEquals(withId, AppHost.loadedUrl(main));

        // Clears the stored id and blanks the page, then fires a user state change through the
        // SDK's own notifier. The activity's user observer reads sub-9 from the SDK again and
        // reloads the site with it.
        main.oneSignalSubscriptionId = null;
        main.webView.loadUrl("about:blank");
        UserChangedState state = new UserChangedState(new UserState("os-1", ""));
        ((UserManager) OneSignal.getUser()).getChangeHandlersNotifier().fire(observer -> {
            observer.onUserStateChange(state);
            return Unit.INSTANCE;
        });
        assertEquals("sub-9", main.oneSignalSubscriptionId);
        assertEquals(withId, AppHost.loadedUrl(main));
    }

    @Test
    public void subscriptionCheckerPollsUntilAnIdAppearsOrTheTimeLimitPasses() throws Exception {
        MainActivity main = ready(config(BASE));
        // Seven seconds of looper time pass before the id appears. The checker started with the
        // activity must still be polling afterwards, which the next steps rely on.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assignSubscriptionId("sub-9");
        AppHost.runUntil(() -> "sub-9".equals(main.oneSignalSubscriptionId), 2000);
        // With the id cleared and the page blanked, two more seconds let the checker read sub-9
        // again and reload the site with it.
        main.oneSignalSubscriptionId = null;
        main.webView.loadUrl("about:blank");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("sub-9", main.oneSignalSubscriptionId);
        assertTrue(AppHost.loadedUrl(main).contains("onesignal_id=sub-9"));

        // Restores the model's earlier id, so the two checkers below find no new id to pick up.
        pushModel().setId(sdkIdBefore);
        Handler handler = new Handler(Looper.getMainLooper());
        // A checker started now finds no id and posts itself again on the handler.
        SubscriptionIdChecker recent = new SubscriptionIdChecker(main, System.currentTimeMillis(), handler);
        recent.run();
        assertTrue(handler.hasCallbacks(recent));
        // A checker started LIMIT_MS ago has reached its time limit and does not post itself
        // again.
        SubscriptionIdChecker late = new SubscriptionIdChecker(main,
                System.currentTimeMillis() - SubscriptionIdChecker.LIMIT_MS, handler);
        late.run();
        assertFalse(handler.hasCallbacks(late));
    }

    @Test
    public void notificationTapWithOpenPageLoadsThatPage() throws Exception {
        MainActivity main = ready(config(BASE));
        String before = AppHost.loadedUrl(main);
        ShadowLog.clear();
        // A dismiss action logs the additional data but leaves the loaded page as it was.
        tap(new JSONObject().put("action", "dismiss").put("page", "news.php"));
        assertTrue(AppHost.runUntil(() -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.startsWith("Notification clicked with additional data")), 5000));
        assertEquals(before, AppHost.loadedUrl(main));

        tap(new JSONObject().put("action", "open_page").put("page", "news.php"));
        assertTrue(AppHost.runUntil(() -> "https://portal.test/news.php".equals(AppHost.loadedUrl(main)), 5000));
    }

    /** Taps a OneSignal notification whose additional data is a: the SDK's opened activity hands it to the listeners. */
    private static void tap(JSONObject a) throws Exception {
        // Builds the payload the SDK's NotificationOpenedActivity reads: a custom object, as a
        // string, with an id under i and the additional data under a. The id comes from a's hash,
        // so the two taps above carry different ids.
        JSONObject custom = new JSONObject().put("i", "n-" + a.hashCode()).put("a", a);
        Intent open = new Intent(AppHost.app(), NotificationOpenedActivity.class)
                .putExtra("onesignalData", new JSONObject().put("custom", custom.toString()).put("alert", "Hi").toString())
                .putExtra("androidNotificationId", 1);
        // Creating the activity is enough for the SDK to handle the open and call the registered
        // click listeners.
        Robolectric.buildActivity(NotificationOpenedActivity.class, open).create();
    }
}
