/*
 * Exercises MainActivity's WebView: what it loads at start, how its WebViewClient routes
 * navigation and errors, and the saved login session. It also covers offline handling, the back
 * key and the file chooser. ready and the StartupJobsTest helpers create the activity with a
 * cached config. The site loads only once AppHost grants the permissions the activity requested,
 * and AppHost.loadedUrl reads what the WebView was last asked to load. request builds
 * WebResourceRequest objects so the clients can be called directly, without a page.
 */
package com.pelmezo.skplayerzone;

import static com.pelmezo.skplayerzone.StartupJobsTest.config;
import static com.pelmezo.skplayerzone.StartupJobsTest.create;
import static com.pelmezo.skplayerzone.StartupJobsTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import app.handlers.ConnectionBridge;
import app.handlers.JsBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {

    /**
     * Base URL of the test config; the URLs the activity loads add query parameters to it.
     */
    static final String BASE = "https://portal.test/index.php";

    /** Starts MainActivity with a cached config and grants its permissions, so the site loads. */
    static MainActivity ready(JSONObject config) {
        MainActivity main = start(config);
        AppHost.grantRequestedPermissions(main);
        return main;
    }

    /**
     * Preferences where the activity keeps the login: user_cookies, user_session, user_data and
     * login_timestamp.
     */
    static SharedPreferences loginCache() {
        return AppHost.app().getSharedPreferences("user_login_cache", Context.MODE_PRIVATE);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; every other method describes a plain GET made
        // with a user gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void siteLoadsWithBridgesParametersAndTheCachedLogin() throws Exception {
        // A one-day-old cached login, well inside the 30-day limit checked in the next test.
        loginCache().edit().putString("user_cookies", "session_id=abc")
                .putString("user_session", "active")
                .putLong("login_timestamp", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)).commit();
        MainActivity main = start(config(BASE));
        // Nothing loads until the requested permissions are granted.
        assertNull(AppHost.loadedUrl(main));
        AppHost.grantRequestedPermissions(main);

        assertTrue(shadowOf(main.webView).getJavascriptInterface("OneSignalInterface") instanceof JsBridge);
        assertTrue(shadowOf(main.webView).getJavascriptInterface("Android") instanceof ConnectionBridge);
        assertTrue(main.webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, main.webView.getSettings().getMixedContentMode());
        // With no subscription id yet, the query carries only device_id, app_session and
        // app_version.
        assertEquals(BASE + "?device_id=device-1&app_session=1&app_version=1.0", AppHost.loadedUrl(main));
        // The cached cookies are written back into CookieManager for the base URL.
        assertTrue(CookieManager.getInstance().getCookie(BASE).contains("session_id=abc"));

        main.oneSignalSubscriptionId = "sub-1";
        // Once the id is known, loadWebsite puts onesignal_id ahead of the other parameters.
        main.loadWebsite();
        assertEquals(BASE + "?onesignal_id=sub-1&device_id=device-1&app_session=1&app_version=1.0",
                AppHost.loadedUrl(main));
    }

    @Test
    public void loginOlderThanThirtyDaysIsCleared() throws Exception {
        // At 31 days the login is past the limit, so start-up removes the cookies from both the
        // preferences and CookieManager.
        loginCache().edit().putString("user_cookies", "session_id=old")
                .putLong("login_timestamp", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)).commit();
        ready(config(BASE));
        assertFalse(loginCache().contains("user_cookies"));
        assertNull(CookieManager.getInstance().getCookie(BASE));
    }

    @Test
    public void notificationPageAndDeepLinkReplaceIndexPhp() throws Exception {
        AppHost.cacheConfig(config(BASE).toString());
        // The custom extra carries the page and an actionId. The actionId is copied to the
        // onesignal_action extra, and news.php replaces index.php in the base URL.
        Intent notification = new Intent(AppHost.app(), MainActivity.class)
                .putExtra("custom", "{\"a\":{\"page\":\"news.php\",\"actionId\":\"read\"}}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, notification).create().get();
        assertEquals("read", main.getIntent().getStringExtra("onesignal_action"));
        AppHost.grantRequestedPermissions(main);
        assertEquals("https://portal.test/news.php", AppHost.loadedUrl(main));

        // A deep link on the base host is loaded exactly as given, with no parameters added.
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.test/games/play.php?id=7"));
        MainActivity linked = Robolectric.buildActivity(MainActivity.class, deepLink).create().get();
        AppHost.grantRequestedPermissions(linked);
        assertEquals("https://portal.test/games/play.php?id=7", AppHost.loadedUrl(linked));

        // An activity that is already running takes the link through onNewIntent and loads it.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class,
                new Intent(AppHost.app(), MainActivity.class)).create();
        AppHost.grantRequestedPermissions(running.get());
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.test/games/play.php?id=8")));
        assertEquals("https://portal.test/games/play.php?id=8", AppHost.loadedUrl(running.get()));
    }

    @Test
    public void navigationStaysInAppForPatternsAndTheBaseOriginAndOpensOthersOutside() throws Exception {
        MainActivity main = ready(config(BASE).put("inapp_webview_urls_contain",
                new org.json.JSONArray().put("pay.test/checkout")));
        WebViewClient client = shadowOf(main.webView).getWebViewClient();
        shadowOf(main).clearNextStartedActivities();

        assertFalse(client.shouldOverrideUrlLoading(main.webView, request("https://www.pay.test/checkout/1", true)));
        // Other pages on the base origin load normally and start no activity.
        assertFalse(client.shouldOverrideUrlLoading(main.webView, request("https://portal.test/games.php", true)));
        assertNull(shadowOf(main).getNextStartedActivity());

        // The base page without onesignal_id is stopped and reloaded with the parameters added
        // after its own query with &, giving ?tab=2&device_id=....
        assertTrue(client.shouldOverrideUrlLoading(main.webView, request("https://portal.test/index.php?tab=2", true)));
        String withParams = AppHost.loadedUrl(main);
        assertEquals("https://portal.test/index.php?tab=2&device_id=device-1&app_session=1&app_version=1.0", withParams);
        // Once the id is known, a URL already carrying onesignal_id is let through, so the rewrite
        // is not applied twice.
        main.oneSignalSubscriptionId = "sub-1";
        assertFalse(client.shouldOverrideUrlLoading(main.webView,
                request("https://portal.test/index.php?onesignal_id=sub-1", true)));

        // Any other URL is stopped and opened outside the app with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, request("https://pay.test/other", true)));
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://pay.test/other", outside.getDataString());
    }

    @Test
    public void finishedLoginPageSavesTheSessionAfterOneSecond() throws Exception {
        MainActivity main = ready(config(BASE));
        // The cookie is set on the login page's URL on the base host, where the save reads it
        // from.
        CookieManager.getInstance().setCookie("https://portal.test/login.php", "auth_token=xyz");
        main.webView.loadUrl("https://portal.test/login.php");
        // onPageFinished on a login page schedules the save one second later: at 999 ms no script
        // has been evaluated, and at 1000 ms it has.
        shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, "https://portal.test/login.php");
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(main.webView).getLastEvaluatedJavascriptCallback());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);

        ValueCallback<String> userData = shadowOf(main.webView).getLastEvaluatedJavascriptCallback();
        // The script's value arrives as a JSON-encoded string, quoted and escaped, and the
        // activity stores it decoded as {"name":"sam"}.
        userData.onReceiveValue("\"{\\\"name\\\":\\\"sam\\\"}\"");
        assertEquals("auth_token=xyz", loginCache().getString("user_cookies", null));
        assertEquals("{\"name\":\"sam\"}", loginCache().getString("user_data", null));
        assertEquals("active", loginCache().getString("user_session", null));
        // Saving also marks the session active, after which isLoginSessionValid is true.
        assertTrue(main.isLoginSessionValid());
    }

    @Test
    public void mainFrameErrorsReloadOnlineAndLoadTheOfflinePageOffline() throws Exception {
        MainActivity main = ready(config(BASE));
        WebViewClient client = shadowOf(main.webView).getWebViewClient();
        WebResourceError lookup = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a subresource is ignored. An error on the main frame while online reloads
        // the page once within two seconds.
        client.onReceivedError(main.webView, request("https://portal.test/img.png", false), lookup);
        client.onReceivedError(main.webView, request(BASE, true), lookup);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());

        // Offline, the same main-frame error loads the bundled offline page instead of reloading.
        AppHost.setNetworkConnected(false);
        client.onReceivedError(main.webView, request(BASE, true), lookup);
        assertEquals("file:///android_asset/offline.html", AppHost.loadedUrl(main));
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());
    }

    @Test
    public void offlineStartShowsTheOfflinePageOnceAndTheSiteReturnsWithTheNetwork() throws Exception {
        // Starting offline loads the offline page and shows one toast; calling loadOfflineGame
        // again shows no second toast.
        MainActivity main = create(config(BASE), false).get();
        AppHost.grantRequestedPermissions(main);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("file:///android_asset/offline.html", AppHost.loadedUrl(main));
        assertEquals("No internet connection - Loading offline game", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        main.loadOfflineGame();
        assertEquals(toasts, ShadowToast.shownToastCount());

        // The "Android" bridge reports offline and the configured base URL; while still offline,
        // checkConnection only shows a toast.
        ConnectionBridge bridge = (ConnectionBridge) shadowOf(main.webView).getJavascriptInterface("Android");
        assertFalse(bridge.isOnline());
        assertEquals(BASE, bridge.getBaseUrl());
        bridge.checkConnection();
        assertEquals("Still no internet connection", ShadowToast.getTextOfLatestToast());

        // onAvailable from the registered network callback marks the network as up and reloads the
        // site with its parameters.
        AppHost.setNetworkConnected(true);
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback watcher = shadowOf(cm).getNetworkCallbacks().iterator().next();
        watcher.onAvailable(cm.getActiveNetwork());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(main.networkAvailable);
        assertTrue(bridge.isOnline());
        assertEquals(BASE + "?device_id=device-1&app_session=1&app_version=1.0", AppHost.loadedUrl(main));

        // onLost brings the offline page back within three seconds.
        AppHost.setNetworkConnected(false);
        watcher.onLost(cm.getActiveNetwork());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(main.networkAvailable);
        assertEquals("file:///android_asset/offline.html", AppHost.loadedUrl(main));

        // With the network back, checkConnection itself loads the site.
        AppHost.setNetworkConnected(true);
        bridge.checkConnection();
        assertEquals("Connection detected - Loading website", ShadowToast.getTextOfLatestToast());
        assertEquals(BASE + "?device_id=device-1&app_session=1&app_version=1.0", AppHost.loadedUrl(main));
    }

    @Test
    public void backKeyRedirectsThenGoesBackThenNeedsTwoPressesToExit() throws Exception {
        MainActivity main = create(config(BASE).put("back_button_redirect",
                new JSONObject().put("game.php", "lobby.php")), true).start().get();
        AppHost.grantRequestedPermissions(main);
        // The back_button_redirect key game.php matches this path despite the query and fragment,
        // and lobby.php is loaded at the origin root.
        main.webView.loadUrl("https://portal.test/games/game.php?id=3#top");
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://portal.test/lobby.php", AppHost.loadedUrl(main));

        // With history and no redirect match, back goes back in the WebView.
        shadowOf(main.webView).setCanGoBack(true);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(main.webView).getGoBackInvocations());

        // With no history, the first press only shows a toast. Two seconds later that press no
        // longer counts, so the next one shows the toast again, and only the press right after it
        // finishes the activity.
        shadowOf(main.webView).setCanGoBack(false);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(main.isFinishing());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void fileChooserAnswersThePageOnceAndNotWhenUploadIsOff() throws Exception {
        // app_settings is an empty object, so file upload is on and appSettings exists to be
        // changed at the end of the test.
        MainActivity main = create(config(BASE).put("app_settings", new JSONObject()), true).start().get();
        AppHost.grantRequestedPermissions(main);
        WebChromeClient chrome = shadowOf(main.webView).getWebChromeClient();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        List<Uri[]> answers = new ArrayList<>();
        Uri a = Uri.parse("content://media/1");
        Uri b = Uri.parse("content://media/2");

        // Returning true means the activity took the request and started a picker for the accepted
        // type.
        assertTrue(chrome.onShowFileChooser(main.webView, answers::add, params));
        Intent picker = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        Intent picked = new Intent();
        // A multi-select result in ClipData answers the page with every item, in order.
        picked.setClipData(new ClipData("files", new String[]{"image/*"}, new ClipData.Item(a)));
        picked.getClipData().addItem(new ClipData.Item(b));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picked);
        // A second result for the same request is ignored; the page's callback gets only one
        // answer.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(a));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{a, b}, answers.get(0));

        // A single pick arrives in the result's data and is answered as a one-element array.
        chrome.onShowFileChooser(main.webView, answers::add, params);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, answers.get(1));

        // A cancelled pick answers the page with null.
        chrome.onShowFileChooser(main.webView, answers::add, params);
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
        // Drains the started activities so the final check sees only what the disabled case
        // starts.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            continue;
        }

        // With enable_file_upload false, the chooser is declined and no picker starts.
        main.appSettings.put("enable_file_upload", false);
        assertFalse(chrome.onShowFileChooser(main.webView, answers::add, params));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
