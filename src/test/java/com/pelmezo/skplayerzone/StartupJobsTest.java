/*
 * Covers how MainActivity gets its remote config: from the "app_config_cache" preferences while
 * fresh, or from an HTTP fetch answered by a local MockWebServer. If the fetch fails, returns an
 * error status or times out, a default applies instead. fetchConfig rebuilds the activity's fetch
 * path from its parts. A ConfigRequestState timeout on the main looper and a RemoteConfigCallback
 * on an OkHttp call share one boolean array; whichever runs first sets it and decides the outcome.
 * The static helpers here are also used by the other test classes in this package.
 */
package com.pelmezo.skplayerzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.handlers.RemoteConfigCallback;
import app.service.ConfigRequestState;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    /**
     * The base_url of the default config, which the tests see whenever a fetch fails, errors or
     * times out.
     */
    static final String DEFAULT_BASE = "https://app-portal-default.example/index.php";

    /** Stands in for the app's servers; started before each test and shut down after it. */
    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * Config with base_url, help_url and onesignal_app_id; callers put further keys on the
     * returned object.
     */
    static JSONObject config(String baseUrl) throws Exception {
        return new JSONObject()
                .put("base_url", baseUrl)
                .put("help_url", "https://portal.test/help.php")
                .put("onesignal_app_id", "test-app-id");
    }

    static MainActivity start(JSONObject cached) {
        return create(cached, true).get();
    }

    /** Creates MainActivity on a device with or without a connected network and a fresh cached config. */
    static ActivityController<MainActivity> create(JSONObject cached, boolean online) {
        // Network state, device id and cached config are set before create, so onCreate sees them.
        // A null cached leaves whatever config is already cached.
        AppHost.setNetworkConnected(online);
        AppHost.setDeviceId("device-1");
        if (cached != null) {
            AppHost.cacheConfig(cached.toString());
        }
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(AppHost.app(), MainActivity.class)).create();
    }

    /** Fetches url with the app's client and hands the answer to RemoteConfigCallback, as fetchRemoteConfig does. */
    static boolean[] fetchConfig(MainActivity main, String url, boolean refresh) {
        Handler handler = new Handler(Looper.getMainLooper());
        boolean[] done = {false};
        // done is shared by the timeout and the callback; the one that finds it still false takes
        // over, and the other one does nothing.
        ConfigRequestState timeout = new ConfigRequestState(main, done, refresh);
        // The timeout runs after 3000 ms of looper time unless the callback has already set
        // done[0].
        handler.postDelayed(timeout, 3000L);
        OkHttpClient client = MainActivity.buildHttpClient();
        client.newCall(new Request.Builder().url(url).build())
                .enqueue(new RemoteConfigCallback(main, done, handler, timeout, refresh));
        // Callers poll done[0] to learn that one side has finished.
        return done;
    }

    static String cachedConfig() {
        return AppHost.app().getSharedPreferences("app_config_cache", Context.MODE_PRIVATE)
                .getString("config_data", null);
    }

    static AlertDialog awaitDialog() {
        AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void freshCachedConfigIsUsedWithoutRequestAndExpiredOneIsNot() throws Exception {
        // A cached config younger than its lifetime is used at once: configLoaded is set without
        // any request.
        MainActivity main = start(config("https://portal.test/index.php"));
        assertTrue(main.configLoaded);
        assertEquals("https://portal.test/index.php", main.baseUrl);

        // Moving config_timestamp back 61 minutes expires the cache, so the next activity starts
        // without a loaded config.
        AppHost.app().getSharedPreferences("app_config_cache", Context.MODE_PRIVATE).edit()
                .putLong("config_timestamp", System.currentTimeMillis() - 61 * 60 * 1000L).commit();
        MainActivity expired = Robolectric.buildActivity(MainActivity.class).create().get();
        assertFalse(expired.configLoaded);
    }

    @Test
    public void fetchedConfigIsCachedAndParsedAndTheTimeoutStaysOut() throws Exception {
        MainActivity main = start(config("https://portal.test/index.php"));
        JSONObject fetched = config("https://new.test/index.php")
                .put("back_button_redirect", new JSONObject().put("game.php", "lobby.php"))
                .put("inapp_webview_urls_contain", new org.json.JSONArray().put("pay.test"))
                .put("app_settings", new JSONObject().put("enable_file_upload", false))
                .put("app_update", new JSONObject().put("latest_version", "2.0"));
        server.enqueue(new MockResponse().setBody(fetched.toString()));

        // The body is cached exactly as received, and each section lands in its own field:
        // back_button_redirect, inapp_webview_urls_contain, app_settings and app_update.
        boolean[] done = fetchConfig(main, server.url("/user-config.json").toString(), false);
        assertTrue(AppHost.runUntil(() -> done[0], 5000));
        assertEquals(fetched.toString(), cachedConfig());
        assertEquals("https://new.test/index.php", main.baseUrl);
        assertEquals("lobby.php", main.backButtonRedirects.getString("game.php"));
        assertEquals("pay.test", main.inAppWebviewUrlPatterns.get(0));
        assertFalse(main.appSettings.optBoolean("enable_file_upload", true));
        assertEquals("2.0", main.appUpdateConfig.getString("latest_version"));

        // Five more seconds pass the timeout's 3000 ms. It finds done[0] set and leaves the
        // fetched base URL alone.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("https://new.test/index.php", main.baseUrl);
    }

    @Test
    public void failureNon2xxAndTimeoutFallBackToTheDefaultConfigOnce() throws Exception {
        MainActivity main = start(config("https://portal.test/index.php"));

        // A 500 status is handled like a failed call, and the default config applies.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
        boolean[] done = fetchConfig(main, server.url("/user-config.json").toString(), true);
        assertTrue(AppHost.runUntil(() -> done[0], 5000));
        assertEquals(DEFAULT_BASE, main.baseUrl);
        // The marker shows whether anything applies the default a second time; the timeout finds
        // done[0] set and does not.
        main.baseUrl = "marker";
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("marker", main.baseUrl);

        // Nothing is expected to listen on port 1 of localhost, so the call fails and the default
        // applies.
        boolean[] failed = fetchConfig(main, "http://127.0.0.1:1/user-config.json", true);
        assertTrue(AppHost.runUntil(() -> failed[0], 5000));
        assertEquals(DEFAULT_BASE, main.baseUrl);

        main.baseUrl = "marker";
        // The headers are held back 500 ms of real time while the looper moves 3 s ahead. The
        // timeout wins, sets done and applies the default.
        server.enqueue(new MockResponse().setBody(config("https://late.test/index.php").toString())
                .setHeadersDelay(500, TimeUnit.MILLISECONDS));
        boolean[] late = fetchConfig(main, server.url("/user-config.json").toString(), true);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(late[0]);
        assertEquals(DEFAULT_BASE, main.baseUrl);
        // Waits for the request to reach the server and lets time pass for the late answer. That
        // answer must not replace the default the timeout already applied.
        server.takeRequest(5, TimeUnit.SECONDS);
        AppHost.runUntil(() -> false, 1000);
        assertEquals(DEFAULT_BASE, main.baseUrl);
    }

    @Test
    public void backgroundUpdateAppliesOnlyAChangedConfig() throws Exception {
        JSONObject cached = config("https://portal.test/index.php");
        AppHost.setNetworkConnected(true);
        AppHost.cacheConfig(cached.toString());
        Intent fromSplash = new Intent(AppHost.app(), MainActivity.class).putExtra("background_config_update", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromSplash).create().get();
        assertEquals("https://portal.test/index.php", main.baseUrl);

        // The same config as the cached one leaves the cache unchanged.
        new tasks.TagRunnable(main, 9, cached.toString()).run();
        assertEquals(cached.toString(), cachedConfig());

        String changed = config("https://moved.test/index.php").toString();
        // A different config replaces the cache and is applied to the activity at once.
        new tasks.TagRunnable(main, 9, changed).run();
        assertEquals(changed, cachedConfig());
        assertEquals("https://moved.test/index.php", main.baseUrl);
    }

    @Test
    public void resumeRefreshesAndANewBaseUrlReloadsThePage() throws Exception {
        MainActivity main = start(config("https://portal.test/index.php"));
        main.webView.loadUrl("https://portal.test/index.php");
        server.enqueue(new MockResponse().setBody(config("https://moved.test/index.php").toString()));
        // A refresh that brings a new base URL reloads the page from that URL, with the query
        // parameters appended.
        boolean[] done = fetchConfig(main, server.url("/user-config.json").toString(), true);
        assertTrue(AppHost.runUntil(() -> done[0], 5000));
        assertTrue(AppHost.loadedUrl(main).startsWith("https://moved.test/index.php?"));

        // onResume fetches again; the config host cannot be reached here, so the default applies.
        AppHost.cacheConfig(config("https://portal.test/index.php").toString());
        MainActivity resumed = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        assertTrue(AppHost.runUntil(() -> DEFAULT_BASE.equals(resumed.baseUrl), 10000));
    }
}
