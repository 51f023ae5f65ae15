/*
 * Hosts a configurable WebView shell whose startup is a chain of steps, each calling the next.
 * JSON config, cached or fetched, is parsed into the activity's fields, then come an optional
 * device ban request, an app version check, OneSignal listeners and runtime permissions, and
 * finally WebView setup and the page load. Config and login cookies with their timestamps persist
 * in two SharedPreferences files. Network callbacks, resume events, notification or deep-link
 * intents and config refreshes later re-enter the same fields and methods. A self-update path
 * downloads an APK with DownloadManager, compares its signatures with the installed app and opens
 * the system installer.
 */
package com.pelmezo.skplayerzone

import app.service.ConnectivityAndDownloadReceiver
import app.service.ConfigRequestState
import okhttp3.Request
import service.SubscriptionIdChecker
import app.handlers.ActivityCallbacks
import app.handlers.AppChromeClient
import app.handlers.AppWebViewClient
import app.handlers.ConnectionBridge
import app.handlers.HelpDialogClickListener
import app.handlers.JsBridge
import app.handlers.LaterClickListener
import app.handlers.MainActivityTask
import app.handlers.NetworkWatcher
import app.handlers.NotificationClickHandler
import app.handlers.PushSubscriptionObserver
import app.handlers.RemoteConfigCallback
import app.handlers.UpdateDialogClickListener
import app.handlers.UserStateObserver
import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.app.DownloadManager
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.activity.ComponentActivity
import app.handlers.BackPressHandler
import androidx.activity.result.contract.ActivityResultContracts
import com.onesignal.OneSignal
import app.handlers.UserDataCallback
import java.io.File
import java.util.ArrayList
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    // File chooser variables
    @JvmField
    var fileChooserCallback: ValueCallback<Array<Uri?>>? = null
    /**
     * Registered in onCreate; the result of any launch is delivered to ActivityCallbacks.
     */
    @JvmField
    var permissionLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * ANDROID_ID read in onCreate. It may be null, and the ban check and buildUrlWithParams both
     * skip it when it is null or empty.
     */
    @JvmField
    var deviceId: String? = null
    /**
     * Filled from the SDK by initOneSignalAndPermissions or buildUrlWithParams. parseConfig resets
     * it to null when the configured app id changes. It is sent as onesignal_id only on index.php
     * URLs.
     */
    @JvmField
    var oneSignalSubscriptionId: String? = null
    @JvmField
    var doubleBackToExitPressedOnce = false
    @JvmField
    var connectivityManager: ConnectivityManager? = null
    @JvmField
    var networkCallback: NetworkWatcher? = null
    /**
     * Starts true and is overwritten by setupNetworkMonitoring. onNetworkRestored and
     * onNetworkLost act only when it flips, so repeated callbacks of the same kind do nothing.
     */
    @JvmField
    var networkAvailable = true
    /**
     * Keeps loadOfflineGame from loading the asset page twice. onNetworkRestored clears it before
     * scheduling its delayed task.
     */
    @JvmField
    var offlineGameLoaded = false
    /**
     * Entry page of the site. If it lacks an index.php segment, notification pages leave it
     * unchanged and buildUrlWithParams adds no parameters.
     */
    @JvmField
    var baseUrl: String? = null
    @JvmField
    var helpUrl: String? = null
    /**
     * Empty, never null, after parseConfig or applyDefaultConfig; empty means startInitSequence
     * skips the ban request.
     */
    @JvmField
    var banCheckUrl: String? = null
    /**
     * Null when the config has no onesignal_app_id. parseConfig compares it with the next value to
     * detect a change.
     */
    @JvmField
    var oneSignalAppId: String? = null
    /**
     * Replaced wholesale on every parseConfig, even with null. applyBackgroundConfig replaces it
     * only when the new config carries the object.
     */
    @JvmField
    var backButtonRedirects: JSONObject? = null
    /**
     * Rebuilt as a fresh list on every parseConfig, so patterns dropped from the config disappear.
     * applyBackgroundConfig leaves it alone.
     */
    @JvmField
    var inAppWebviewUrlPatterns: ArrayList<String?>? = null
    /**
     * Null until config is parsed, and null again if a config has no app_settings. cachedConfig
     * and showLoadingIndicator then fall back to 60 minutes and a hidden spinner.
     */
    @JvmField
    var appSettings: JSONObject? = null
    /**
     * When null, checkAppVersion skips straight to the next step. showUpdateDialog dereferences
     * it, which is safe only because checkAppVersion calls it after its own null check.
     */
    @JvmField
    var appUpdateConfig: JSONObject? = null
    @JvmField
    var downloadManager: DownloadManager? = null
    /**
     * Id returned by the last DownloadManager enqueue; starts at 0.
     */
    @JvmField
    var downloadId: Long = 0
    /**
     * At most one instance stays registered at a time: startApkDownload unregisters the previous
     * one before registering a new one, and onDestroy unregisters it.
     */
    @JvmField
    var downloadReceiver: ConnectivityAndDownloadReceiver? = null
    /**
     * Holds config_data and config_timestamp, written together by cacheConfig and read by
     * cachedConfig.
     */
    @JvmField
    var configCachePrefs: SharedPreferences? = null
    /**
     * Holds user_cookies, login_timestamp and user_session. clearLoginCache wipes every key in
     * this file.
     */
    @JvmField
    var loginCachePrefs: SharedPreferences? = null

    // UI Components
    @JvmField
    var webView: WebView? = null
    @JvmField
    var loadingIndicator: ProgressBar? = null
    /**
     * onCreate aborts if any of the four views is missing. Code after that check uses them with !!
     * and no further null checks.
     */
    @JvmField
    var statusText: TextView? = null
    @JvmField
    var actionButton: Button? = null
    /**
     * Set true by parseConfig, on success or JSON failure, and by the error fallback in
     * fetchRemoteConfig; nothing in this class resets it. setupWebView, loadWebsite, onResume and
     * applyBackgroundConfig each refuse or branch until it is true.
     */
    @JvmField
    var configLoaded = false
    /**
     * Read only by loadWebsite, which refuses to load while it is true. showBanDialog does not set
     * it.
     */
    @JvmField
    var deviceBanned = false // Track ban status globally

    // OneSignal observers, removed again in onDestroy
    val userStateObserver = UserStateObserver(this)
    val pushSubscriptionObserver = PushSubscriptionObserver(this)
    val notificationClickHandler = NotificationClickHandler(this)

    /**
     * Wires listeners, prefs and views, then starts the config step. Everything after config
     * loading may run through async callbacks, so this method can return before the WebView has a
     * page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            Log.d(TAG, "MainActivity onCreate started")

            Log.d(TAG, "=== OPTIMIZING FOR OLDER DEVICES ===")
            try {
                // Below API 23 this branch only logs; nothing here changes any setting.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Log.d(TAG, "Applying network optimizations for older devices")
                }
                Log.d(TAG, "Older device optimizations applied successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error applying older device optimizations", e)
            }

            // Must come before the findViewById calls below; without the layout they return null
            // and the abort path runs.
            setContentView(R.layout.activity_main)

            // Initialize network monitoring
            setupNetworkMonitoring()

            // Registration has to happen during creation: registering an activity result launcher
            // once the activity is started throws IllegalStateException.
            permissionLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
                ActivityCallbacks(this)
            )

            // Bound to this activity's lifecycle, so the back-press callback is dropped
            // automatically on destruction.
            this.onBackPressedDispatcher.addCallback(this, BackPressHandler(this))

            // The two file names are the keys under which cachedConfig, cacheConfig and the
            // login-session methods find their data.
            configCachePrefs = getSharedPreferences("app_config_cache", MODE_PRIVATE)
            loginCachePrefs = getSharedPreferences("user_login_cache", MODE_PRIVATE)

            // Initialize views
            webView = findViewById<WebView?>(R.id.webview)
            loadingIndicator = findViewById<ProgressBar?>(R.id.loading_indicator)
            statusText = findViewById<TextView?>(R.id.status_text)
            actionButton = findViewById<Button?>(R.id.action_button)

            if (webView == null || loadingIndicator == null || statusText == null || actionButton == null) {
                Log.e(TAG, "Critical error: One or more views not found in layout")
                Toast.makeText(this, "App initialization failed", Toast.LENGTH_LONG).show()
                finish()
                return
            }

            Log.d(TAG, "All views initialized successfully")

            // Get device ID
            deviceId =
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
            Log.d(TAG, "Device ID obtained: " + (if (deviceId != null) "Success" else "Failed"))

            // Handle initial intent
            handleIntent(getIntent())

            // Check if we should perform background config update after splash screen
            if (getIntent().getBooleanExtra("background_config_update", false)) {
                Log.d(TAG, "=== BACKGROUND CONFIG UPDATE MODE (from splash) ===")
                // Start with cached config for immediate startup
                val cachedConfig = this.cachedConfig
                // cachedConfig reads appSettings, which is still null here, so this first read
                // always uses the 60-minute default age limit.
                if (cachedConfig != null) {
                    Log.d(TAG, "Using cached config for immediate startup after splash")
                    // isInitialLoad true means OneSignal is initialized and startInitSequence runs
                    // synchronously before the thread below is started.
                    parseConfig(cachedConfig, true)

                    // Now start background config update
                    Log.d(TAG, "=== STARTING BACKGROUND CONFIG UPDATE ===")
                    // Runs MainActivityTask with code 3 on a new thread, started only after the
                    // synchronous part of the init chain above has returned.
                    Thread(MainActivityTask(this, 3)).start()
                } else {
                    // Without a usable cache this mode falls back to the same fetch as a normal
                    // start.
                    Log.d(TAG, "No cached config found - loading normally")
                    // Load config normally if no cache exists
                    fetchRemoteConfig(false)
                }
            } else {
                // fetchRemoteConfig(false) still prefers a fresh enough cache before making any
                // network request.
                Log.d(TAG, "Starting remote config load (normal mode)")
                // Start remote config loading (all other steps will be sequential)
                fetchRemoteConfig(false)
            }
        } catch (e: Exception) {
            // Any exception thrown synchronously by the steps above closes the activity. Errors
            // inside async callbacks do not reach this catch.
            Log.e(TAG, "Critical error in MainActivity onCreate", e)
            Toast.makeText(this, "App initialization failed", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Setup network connectivity monitoring
     */
    fun setupNetworkMonitoring() {
        connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Live callbacks are registered only on API 24+, the same gate onDestroy uses to
            // unregister. On older devices networkAvailable comes from the single check below.
            networkCallback = NetworkWatcher(this)
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager!!.registerNetworkCallback(
                networkRequest,
                networkCallback!!
            )
        }

        // Initial network state
        networkAvailable = this.isNetworkConnected
        Log.d(
            TAG,
            "Initial network state: " + (if (networkAvailable) "Connected" else "Offline")
        )

        // If no network at startup, load offline game after a short delay
        if (!networkAvailable) {
            // When offline at start, MainActivityTask with code 4 runs 1000 ms later on the main
            // looper, while the config fetch from onCreate goes ahead meanwhile.
            Handler(Looper.getMainLooper()).postDelayed(
                MainActivityTask(this, 4),
                1000
            )
        }
    }

    /**
     * Check if network is connected
     */
    val isNetworkConnected: Boolean
        get() {
            // A null manager reads as offline.
            if (connectivityManager == null) return false

            // API 23+ inspects the active network's capabilities. NET_CAPABILITY_INTERNET means
            // the network claims internet access, not that a connection was validated. Older
            // versions use the deprecated NetworkInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network =
                    connectivityManager!!.getActiveNetwork() ?: return false
                val capabilities =
                    connectivityManager!!.getNetworkCapabilities(
                        network
                    )
                return capabilities != null && capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                )
            } else {
                val networkInfo =
                    connectivityManager!!.getActiveNetworkInfo()
                return networkInfo != null && networkInfo.isConnected()
            }
        }

    /**
     * Load offline Space Defender game
     */
    fun loadOfflineGame() {
        // The flag is set before loading, so any second call is ignored until onNetworkRestored
        // clears it.
        if (webView != null && !offlineGameLoaded) {
            Log.d(TAG, "Loading offline Space Defender game")
            offlineGameLoaded = true
            hideLoadingIndicator()
            Toast.makeText(
                this,
                "No internet connection - Loading offline game",
                Toast.LENGTH_LONG
            ).show()
            // A bundled asset page, so it loads without any network.
            webView!!.loadUrl("file:///android_asset/offline.html")
        }
    }

    /**
     * With forceUpdate false, a cache hit goes straight to parseConfig. Otherwise an OkHttp
     * request is enqueued and a timeout runnable is posted; both receive the same one-element
     * array, so a write by either is visible to the other.
     */
    fun fetchRemoteConfig(forceUpdate: Boolean) {
        try {
            Log.d(TAG, "=== LOADING REMOTE CONFIG.JSON ===")
            Log.d(TAG, "Force refresh: $forceUpdate")

            // Shows only before the first config load, or later when show_loading_indicator is
            // true.
            showLoadingIndicator()

            // Check cache first if not forcing update
            if (!forceUpdate) {
                val cachedConfig = this.cachedConfig
                if (cachedConfig != null) {
                    Log.d(TAG, "Using cached configuration")
                    // isInitialLoad true here also initializes OneSignal and starts the init
                    // sequence.
                    parseConfig(cachedConfig, true)
                    return
                }
            } else {
                Log.d(TAG, "Skipping cache check - forcing fresh config fetch")
            }

            Log.d(TAG, "Fetching fresh configuration from server")

            val handler = Handler(Looper.getMainLooper())
            // An array gives both objects one shared mutable cell; a plain Boolean argument would
            // be copied.
            val callbackReceived = booleanArrayOf(false)
            val timeoutRunnable = ConfigRequestState(this, callbackReceived, forceUpdate)
            // The timer starts before the request is enqueued, so its 5000 ms below API 23, or
            // 3000 ms otherwise, includes connection setup.
            handler.postDelayed(
                timeoutRunnable,
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 5000L else 3000L
            ) // Longer timeout for older devices

            // A new client on every call, with timeouts that depend on API level as set in
            // buildHttpClient.
            val client = buildHttpClient()
            val request = Request.Builder()
                .url("https://config.example/app/user-config.json")
                .build()

            // OkHttp invokes the callback on a worker thread, not the main thread. The callback
            // also receives the main-thread handler and the pending timeout runnable along with
            // the shared flag.
            client.newCall(request)
                .enqueue(
                    RemoteConfigCallback(
                        this, callbackReceived, handler,
                        timeoutRunnable, forceUpdate
                    )
                )
        } catch (e: Exception) {
            // A setup failure falls back to built-in defaults. Only a non-forced call continues
            // the init sequence, because forced calls come from onResume and applyBackgroundConfig
            // after startup.
            Log.e(TAG, "Error setting up remote config request", e)
            applyDefaultConfig()
            this.configLoaded = true
            if (!forceUpdate) {
                this.startInitSequence()
            }
        }
    }

    /**
     * Copies config fields into the activity. A missing key yields the coded default or null. A
     * key of the wrong type for getJSONArray throws JSONException, and then applyDefaultConfig
     * replaces everything set so far. isInitialLoad decides whether OneSignal is initialized and
     * startInitSequence runs; refreshes pass false and only update fields.
     */
    fun parseConfig(
        jsonConfig: String?,
        isInitialLoad: Boolean
    ) {
        try {
            Log.d(TAG, "=== PARSING CONFIG.JSON ===")
            // Malformed text throws JSONException here and lands in the catch at the end, which
            // applies defaults.
            val config = JSONObject(jsonConfig)

            // Load URLs
            baseUrl = config.optString(
                "base_url",
                "https://app-portal.example/index.php"
            )
            helpUrl = config.optString(
                "help_url",
                "https://app-portal.example/telegram.php"
            )
            // The fallback is an empty string rather than null, so banCheckUrl!! below and the
            // isEmpty checks in startInitSequence never meet null.
            banCheckUrl = config.optString(
                "bancheck_url",
                ""
            ) // Load bancheck URL for background checks

            Log.d(TAG, "Config loaded - Base URL: " + baseUrl)
            Log.d(TAG, "Config loaded - Help URL: " + helpUrl)
            if (!banCheckUrl!!.isEmpty()) {
                Log.d(TAG, "Config loaded - Ban Check URL: " + banCheckUrl)
            } else {
                Log.d(TAG, "Config loaded - No Ban Check URL configured")
            }

            // Get OneSignal App ID from config
            val newOneSignalAppId =
                config.optString("onesignal_app_id", null)
            // A change counts only when an app id was already known, since on the first parse the
            // old value is null. Example: old id A and new id B clear oneSignalSubscriptionId, so
            // the id tied to A is no longer sent as onesignal_id.
            if (oneSignalAppId != null && oneSignalAppId != newOneSignalAppId) {
                Log.w(
                    TAG,
                    "OneSignal App ID changed from " + oneSignalAppId + " to " + newOneSignalAppId
                )
                // Clear subscription ID if app ID changes
                oneSignalSubscriptionId = null
                Log.d(TAG, "Cleared subscription ID due to App ID change")
            }
            oneSignalAppId = newOneSignalAppId

            // Initialize OneSignal with config App ID on initial load
            if (isInitialLoad) {
                // Only initial loads initialize the SDK. A later app id change is stored in the
                // field, but this method does not pass it to the SDK.
                MyApplication.initializeOneSignalWithConfig(oneSignalAppId)
            }

            // Load back button redirect configuration
            backButtonRedirects =
                config.optJSONObject("back_button_redirect")
            // optJSONObject returns null for a missing or non-object value, which also clears
            // redirects left by an earlier parse.
            if (backButtonRedirects != null) {
                Log.d(TAG, "Back button redirects loaded:")
                try {
                    val keys: MutableIterator<String> =
                        backButtonRedirects!!.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        Log.d(TAG, "  " + key + " -> " + backButtonRedirects!!.getString(key))
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, "Error reading back button config", e)
                }
            }

            // Load in-app webview URL patterns
            inAppWebviewUrlPatterns = ArrayList<String?>()
            // A value present but not an array throws JSONException, and the whole parse falls
            // back to defaults, discarding the URLs already set above.
            if (config.has("inapp_webview_urls_contain")) {
                val patternsArray =
                    config.getJSONArray("inapp_webview_urls_contain")
                var i = 0
                while (i < patternsArray.length()) {
                    inAppWebviewUrlPatterns!!.add(patternsArray.getString(i))
                    i++
                }
                Log.d(
                    TAG,
                    "Loaded " + inAppWebviewUrlPatterns!!.size + " in-app webview URL patterns"
                )
            }

            // Load app settings
            appSettings = config.optJSONObject("app_settings")
            // Logged only. The defaults in these opt calls match those used where each setting is
            // read.
            if (appSettings != null) {
                Log.d(TAG, "App settings loaded from config:")
                Log.d(
                    TAG,
                    "  - enable_camera: " + appSettings!!.optBoolean("enable_camera", true)
                )
                Log.d(
                    TAG,
                    "  - enable_file_upload: " + appSettings!!.optBoolean(
                        "enable_file_upload",
                        true
                    )
                )
                Log.d(
                    TAG,
                    "  - show_loading_indicator: " + appSettings!!.optBoolean(
                        "show_loading_indicator",
                        false
                    )
                )
                Log.d(
                    TAG,
                    "  - cache_config_minutes: " + appSettings!!.optInt("cache_config_minutes", 60)
                )
                Log.d(
                    TAG,
                    "  - splash_screen: " + appSettings!!.optBoolean("splash_screen", true)
                )
            }

            // Load update configuration
            appUpdateConfig = config.optJSONObject("app_update")
            if (appUpdateConfig != null) {
                Log.d(TAG, "Update config loaded:")
                Log.d(
                    TAG,
                    "  - force_update: " + appUpdateConfig!!.optBoolean("force_update", false)
                )
                Log.d(
                    TAG,
                    "  - latest_version: " + appUpdateConfig!!.optString("latest_version", "1.0")
                )
                Log.d(TAG, "  - download_url: " + appUpdateConfig!!.optString("download_url", ""))
                Log.d(TAG, "  - update_url: " + appUpdateConfig!!.optString("update_url", ""))
            }

            // Marked loaded before startInitSequence, so setupWebView and loadWebsite, reached
            // later in the chain, accept the state.
            configLoaded = true
            hideLoadingIndicator()

            // Log final configuration status
            this.logConfigValidation()

            // Only continue with sequential flow on initial load
            if (isInitialLoad) {
                this.startInitSequence()
            }
        } catch (e: JSONException) {
            // Only JSONException is caught. Fields already set by the partial parse are
            // overwritten by the defaults.
            Log.e(TAG, "Error parsing remote config", e)
            applyDefaultConfig()
            configLoaded = true
            if (isInitialLoad) {
                this.startInitSequence()
            }
        }
    }

    /**
     * Resets every config field to built-in values; used when config can't be fetched or parsed.
     * Each call also runs initializeOneSignalWithConfig(null), including calls from failed forced
     * refreshes.
     */
    fun applyDefaultConfig() {
        // Set default values
        baseUrl = "https://app-portal-default.example/index.php"
        helpUrl = "https://app-portal-default.example/telegram.php"
        banCheckUrl = ""
        // Empty objects instead of null keep the later null checks passing and make every opt call
        // return its own default.
        backButtonRedirects = JSONObject()
        inAppWebviewUrlPatterns = ArrayList<String?>()
        appSettings = JSONObject()
        appUpdateConfig = JSONObject()
        try {
            appSettings!!.put("enable_camera", true)
            appSettings!!.put("enable_file_upload", true)
            appSettings!!.put("show_loading_indicator", false)
            appSettings!!.put("cache_config_minutes", 60)
            appSettings!!.put("splash_screen", true)

            // Version codes of 1 mean checkAppVersion shows no dialog for any installed version
            // code of 1 or more.
            appUpdateConfig!!.put("force_update", false)
            appUpdateConfig!!.put("min_required_version", "1.0")
            appUpdateConfig!!.put("min_required_version_code", 1)
            appUpdateConfig!!.put("latest_version", "1.0")
            appUpdateConfig!!.put("latest_version_code", 1)
            appUpdateConfig!!.put(
                "update_url",
                "https://play.google.com/store/apps/details?id=com.pelmezo.skplayerzone"
            )
            appUpdateConfig!!.put(
                "update_message",
                "\ud83d\udea8 CRITICAL UPDATE REQUIRED \ud83d\udea8\n\nThis version contains important security fixes and new features. You must update to continue using the app."
            )
            appUpdateConfig!!.put(
                "optional_update_message",
                "\ud83c\udf89 NEW VERSION AVAILABLE! \ud83c\udf89\n\nExciting new features and improvements are waiting for you. Update now to enhance your gaming experience!"
            )
        } catch (e: JSONException) {
            Log.e(TAG, "Error setting default config", e)
        }

        // Use default OneSignal App ID
        Log.d(TAG, "Using default OneSignal App ID")
        MyApplication.initializeOneSignalWithConfig(null)

        this.hideLoadingIndicator()
    }

    /**
     * Startup sequence: ban check, then app update check,
     * then OneSignal, permissions and the WebView.
     */
    fun startInitSequence() {
        Log.d(TAG, "=== INITIALIZING APP WITH PROPER SEQUENCE ===")

        // Step 1: Always perform ban check if bancheckurl exists
        if ((banCheckUrl != null) && !banCheckUrl!!.isEmpty() && (deviceId != null) && !deviceId!!.isEmpty()) {
            // Needs both a ban URL and a device id; if either is missing, the chain goes straight
            // to the update check.
            Log.d(TAG, "=== STEP 1: PERFORMING BAN CHECK ===")
            try {
                // Append device ID to ban check URL
                val url =
                    banCheckUrl + (if (banCheckUrl!!.contains("?")) "&" else "?") + "device_id=" + deviceId
                // Example: a URL ending in check.php becomes check.php?device_id=abc, and one
                // already holding ?v=2 becomes ?v=2&device_id=abc.
                Log.d(TAG, "Ban check URL: $url")

                val client = buildHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .build()

                // ActivityCallbacks also serves as the OkHttp Callback here. The chain continues
                // only from that callback, which is why this branch returns instead of calling
                // checkForAppUpdates.
                client.newCall(request)
                    .enqueue(
                        ActivityCallbacks(this)
                    )
                return
            } catch (e: Exception) {
                // If building the request throws, for example because Request.Builder rejects a
                // malformed URL, the chain continues without a ban check.
                Log.e(TAG, "Error setting up ban check request", e)
                Log.d(TAG, "Ban check setup error, proceeding to next step")
                this.checkForAppUpdates()
                return
            }
        } else {
            if (banCheckUrl != null && !banCheckUrl!!.isEmpty()) {
                Log.w(TAG, "Device ID not available, skipping ban check")
            } else {
                Log.d(TAG, "No ban check URL configured, proceeding to next step")
            }
            this.checkForAppUpdates()
        }
    }

    fun checkForAppUpdates() {
        Log.d(TAG, "=== STEP 2: CHECKING FOR APP UPDATES ===")
        this.checkAppVersion()
    }

    /**
     * Step 3 of the chain: registers OneSignal listeners and asks for runtime permissions. The
     * WebView is set up here only if no permission needs asking; otherwise
     * onRequestPermissionsResult sets it up.
     */
    fun initOneSignalAndPermissions() {
        Log.d(TAG, "=== STEP 3: INITIALIZING FINAL COMPONENTS ===")

        // Step 3a: Initialize OneSignal
        Log.d(TAG, "3.1: Initializing OneSignal")
        Log.d(TAG, "Initializing OneSignal in MainActivity...")

        // Try to get OneSignal Subscription ID immediately if available
        try {
            // The SDK may have no id yet. Any exception while reading it is treated as "not
            // available".
            val subscriptionId = OneSignal.User.pushSubscription.id
            if (subscriptionId != null && !subscriptionId.isEmpty()) {
                oneSignalSubscriptionId = subscriptionId
                Log.d(
                    TAG,
                    "OneSignal Subscription ID already available: " + oneSignalSubscriptionId
                )
            }
        } catch (e: Exception) {
            Log.d(TAG, "OneSignal Subscription ID not available yet")
        }

        // Setup a user state observer to get the Subscription ID when it's available
        OneSignal.User
            .addObserver(userStateObserver)

        // Also add a push subscription observer for additional coverage
        OneSignal.User.pushSubscription
            .addObserver(pushSubscriptionObserver)

        // Add click listener
        OneSignal.Notifications
            .addClickListener(notificationClickHandler)

        // Start periodic subscription ID checker for older devices
        val subscriptionHandler = Handler(Looper.getMainLooper())
        // SubscriptionIdChecker receives the start time and its own handler and first runs 5000 ms
        // from now on the main looper. The three listeners added above are removed again in
        // onDestroy.
        val startTime = System.currentTimeMillis()
        subscriptionHandler
            .postDelayed(SubscriptionIdChecker(this, startTime, subscriptionHandler), 5000)
        Log.d(TAG, "Started periodic subscription ID checker")

        Log.d(TAG, "3.2: Requesting permissions and setting up WebView")

        // Request permissions for camera and file upload
        val permissionsNeeded: MutableList<String?> = ArrayList<String?>()


        // Special handling for camera permission based on Android version
        val availableCameraAndMediaPermissions: Array<String>
        val availableLegacyPermissions: Array<String>

        // Both lists contain CAMERA, so the enable_camera check below applies on every API level.
        availableCameraAndMediaPermissions = cameraAndMediaPermissions

        availableLegacyPermissions = legacyPermissions

        // Check permissions
        val permissionsToCheck =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) availableCameraAndMediaPermissions else availableLegacyPermissions

        // API 33+ checks granular media permissions, older versions storage and legacy Bluetooth.
        // Example: on API 31 the check covers CAMERA, READ_EXTERNAL_STORAGE, BLUETOOTH and
        // BLUETOOTH_ADMIN, and BLUETOOTH_CONNECT is added below.
        for (permission in permissionsToCheck) {
            // Skip camera permission if disabled in config
            if (permission == "android.permission.CAMERA") {
                // Config can only remove the camera request. A missing app_settings object or key
                // keeps it.
                if (appSettings != null && !appSettings!!.optBoolean(
                        "enable_camera",
                        true
                    )
                ) {
                    Log.d(TAG, "Camera permission skipped due to config setting")
                    continue
                }
            }

            // Check if permission is already granted
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission)
                Log.d(TAG, "Permission needed: " + permission)
            }
        }

        // Add Bluetooth permission for Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Bluetooth Connect permission (required for Android 12+)
            for (permission in bluetoothConnectPermission) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(permission)
                    Log.d(TAG, "Bluetooth permission needed: " + permission)
                }
            }
        }

        // Request notification permission for Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Request permissions if needed
        if (!permissionsNeeded.isEmpty()) {
            // All missing permissions go out in one platform request with code 100 instead of
            // through permissionLauncher, so the answer comes back in onRequestPermissionsResult.
            Log.d(TAG, "Requesting " + permissionsNeeded.size + " permissions")
            ActivityCompat.requestPermissions(
                this, permissionsNeeded.toTypedArray<String?>(),
                PERMISSION_REQUEST_CODE
            )
        } else {
            Log.d(TAG, "All permissions already granted, setting up WebView")
            // Setup WebView immediately if all permissions are granted
            this.setupWebView()
        }

        // Note: WebView will be setup in onRequestPermissionsResult if permissions need to be requested
    }

    /**
     * Stateless helpers. The network handlers take the activity as a parameter because companion
     * members have no instance.
     */
    companion object {
        private const val TAG = "MainActivity"
        /**
         * Must match the check in onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST_CODE = 100

        /**
         * A heuristic over the whole cookie header, names and values alike: any listed substring,
         * ignoring case, or a length over 100 counts. Example: "theme=dark; user_id=7" is true
         * because of "user", "a=1; b=2" is false, and an empty string is false.
         */
        @JvmStatic
        fun isSessionCookie(cookie: String): Boolean {
            if (cookie.isEmpty()) return false

            val lowerCookie = cookie.lowercase()

            // Check for common session/auth indicators
            return lowerCookie.contains("session") ||
                    lowerCookie.contains("auth") ||
                    lowerCookie.contains("login") ||
                    lowerCookie.contains("token") ||
                    lowerCookie.contains("user") ||
                    lowerCookie.contains("remember") ||
                    lowerCookie.contains("logged") ||
                    // If it's a long string (likely a session ID)
                    (cookie.length > 100)
        }

        /**
         * Helper method to compare two JSONObjects for equality
         */
        @JvmStatic
        fun jsonObjectsEqual(obj1: JSONObject?, obj2: JSONObject?): Boolean {
            // A section missing from both configs counts as unchanged.
            if (obj1 == null && obj2 == null) return true
            if (obj1 == null || obj2 == null) return false

            // Compares serialized text, so key order matters as well as content: the same entries
            // in a different order read as a change.
            return try {
                // Convert both objects to strings and compare for deep equality
                obj1.toString() == obj2.toString()
            } catch (e: Exception) {
                Log.e(TAG, "Error comparing JSON objects", e)
                false
            }
        }

        /**
         * Handle network restored
         */
        @JvmStatic
        fun onNetworkRestored(mainActivity: MainActivity) {
            // Acts only on a false-to-true transition. If the offline page is showing, the flag is
            // cleared and MainActivityTask with code 0 runs after 1000 ms; otherwise only
            // networkAvailable changes.
            if (!mainActivity.networkAvailable) {
                mainActivity.networkAvailable = true
                Log.d(TAG, "Network reconnected")

                // Reload real website if offline game was loaded
                if (mainActivity.offlineGameLoaded && mainActivity.webView != null) {
                    Toast.makeText(
                        mainActivity,
                        "Connection restored - Loading website",
                        Toast.LENGTH_SHORT
                    ).show()

                    mainActivity.offlineGameLoaded = false

                    // Small delay for better UX
                    Handler(Looper.getMainLooper()).postDelayed(
                        MainActivityTask(mainActivity, 0), 1000
                    )
                }
            }
        }

        /**
         * Handle network lost
         */
        @JvmStatic
        fun onNetworkLost(mainActivity: MainActivity) {
            // Acts only on a true-to-false transition and schedules MainActivityTask with code 1
            // for 3000 ms later. A reconnect within that time sets networkAvailable back before
            // the task runs.
            if (mainActivity.networkAvailable) {
                mainActivity.networkAvailable = false
                Log.d(TAG, "Network connection lost")

                Handler(Looper.getMainLooper()).postDelayed(
                    MainActivityTask(mainActivity, 1),
                    3000
                )
            }
        }

        /**
         * Compare two JSON configurations to detect significant changes
         */
        @JvmStatic
        fun hasConfigChanged(oldConfig: String?, newConfig: String?): Boolean {
            // Missing string keys compare as empty, so a key absent on both sides is unchanged.
            // inapp_webview_urls_contain is not compared, so a change there alone returns false.
            // Example: only app_settings.splash_screen flipping gives true.
            try {
                val oldJson = JSONObject(oldConfig)
                val newJson = JSONObject(newConfig)

                // Compare key fields using helper method
                val baseUrlChanged = oldJson.optString("base_url", "") != newJson.optString(
                    "base_url",
                    ""
                )
                val helpUrlChanged = oldJson.optString("help_url", "") != newJson.optString(
                    "help_url",
                    ""
                )
                val banCheckUrlChanged =
                    oldJson.optString("bancheck_url", "") != newJson.optString("bancheck_url", "")
                val oneSignalAppIdChanged =
                    oldJson.optString("onesignal_app_id", "") != newJson.optString(
                        "onesignal_app_id",
                        ""
                    )

                // Compare complex objects safely
                val appSettingsChanged = !jsonObjectsEqual(
                    oldJson.optJSONObject("app_settings"),
                    newJson.optJSONObject("app_settings")
                )
                val appUpdateChanged = !jsonObjectsEqual(
                    oldJson.optJSONObject("app_update"),
                    newJson.optJSONObject("app_update")
                )
                val backButtonChanged = !jsonObjectsEqual(
                    oldJson.optJSONObject("back_button_redirect"),
                    newJson.optJSONObject("back_button_redirect")
                )

                val hasChanges = baseUrlChanged || helpUrlChanged || banCheckUrlChanged ||
                        oneSignalAppIdChanged || appSettingsChanged || appUpdateChanged ||
                        backButtonChanged

                if (hasChanges) {
                    Log.d(TAG, "Config changes detected:")
                    if (baseUrlChanged) Log.d(TAG, "  - Base URL changed")
                    if (helpUrlChanged) Log.d(TAG, "  - Help URL changed")
                    if (banCheckUrlChanged) Log.d(TAG, "  - Ban check URL changed")
                    if (oneSignalAppIdChanged) Log.d(TAG, "  - OneSignal App ID changed")
                    if (appSettingsChanged) Log.d(TAG, "  - App settings changed")
                    if (appUpdateChanged) Log.d(TAG, "  - Update config changed")
                    if (backButtonChanged) Log.d(TAG, "  - Back button config changed")
                }

                return hasChanges
            } catch (e: JSONException) {
                Log.e(TAG, "Error comparing configs", e)
                return true // If we can't compare, assume there are changes
            }
        }

        /**
         * Build HTTP client with custom timeouts
         */
        @JvmStatic
        fun buildHttpClient(): OkHttpClient {
            // A fresh client per call. Below API 23 it allows 10 s to connect and 15 s to read and
            // write; otherwise 3 s each.
            val clientBuilder = OkHttpClient.Builder()

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Longer timeouts for older devices
                clientBuilder.connectTimeout(10L, TimeUnit.SECONDS)
                clientBuilder.readTimeout(15L, TimeUnit.SECONDS)
                clientBuilder.writeTimeout(15L, TimeUnit.SECONDS)
            } else {
                clientBuilder.connectTimeout(3L, TimeUnit.SECONDS)
                clientBuilder.readTimeout(3L, TimeUnit.SECONDS)
                clientBuilder.writeTimeout(3L, TimeUnit.SECONDS)
            }

            // OkHttp may retry some connection failures silently, so one call can take longer than
            // a single connect timeout.
            clientBuilder.retryOnConnectionFailure(true)

            return clientBuilder.build()
        }

        /**
         * Extract page from URL for pattern matching
         */
        @JvmStatic
        fun extractPageFromUrl(url: String): String? {
            if (url.isEmpty()) return ""

            try {
                var path = url

                // Remove any hash/fragment
                if (path.contains("#")) {
                    path = path.substring(0, path.indexOf("#"))
                }

                // Remove protocol and domain
                if (path.contains("://")) {
                    val parts = path.split("://".toRegex(), limit = 2).toTypedArray()
                    if (parts.size > 1) {
                        val afterProtocol = parts[1]
                        val firstSlash = afterProtocol.indexOf('/')
                        if (firstSlash != -1) {
                            path = afterProtocol.substring(firstSlash + 1)
                        } else {
                            // No path after domain, return index.php as default
                            return "index.php"
                        }
                    } else {
                        return ""
                    }
                } else if (path.startsWith("/")) {
                    // A relative path just loses its leading slash: "/a/b.php" becomes "a/b.php"
                    // and then "b.php" in the last-segment step.
                    path = path.substring(1)
                }

                // Extract just the filename/page
                if (path.contains("/")) {
                    path = path.substring(path.lastIndexOf("/") + 1)
                }

                // Remove query strings for cleaner matching
                if (path.contains("?")) {
                    path = path.substring(0, path.indexOf("?"))
                }

                // If empty, default to index.php
                if (path.isEmpty()) {
                    path = "index.php"
                }

                return path
            } catch (e: Exception) {
                // Returns an empty string rather than null on failure, so callers get a non-null
                // value even though the type allows null.
                Log.e(TAG, "Error extracting page from URL: " + url, e)
                return ""
            }
        }
    }

    /**
     * Checked on API 33+ by initOneSignalAndPermissions.
     */
    @JvmField
    val cameraAndMediaPermissions =
        arrayOf<String>(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO
        )

    /**
     * Checked below API 33 in place of the media list.
     */
    @JvmField
    val legacyPermissions =
        arrayOf<String>(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
        )

    /**
     * Added on API 31+ in addition to whichever list was chosen above.
     */
    @JvmField
    val bluetoothConnectPermission =
        arrayOf<String>(Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * Configures settings, restores cached cookies, installs clients and JavaScript bridges, then
     * loads the site. Its callers run inside the init chain started by parseConfig, or in
     * onRequestPermissionsResult after a request made in that chain, so config is normally loaded
     * by then.
     */
    fun setupWebView() {
        if (webView == null) return

        if (!configLoaded) {
            Log.w(
                TAG,
                "Cannot setup WebView - config not loaded yet, will retry once config is ready"
            )
            return
        }

        Log.d(TAG, "=== SETTING UP WEBVIEW (Config loaded) ===")

        val webSettings = webView!!.getSettings()
        // addJavascriptInterface objects are reachable only from JavaScript, so the two bridges
        // below depend on this setting.
        webSettings.setJavaScriptEnabled(true)
        webSettings.setDomStorageEnabled(true)
        webSettings.setDatabaseEnabled(true)

        // Add these for better compatibility
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT)
        webSettings.setAllowFileAccess(true)
        webSettings.setAllowContentAccess(true)

        // Allow passive mixed content (images, media) for older sites; insecure scripts stay blocked
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)

        // This later call replaces the LOAD_DEFAULT set above. LOAD_CACHE_ELSE_NETWORK is the mode
        // in effect, and it serves cached copies even when they are stale.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)

        // Additional settings to prevent WebView not populating issues on older devices
        webView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webSettings.setDatabaseEnabled(true)
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
        webSettings.setLoadsImagesAutomatically(true)
        webSettings.setBlockNetworkImage(false)
        webSettings.setBlockNetworkLoads(false)

        webSettings.setSupportZoom(true)
        webSettings.setBuiltInZoomControls(true)
        webSettings.setDisplayZoomControls(false)
        webSettings.setUseWideViewPort(true)
        webSettings.setLoadWithOverviewMode(true)

        // File URL access only below Android 11
        if (Build.VERSION.SDK_INT < 30) {
            webSettings.setAllowFileAccessFromFileURLs(true)
            webSettings.setAllowUniversalAccessFromFileURLs(true)
        }

        // Add user agent info for better compatibility with older devices
        webSettings.setUserAgentString(
            webSettings.getUserAgentString() + " skplayerzoneApp/1.0 OlderDeviceOptimized"
        )

        // Enable cookies aggressively for older devices to prevent session issues
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are a per-WebView setting, so this call takes the WebView itself.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Restore login session from cache (synchronously to ensure cookies are restored before loading)
        try {
            val loginTimestamp = loginCachePrefs!!.getLong("login_timestamp", 0L)
            val currentTime = System.currentTimeMillis()

            // A timestamp of 0 means no login was ever saved. The limit 30L * 24 * 60 * 60 * 1000
            // is 2,592,000,000 ms; the leading 30L keeps the product a Long, because in Int it
            // would exceed Int.MAX_VALUE.
            if (loginTimestamp > 0 && (currentTime - loginTimestamp) < 30L * 24 * 60 * 60 * 1000) { // 30 days
                val cacheAge = currentTime - loginTimestamp
                val cachedUserCookies = loginCachePrefs!!.getString("user_cookies", "")
                val cachedUserData = loginCachePrefs!!.getString("user_data", "")

                // Cookies are set before loadWebsite runs at the end of this method, so the first
                // request already carries them.
                if (!cachedUserCookies!!.isEmpty()) {
                    Log.d(
                        TAG,
                        "Restoring login session from cache (age: " + (cacheAge / (24 * 60 * 60 * 1000)) + " days)"
                    )

                    // Restore cookies synchronously
                    restoreCookies(cachedUserCookies)
                    Log.d(TAG, "Login session restored successfully")

                    if (!cachedUserData!!.isEmpty()) {
                        Log.d(
                            TAG,
                            "User data available: " + cachedUserData.length + " characters"
                        )
                    }
                } else {
                    Log.d(TAG, "No cached cookies found, user will need to login")
                }
            } else if (loginTimestamp > 0) {
                // Session expired, clear cache
                val cacheAge = currentTime - loginTimestamp
                Log.d(
                    TAG,
                    "Cached session expired (age: " + (cacheAge / (24 * 60 * 60 * 1000)) + " days), clearing cache"
                )
                // Expiry wipes the whole login file, including user_session, so
                // isLoginSessionValid is false afterwards.
                clearLoginCache()
            } else {
                Log.d(TAG, "No cached login session found")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error restoring login session", e)
            // Continue anyway - user can login manually
        }

        // Set WebViewClient for navigation handling
        webView!!.setWebViewClient(AppWebViewClient(this))

        // Set WebChromeClient to handle permissions and file uploads
        webView!!.setWebChromeClient(AppChromeClient(this))

        // Add JavaScript interface for communication
        webView!!.addJavascriptInterface(JsBridge(this), "OneSignalInterface")
        // Both interfaces are exposed to every page this WebView loads, under the names
        // OneSignalInterface and Android.
        webView!!.addJavascriptInterface(ConnectionBridge(this), "Android")

        Log.d(TAG, "WebView configured successfully")

        // Now load the website
        this.loadWebsite()
    }

    fun loadWebsite() {
        // Needs config and a base URL; otherwise it only logs.
        if (configLoaded && baseUrl != null) {
            // A banned device gets no page at all, only the hidden spinner.
            if (deviceBanned) {
                Log.w(TAG, "Device is banned, blocking access to website")
                this.hideLoadingIndicator()
                return
            }

            Log.d(TAG, "=== Loading Website ===")
            Log.d(
                TAG,
                "OneSignal Subscription ID: " + (if (oneSignalSubscriptionId != null) oneSignalSubscriptionId else "NULL")
            )
            Log.d(TAG, "Device ID: " + (if (deviceId != null) deviceId else "NULL"))
            Log.d(TAG, "Base URL: " + baseUrl)

            // Notification and deep-link extras are applied in that order, so a deep link in the
            // same intent overrides the notification page.
            var finalUrl: String? = baseUrl
            val intent = getIntent()

            // Check for notification page parameter
            if (intent != null && intent.hasExtra("notification_page")) {
                val page = intent.getStringExtra("notification_page")
                // Example: base .../app/index.php with page news.php gives .../app/news.php. The
                // extra is removed so later loads return to the base page.
                finalUrl = baseUrl!!.replace("index.php", page!!)
                intent.removeExtra("notification_page")
                Log.d(TAG, "Loading notification page: " + page)
            }

            // Check for deep link path
            if (intent != null && intent.hasExtra("deep_link_path")) {
                val path = intent.getStringExtra("deep_link_path")
                val query = intent.getStringExtra("deep_link_query")
                // Example: base .../app/index.php, path /shop/item.php and query id=3 give
                // .../app/shop/item.php?id=3. substring(1) drops the path's leading slash because
                // the base keeps its trailing one.
                finalUrl = baseUrl!!.replace("index.php", "") + path!!.substring(1)
                if (query != null) {
                    finalUrl = finalUrl + "?" + query
                }
                intent.removeExtra("deep_link_path")
                intent.removeExtra("deep_link_query")
                Log.d(TAG, "Loading deep link: " + finalUrl)
            }

            // Add OneSignal subscription ID to the URL if index.php and it exists
            val urlWithParams = this.buildUrlWithParams(finalUrl)
            // Parameters are added only if the final URL still contains index.php, so notification
            // pages and deep links usually load without them.
            Log.d(TAG, "Final URL: " + urlWithParams)
            this.showLoadingIndicator()
            webView!!.loadUrl(urlWithParams!!)
        } else {
            Log.w(TAG, "Cannot load website - config not loaded yet")
        }
    }

    /**
     * Open a download URL in an external app
     */
    fun openDownloadWebsite(url: String) {
        // Passes the URL to whichever app handles ACTION_VIEW. With no handler, startActivity
        // throws ActivityNotFoundException, which is caught and shown as a toast.
        Log.d(TAG, "Opening website download: " + url)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            Toast.makeText(this, "Opening download website...", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Error opening website download URL", e)
            Toast.makeText(this, getString(R.string.update_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Logging only; it changes no state. Its opt calls reuse the same defaults as parsing, so it
     * prints what other methods will actually read.
     */
    fun logConfigValidation() {
        Log.d(TAG, "=== CONFIGURATION VALIDATION ===")
        Log.d(TAG, "Base URL: " + baseUrl)
        Log.d(TAG, "Help URL: " + helpUrl)
        Log.d(
            TAG,
            "Ban Check URL: " + (if (banCheckUrl != null && !banCheckUrl!!.isEmpty()) banCheckUrl else "Not configured")
        )
        Log.d(TAG, "OneSignal App ID: " + oneSignalAppId)

        if (backButtonRedirects != null && backButtonRedirects!!.length() > 0) {
            Log.d(TAG, "Back button redirects configured:")
            try {
                val keys: MutableIterator<String> =
                    backButtonRedirects!!.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    Log.d(TAG, "  " + key + " -> " + backButtonRedirects!!.getString(key))
                }
            } catch (e: JSONException) {
                Log.e(TAG, "Error reading back button config", e)
            }
        } else {
            Log.d(TAG, "No back button redirects configured")
        }

        if (inAppWebviewUrlPatterns != null && !inAppWebviewUrlPatterns!!.isEmpty()) {
            Log.d(TAG, "In-app webview URL patterns:")
            for (pattern in inAppWebviewUrlPatterns!!) {
                Log.d(TAG, "  - " + pattern)
            }
        } else {
            Log.d(TAG, "No in-app webview URL patterns configured")
        }

        if (appSettings != null) {
            Log.d(TAG, "App settings validation:")
            Log.d(
                TAG,
                "  \u2713 Camera enabled: " + appSettings!!.optBoolean("enable_camera", true)
            )
            Log.d(
                TAG,
                "  \u2713 File upload enabled: " + appSettings!!.optBoolean("enable_file_upload", true)
            )
            Log.d(
                TAG,
                "  \u2713 Loading indicator: " + appSettings!!.optBoolean(
                    "show_loading_indicator",
                    false
                )
            )
            Log.d(
                TAG,
                "  \u2713 Config cache duration: " + appSettings!!.optInt(
                    "cache_config_minutes",
                    60
                ) + " minutes"
            )
            Log.d(
                TAG,
                "  \u2713 Splash screen: " + appSettings!!.optBoolean("splash_screen", true)
            )
        }

        if (appUpdateConfig != null) {
            Log.d(TAG, "Update configuration validation:")
            Log.d(
                TAG,
                "  \u2713 Force update: " + appUpdateConfig!!.optBoolean("force_update", false)
            )
            // min_required_version and download_url are printed here, although parseConfig does
            // not log them.
            Log.d(
                TAG,
                "  \u2713 Min required version: " + appUpdateConfig!!.optString(
                    "min_required_version",
                    ""
                )
            )
            Log.d(
                TAG,
                "  \u2713 Latest version: " + appUpdateConfig!!.optString("latest_version", "")
            )
            Log.d(
                TAG,
                "  \u2713 Download URL: " + appUpdateConfig!!.optString("download_url", "")
            )
            Log.d(
                TAG,
                "  \u2713 Update URL: " + appUpdateConfig!!.optString("update_url", "")
            )
        }

        Log.d(TAG, "=== CONFIGURATION VALIDATION COMPLETE ===")
    }


    /**
     * Adds parameters only to URLs that contain index.php anywhere; this parameter shadows the
     * baseUrl field. Example: .../index.php with subscription s1, device d1 and version 2.0 gives
     * .../index.php?onesignal_id=s1&device_id=d1&app_session=1&app_version=2.0. A URL already
     * holding ?x=1 gets & before the list instead.
     */
    fun buildUrlWithParams(baseUrl: String?): String? {
        if (baseUrl != null && baseUrl.contains("index.php")) {
            val params: MutableList<String?> = ArrayList<String?>()

            // Add OneSignal subscription ID if available
            if (oneSignalSubscriptionId != null && !oneSignalSubscriptionId!!.isEmpty()) {
                params.add("onesignal_id=" + oneSignalSubscriptionId)
                Log.d(
                    TAG,
                    "\u2713 Adding OneSignal Subscription ID to index.php: " + oneSignalSubscriptionId
                )
            } else {
                Log.w(TAG, "\u2717 OneSignal Subscription ID is not available yet for index.php")
                // Try to get it one more time
                try {
                    // One last read from the SDK. An id found here is also stored in the field for
                    // later calls.
                    val subscriptionId = OneSignal.User
                        .pushSubscription.id
                    if (subscriptionId != null && !subscriptionId.isEmpty()) {
                        oneSignalSubscriptionId = subscriptionId
                        params.add("onesignal_id=" + oneSignalSubscriptionId)
                        Log.d(
                            TAG,
                            "\u2713 Retrieved and added OneSignal Subscription ID to index.php: " + oneSignalSubscriptionId
                        )
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "OneSignal Subscription ID still not available for index.php")
                }
            }

            // Add device ID if available
            if (deviceId != null && !deviceId!!.isEmpty()) {
                params.add("device_id=" + deviceId)
                Log.d(TAG, "\u2713 Adding Device ID to index.php: " + deviceId)
            }

            // Add app-specific parameters
            params.add("app_session=1")
            params.add("app_version=" + getAppVersionName())

            // Always true, because app_session and app_version are added unconditionally.
            if (!params.isEmpty()) {
                // Check if URL already has parameters
                val hasParams = baseUrl.contains("?")
                val separator = if (hasParams) "&" else "?"
                val paramsString = StringBuilder()
                // first keeps a & from appearing before the first item; separator handles the join
                // to the existing URL.
                var first = true
                for (param in params) {
                    if (!first) {
                        paramsString.append("&")
                    }
                    paramsString.append(param)
                    first = false
                }
                val finalUrl = baseUrl + separator + paramsString.toString()
                Log.d(TAG, "URL with parameters: " + finalUrl)
                return finalUrl
            }
        } else {
            Log.d(
                TAG,
                "Not index.php, skipping OneSignal ID parameter addition for: " + baseUrl
            )
        }
        // Null or non-index URLs come back unchanged.
        return baseUrl
    }

    /**
     * Apply background configuration changes in-place without interrupting app flow
     */
    fun applyBackgroundConfig(newConfig: String?) {
        // Applies parts of a newer config without rerunning startup. Missing URL keys keep the
        // current values, because those are the optString fallbacks. Nothing is reloaded here, so
        // a new base URL takes effect the next time loadWebsite or buildRedirectUrl runs.
        try {
            val config = JSONObject(newConfig)

            // Apply critical changes that can be applied immediately
            val newBaseUrl = config.optString("base_url", baseUrl)
            val newHelpUrl = config.optString("help_url", helpUrl)

            // Only apply URL changes if they're different
            if (newBaseUrl != baseUrl || newHelpUrl != helpUrl) {
                Log.d(TAG, "URL changes detected - will apply on next navigation")
                baseUrl = newBaseUrl
                helpUrl = newHelpUrl
            }

            // Update back button configuration
            val newBackButtonRedirects =
                config.optJSONObject("back_button_redirect")
            // Redirects are replaced only when the new config has the object. Unlike parseConfig,
            // a missing object leaves the old redirects in place.
            if (newBackButtonRedirects != null) {
                backButtonRedirects = newBackButtonRedirects
                Log.d(
                    TAG,
                    "Back button redirects updated in background: " + backButtonRedirects!!.length() + " rules"
                )
            }

            // Update app settings for runtime changes
            val newAppSettings = config.optJSONObject("app_settings")
            if (newAppSettings != null) {
                // This reads force_update from app_settings, while checkAppVersion reads it from
                // app_update.
                val newForceUpdate = newAppSettings.optBoolean("force_update", false)

                if (newForceUpdate) {
                    // Force update enabled - check if we need to show update dialog
                    Log.d(TAG, "Force update detected in background - checking version")
                    // A forced refetch through fetchRemoteConfig(true) skips the cache, and that
                    // method's own error fallback does not rerun startInitSequence.
                    if (configLoaded) {
                        Log.d(TAG, "=== CHECKING FOR CONFIG UPDATES ===")
                        this.fetchRemoteConfig(true)
                    } else {
                        Log.d(TAG, "Initial config not loaded yet, skipping update check")
                    }
                }

                try {
                    // Update notification settings
                    val notificationsEnabled = newAppSettings.optBoolean("notifications_enabled", true)

                    // Within this method the flag affects only this log line.
                    if (!notificationsEnabled) {
                        Log.d(TAG, "Notifications disabled via background config update")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error updating notification settings", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error applying background config updates", e)
        }
    }

    /**
     * Apply completely new configuration while preserving user session on website
     */
    fun applyNewConfig(newConfig: String?) {
        // Reparses a full config as a non-initial load and reacts to two changes. A new base URL
        // reloads the WebView with parameters. A new OneSignal app id is only logged, because
        // parseConfig skips SDK initialization when isInitialLoad is false.
        try {
            Log.d(TAG, "=== APPLYING NEW CONFIG ===")

            // Store current values for comparison
            val oldBaseUrl = baseUrl
            // Old values must be captured before parseConfig overwrites the fields.
            val oldOneSignalAppId = oneSignalAppId

            // Parse the new config using the main parseConfig method with isInitialLoad=false
            this.parseConfig(newConfig, false)

            // Handle URL changes - these may require WebView reload
            if (oldBaseUrl != baseUrl) {
                Log.d(TAG, "\ud83d\udd04 Base URL changed from " + oldBaseUrl + " to " + baseUrl)
                // The reload replaces the current page. Cookies stay in CookieManager.
                if (webView != null && configLoaded) {
                    Log.d(TAG, "Reloading WebView with new base URL")
                    val newUrl = this.buildUrlWithParams(baseUrl)
                    webView!!.loadUrl(newUrl!!)
                }
            }

            // Handle OneSignal App ID changes
            if (oldOneSignalAppId != oneSignalAppId) {
                Log.d(
                    TAG,
                    "\ud83d\udd04 OneSignal App ID changed from " + oldOneSignalAppId + " to " + oneSignalAppId
                )
                // New App ID will be applied on next app restart
                Log.d(TAG, "OneSignal will use new App ID on next app restart")
            }

            Log.d(TAG, "\u2705 New config applied successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error applying new config", e)
        }
    }

    /**
     * Returns cached text only while it is younger than cache_config_minutes. Example: 60 minutes
     * allows 3,600,000 ms, so a 59-minute-old cache is returned and a 61-minute-old one is not. A
     * missing timestamp reads as 0, making the age the full current epoch time, so a never-written
     * cache counts as expired.
     */
    val cachedConfig: String?
        get() {
            try {
                val cacheTimestamp = configCachePrefs!!.getLong("config_timestamp", 0L)
                val currentTime = System.currentTimeMillis()

                // Get cache duration from app settings, default to 60 minutes
                val cacheDuration =
                    if (appSettings != null) appSettings!!.optInt("cache_config_minutes", 60)
                        .toLong() else 60L

                // Simple time-based cache validation instead of string comparisons
                val cacheAge = currentTime - cacheTimestamp
                // While appSettings is null, as during onCreate, the 60-minute default applies
                // whatever the cached config itself specifies.
                if (cacheAge < cacheDuration * 60 * 1000) {
                    val cachedConfig = configCachePrefs!!.getString("config_data", null)
                    if (cachedConfig != null && !cachedConfig.isEmpty()) {
                        Log.d(
                            TAG,
                            "Found valid cached config (age: " + (cacheAge / 1000 / 60) + " minutes)"
                        )
                        return cachedConfig
                    }
                } else {
                    Log.d(
                        TAG,
                        "Cached config expired (age: " + (cacheAge / 1000 / 60) + " minutes, max: " + cacheDuration + " minutes)"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error reading cached config", e)
            }
            return null
        }

    /**
     * Stores the text and its time together. apply writes to disk asynchronously but updates the
     * in-memory values at once, so an immediate cachedConfig read already sees them.
     */
    fun cacheConfig(config: String?) {
        try {
            configCachePrefs!!
                .edit()
                .putString("config_data", config)
                .putLong("config_timestamp", System.currentTimeMillis())
                .apply()
            Log.d(TAG, "Configuration cached successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error caching config", e)
        }
    }

    /**
     * Logs the extras, then copies deep-link and notification data into extras of getIntent(), the
     * activity's own intent, which is where loadWebsite looks. When called from onNewIntent, the
     * new intent is read but the results land on the activity's own intent, since setIntent is not
     * called.
     */
    fun handleIntent(intent: Intent?) {
        if (intent != null) {
            Log.d(TAG, "Handling intent: " + intent.action)

            // Log all intent extras for debugging
            if (intent.getExtras() != null) {
                val bundle: Bundle? = intent.getExtras()
                val keys: MutableSet<String> = bundle!!.keySet()
                for (key in keys) {
                    var value: Any? = null
                    try {
                        // Probes each value as a String, then a Bundle, then a Boolean with a
                        // false fallback.
                        value = bundle.getString(key)
                        if (value == null) {
                            value = bundle.getBundle(key)
                        }
                        if (value == null) {
                            value = bundle.getBoolean(key, false)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Error getting value for key: " + key, e)
                    }
                    Log.d(
                        TAG, "Intent extra: " + key + " = " + value + " (type: " + (if (value != null) value.javaClass.getSimpleName() else "null") + ")"
                    )

                    // Handle specific value types
                    if (value is String) {
                        Log.d(TAG, "  String value: " + value)
                    } else if (value is Bundle) {
                        val bundleValue = value
                        Log.d(TAG, "  Bundle value: " + bundleValue)
                    } else if (value is Long) {
                        val longValue = value
                        Log.d(TAG, "  Long value: " + longValue)
                    } else if (value != null) {
                        Log.d(TAG, "  Other type: " + value.javaClass.getSimpleName() + " = " + value)
                    }
                }
            }

            // Handle deep links
            val action = intent.action
            val data = intent.getData()
            // Only ACTION_VIEW with a URI counts as a deep link; the path is required and the
            // query optional.
            if ((Intent.ACTION_VIEW == action) && (data != null)) {
                Log.d(TAG, "Handling deep link: " + data)
                val path = data.path
                val query = data.query

                // Store the deep link for later processing
                if (path != null) {
                    getIntent().putExtra("deep_link_path", path)
                    if (query != null) {
                        getIntent().putExtra("deep_link_query", query)
                    }
                }
            }


            // Handle OneSignal notification data (nested format)
            if (intent.hasExtra("custom")) {
                // Expected shape is {"a": {"actionId": ..., "page": ...}}. Malformed JSON, or an
                // "a" that is not an object, throws JSONException and skips both fields.
                try {
                    val customJson = intent.getStringExtra("custom")
                    Log.d(TAG, "OneSignal custom data: " + customJson)

                    if (customJson != null) {
                        val customObj = JSONObject(customJson)

                        // Extract actionId from nested structure "a": {"actionId": "..."}
                        if (customObj.has("a")) {
                            val aObj = customObj.getJSONObject("a")
                            if (aObj.has("actionId")) {
                                val actionId = aObj.getString("actionId")
                                Log.d(TAG, "OneSignal action ID: " + actionId)
                                getIntent().putExtra("onesignal_action", actionId)
                            }
                        }

                        // Handle nested a.page
                        if (customObj.has("a") && customObj.getJSONObject("a").has("page")) {
                            val page = customObj.getJSONObject("a").getString("page")
                            Log.d(TAG, "OneSignal notification page: " + page)
                            // Example: {"a":{"page":"news.php"}} stores news.php, which
                            // loadWebsite later substitutes for index.php.
                            getIntent().putExtra("notification_page", page)
                        }
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, "Error parsing OneSignal custom data", e)
                }
            }
        }
    }

    /**
     * Clear login cache
     */
    fun clearLoginCache() {
        // clear removes every key in the login file, not only the session keys.
        try {
            val editor = loginCachePrefs!!.edit()
            editor.clear()
            editor.apply()

            Log.d(TAG, "Login cache cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing login cache", e)
        }
    }

    val isLoginSessionValid: Boolean
        get() {
            try {
                // Needs a nonzero timestamp, user_session equal to active and an age under 30
                // days. Any exception, including loginCachePrefs still being null, yields false.
                val loginTimestamp = loginCachePrefs!!.getLong("login_timestamp", 0L)
                val userSession = loginCachePrefs!!.getString("user_session", "")

                // Check if session exists and hasn't expired (1 month = 30 days)
                if (loginTimestamp > 0 && "active" == userSession) {
                    val currentTime = System.currentTimeMillis()
                    val monthInMilliseconds = 30L * 24 * 60 * 60 * 1000
                    return (currentTime - loginTimestamp) < monthInMilliseconds
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking login status", e)
            }
            return false
        }

    /**
     * Splits a stored cookie header on semicolons and sets each name=value on the current page URL
     * and the configured base URL. Example: "a=1; b=2" sets "a=1" and "b=2" on both. Before the
     * first page load getUrl returns null, so only the base URL receives them.
     */
    fun restoreCookies(cookieString: String?) {
        try {
            val cookieManager = CookieManager.getInstance()
            val currentUrl = webView!!.getUrl()

            // Get base URL for setting cookies
            var baseUrl = "https://app-portal-default.example"
            // The local baseUrl shadows the field, so the field is reached through
            // this@MainActivity. The literal is used only when the field is null or empty.
            try {
                if (this@MainActivity.baseUrl != null) {
                    val configBaseUrl =
                        this@MainActivity.baseUrl!!
                    if (!configBaseUrl.isEmpty()) {
                        baseUrl = configBaseUrl
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error getting base URL", e)
            }

            // Set cookies for current URL and base URL (synchronously)
            if (!cookieString!!.isEmpty()) {
                val cookies = cookieString.split(";".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
                for (cookie in cookies) {
                    val trimmedCookie = cookie.trim { it <= ' ' }
                    if (!trimmedCookie.isEmpty()) {
                        // Set cookie for current URL (if available)
                        if (currentUrl != null) {
                            cookieManager.setCookie(currentUrl, trimmedCookie)
                        }

                        // Also set cookie for base URL (for sessions stored there)
                        if (baseUrl != currentUrl) {
                            // The equality check keeps the same cookie from being set twice when
                            // both URLs match.
                            cookieManager.setCookie(baseUrl, trimmedCookie)
                        }
                    }
                }

                // Flush only once after all cookies are set to persist them
                cookieManager.flush()
                // The flush just before this line writes the in-memory cookie store to persistent
                // storage once, after all cookies are set.
                Log.d(TAG, "Restored " + cookies.size + " cookies from cache")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error restoring cookies from cache", e)
        }
    }

    /**
     * Captures the current page's cookies when isSessionCookie judges them to be a login. The
     * edits go to an editor that this method never applies; the editor is handed to
     * UserDataCallback, so the values are stored only if that callback commits them.
     */
    fun saveLoginSession() {
        try {
            val cookieManager = CookieManager.getInstance()
            val webUrl = webView!!.getUrl()

            // No URL yet means there is nothing to save.
            if (webUrl != null) {
                val cookies = cookieManager.getCookie(webUrl)

                // Only save if we have valid cookies (indicating a login session)
                if (cookies != null && !cookies.isEmpty()) {
                    // Check if cookies contain session indicators
                    if (isSessionCookie(cookies)) {
                        Log.d(TAG, "Saving login session to cache")
                        val editor = loginCachePrefs!!.edit()
                        editor.putString("user_cookies", cookies)
                        editor.putLong("login_timestamp", System.currentTimeMillis())
                        // isLoginSessionValid checks for this "active" value. The script below
                        // returns localStorage user_data, else userData, else an empty string, and
                        // also an empty string if reading throws.
                        editor.putString("user_session", "active")

                        // Save user data from localStorage if available
                        webView!!.evaluateJavascript(
                            "(function() {   try {     var userData = localStorage.getItem('user_data') || localStorage.getItem('userData') || '';     return userData;   } catch(e) { return ''; } })()",
                            UserDataCallback(editor)
                        )
                    } else {
                        Log.d(
                            TAG,
                            "Current cookies don't appear to be a login session, not caching"
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error saving login session", e)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Runs setupWebView whether or not any permission was granted.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Setup WebView after permissions are processed
            this.setupWebView()
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "=== APP STARTED - Lifecycle event ===")
    }

    override fun onRestart() {
        super.onRestart()
        Log.d(TAG, "=== APP RESTARTED - User returned to app ===")
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "=== APP RESUMED - Checking for config updates ===")

        // Extend session timestamp if user is logged in
        if (this.isLoginSessionValid) {
            // Each resume inside the 30-day window resets the timestamp, so the window slides;
            // only 30 days without a resume let it expire.
            val editor = loginCachePrefs!!.edit()
            editor.putLong("login_timestamp", System.currentTimeMillis())
            editor.apply()
            Log.d(TAG, "Login session extended due to app resume")
        }

        // Only check for updates if initial config has been loaded
        if (!configLoaded) {
            Log.d(TAG, "Initial config not loaded yet, skipping update check")
            return
        }

        // Runs on every resume once config is loaded. That includes the first resume when onCreate
        // parsed a cached config synchronously. The fetch is forced, ignoring the cache.
        Log.d(TAG, "=== CHECKING FOR CONFIG UPDATES ===")
        // Force a fresh config check on resume
        this.fetchRemoteConfig(true)
    }

    /**
     * Saves the session, then unregisters the download receiver, the network callback and the
     * OneSignal listeners so they no longer call into this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Save session one more time before app destruction
        if (webView != null && this.isLoginSessionValid) {
            // Only a session that is already valid is saved again; a login never saved before is
            // not captured here.
            this.saveLoginSession()
            Log.d(TAG, "Final session save before app destruction")
        }

        if (downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver)
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering download receiver", e)
            }
        }
        // Unregister network callback
        if (networkCallback != null && connectivityManager != null) {
            try {
                // Same API 24 gate as the registration in setupNetworkMonitoring.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    connectivityManager!!.unregisterNetworkCallback(
                        networkCallback!!
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering network callback", e)
            }
        }
        // Remove the OneSignal observers so the SDK no longer holds this activity
        if (OneSignal.isInitialized) {
            // Removes the same instances that initOneSignalAndPermissions added.
            OneSignal.User.removeObserver(userStateObserver)
            OneSignal.User.pushSubscription.removeObserver(pushSubscriptionObserver)
            OneSignal.Notifications.removeClickListener(notificationClickHandler)
        }

        Log.d(TAG, "MainActivity destroyed, session cache preserved")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.handleIntent(intent)
        // Checks getIntent(), not the new intent, because handleIntent stores its results there. A
        // match reloads the page.
        if (getIntent().hasExtra("notification_page") || getIntent().hasExtra("deep_link_path")) {
            this.loadWebsite()
        }
    }

    /**
     * Queues the update APK with DownloadManager and listens for ACTION_DOWNLOAD_COMPLETE. The
     * file name and folder must match what installDownloadedApk searches: the app's external
     * Downloads folder on API 29+, the public Downloads folder below that.
     */
    fun startApkDownload(downloadUrl: String) {
        Log.d(TAG, "Starting APK download from: " + downloadUrl)

        try {
            downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager?
            if (downloadManager == null) {
                Log.e(TAG, "DownloadManager is not available")
                Toast.makeText(this, "Download service not available", Toast.LENGTH_SHORT)
                    .show()
                return
            }

            // Cancel any existing download
            if (downloadId != -1L) {
                downloadManager!!.remove(downloadId)
            }

            val request = DownloadManager.Request(Uri.parse(downloadUrl))
            request.setTitle("Sk Player Zone Update")
            request.setDescription("Downloading the latest version...")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // Set destination directory - use external files dir for Android 10+ or public dir for older versions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalFilesDir(
                    this, Environment.DIRECTORY_DOWNLOADS,
                    "skplayerzone_update.apk"
                )
            } else {
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, "skplayerzone_update.apk"
                )
            }

            // Wi-Fi or mobile data, but roaming is refused by the next call.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            request.setAllowedOverRoaming(false)

            // Add these flags for better compatibility
            request.setRequiresCharging(false)
            request.setRequiresDeviceIdle(false)

            // enqueue returns the id that the completion broadcast carries.
            downloadId = downloadManager!!.enqueue(request)
            Log.d(TAG, "Download started with ID: " + downloadId)

            // Keeps a single receiver registered. Unregistering one that is not registered throws
            // IllegalArgumentException, which is ignored.
            if (downloadReceiver != null) {
                try {
                    unregisterReceiver(downloadReceiver)
                } catch (e: Exception) {
                    // Ignore if not registered
                }
            }

            // The filter matches every ACTION_DOWNLOAD_COMPLETE broadcast, not only the one for
            // this download.
            downloadReceiver = ConnectivityAndDownloadReceiver(1, this)
            registerReceiver(
                downloadReceiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )

            Toast.makeText(
                this,
                getString(R.string.download_update_message),
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            Log.e(TAG, "Error starting download", e)
            Toast.makeText(
                this,
                getString(R.string.update_error_message) + ": " + e.message,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Finds the downloaded APK, rejects it if missing, empty or signed differently from the
     * installed app, and starts the system installer. On API 29+ it looks in the app's own
     * Downloads folder first, then the public one.
     */
    fun installDownloadedApk() {
        Log.d(TAG, "Starting APK installation")

        try {
            // Try multiple possible locations for the APK file
            var apkFile: File?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // First try external files dir
                apkFile = File(
                    getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    "skplayerzone_update.apk"
                )
                if (!apkFile.exists()) {
                    // Try public downloads dir as fallback
                    apkFile = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "skplayerzone_update.apk"
                    )
                }
            } else {
                // For older versions, use public downloads dir
                apkFile = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "skplayerzone_update.apk"
                )
            }

            Log.d(
                TAG, "Looking for APK at: " + apkFile.getAbsolutePath() + ", exists: " + apkFile.exists()
            )

            // File.length returns 0 for a missing file too, so both cases abort here.
            if (!apkFile.exists() || apkFile.length() <= 0) {
                Log.e(
                    TAG, "APK file not found or empty: " + apkFile.getAbsolutePath()
                )
                Toast.makeText(
                    this, "Downloaded file not found or corrupted", Toast.LENGTH_LONG
                ).show()
                return
            }

            Log.d(TAG, "APK file found, size: " + apkFile.length() + " bytes")

            // Only an APK signed with exactly the same certificate set as this app reaches the
            // installer.
            if (!isSignedLikeInstalledApp(apkFile)) {
                Log.e(
                    TAG, "APK signature does not match installed app: " + apkFile.getAbsolutePath()
                )
                Toast.makeText(
                    this, "Downloaded file could not be verified", Toast.LENGTH_LONG
                ).show()
                return
            }

            val intent = Intent(Intent.ACTION_VIEW)

            val apkUri: Uri?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Use FileProvider for Android 7.0 and above
                val authority = getPackageName() + ".fileprovider"
                apkUri = FileProvider.getUriForFile(this, authority, apkFile)
                intent.setDataAndType(
                    apkUri,
                    "application/vnd.android.package-archive"
                )
                // Lets the installer read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                Log.d(
                    TAG, "Using FileProvider URI: " + apkUri + " with authority: " + authority
                )
            } else {
                // For older Android versions, use file URI directly
                apkUri = Uri.fromFile(apkFile)
                intent.setDataAndType(
                    apkUri,
                    "application/vnd.android.package-archive"
                )
                Log.d(TAG, "Using file URI: " + apkUri)
            }

            // The installer is started in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // Check if there's an app that can handle this intent
            if (intent.resolveActivity(getPackageManager()) != null) {
                // resolveActivity returned non-null, meaning some activity accepts this intent.
                startActivity(intent)
                Toast.makeText(
                    this,
                    getString(R.string.install_app_dialog),
                    Toast.LENGTH_LONG
                ).show()
                Log.d(TAG, "Installation intent started successfully")
            } else {
                Log.e(TAG, "No app found to handle APK installation")
                Toast.makeText(this, "No app found to install APK", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error installing APK", e)
            Toast.makeText(
                this,
                getString(R.string.update_error_message) + ": " + e.message,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * GET_SIGNATURES and the signatures field are deprecated, hence the suppression. Both sides
     * must have at least one signature, and the two sets must match exactly, in any order. An
     * archive that fails to parse gives null signatures, and any exception also gives false.
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(apkFile: File): Boolean {
        return try {
            val archiveSignatures = getPackageManager()
                .getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES)
                ?.signatures
            val installedSignatures = getPackageManager()
                .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES)
                .signatures
            !archiveSignatures.isNullOrEmpty() && !installedSignatures.isNullOrEmpty() &&
                    archiveSignatures.toSet() == installedSignatures.toSet()
        } catch (e: Exception) {
            Log.e(TAG, "Error reading APK signatures", e)
            false
        }
    }

    /**
     * Sent as app_version. Falls back to 1.0 only when the package lookup fails.
     */
    fun getAppVersionName(): String {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName!!
        } catch (e: PackageManager.NameNotFoundException) {
            return "1.0"
        }
    }

    /**
     * Step 2. A forced update shows a dialog and ends the chain here; an optional update shows a
     * dialog and continues; otherwise the chain just continues. Example: installed code 5, minimum
     * 3, latest 7 gives the optional dialog when force_update is false and the forced one when it
     * is true; installed code 2 is forced either way.
     */
    fun checkAppVersion() {
        if (appUpdateConfig == null) {
            Log.d(TAG, "No update config available, proceeding to final steps")
            // Continue to initOneSignalAndPermissions
            this.initOneSignalAndPermissions()
            return
        }

        try {
            val packageInfo: PackageInfo = getPackageManager()
                .getPackageInfo(getPackageName(), 0)
            val currentVersionName = packageInfo.versionName
            // getLongVersionCode exists from API 28; older versions use the deprecated Int field.
            val currentVersionCode: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.getLongVersionCode()
            } else {
                packageInfo.versionCode.toLong()
            }

            val forceUpdate = appUpdateConfig!!.optBoolean("force_update", false)
            // The version names appear only in the log; every decision below uses the version
            // codes.
            val minRequiredVersion = appUpdateConfig!!.optString("min_required_version", "1.0")
            val minRequiredVersionCode =
                appUpdateConfig!!.optLong("min_required_version_code", 1)
            val latestVersion = appUpdateConfig!!.optString("latest_version", "1.0")
            val latestVersionCode =
                appUpdateConfig!!.optLong("latest_version_code", 1)

            Log.d(
                TAG,
                "Update check - Current: " + currentVersionName + " (" + currentVersionCode + "), Latest: " + latestVersion + " (" + latestVersionCode + ")"
            )

            // Check for forced update first
            if (currentVersionCode < minRequiredVersionCode || (forceUpdate && currentVersionCode < latestVersionCode)) {
                Log.d(TAG, "Force update required, showing update dialog")
                showUpdateDialog(true)
                return
            }

            // Check for optional update
            if (currentVersionCode < latestVersionCode && !forceUpdate) {
                // show does not block, so setup continues behind the optional dialog.
                Log.d(TAG, "Optional update available, showing update dialog and proceeding")
                showUpdateDialog(false)
                // Continue to initOneSignalAndPermissions after showing dialog
                this.initOneSignalAndPermissions()
                return
            }

            // No update needed, continue to initOneSignalAndPermissions
            Log.d(TAG, "No update needed, proceeding to final steps")
            this.initOneSignalAndPermissions()
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Error checking app version", e)
            // On error, continue to initOneSignalAndPermissions
            Log.d(TAG, "Update check error, proceeding to final steps")
            this.initOneSignalAndPermissions()
        }
    }

    /**
     * Builds the update dialog from appUpdateConfig, which must be non-null. The positive button
     * uses UpdateDialogClickListener with code 1 for download_url or code 0 for update_url. If
     * neither is usable it uses HelpDialogClickListener with code 0. website_url adds a neutral
     * button with code 2, but only alongside download_url.
     */
    fun showUpdateDialog(isForced: Boolean) {
        val title =
            getString(if (isForced) R.string.update_forced_title else R.string.update_available_title)
        var message: String?

        if (isForced) {
            // Use enhanced message for forced update
            message = appUpdateConfig!!.optString(
                "update_message", "A new version is required to continue using the app."
            )
        } else {
            // Use enhanced message for optional update
            message = appUpdateConfig!!.optString(
                "optional_update_message",
                "A new version is available with improvements and bug fixes."
            )
        }

        // Direct download URL, optional website URL, and regular update URL
        val directDownloadUrl =
            appUpdateConfig!!.optString("download_url", "")
        val websiteUrl = appUpdateConfig!!.optString("website_url", "")
        val updateUrl = appUpdateConfig!!.optString("update_url", "")

        // A forced dialog cannot be dismissed with back or an outside tap.
        val builder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(!isForced)

        // Priority order: download_url > update_url; website_url is offered alongside download_url
        if ((directDownloadUrl != null) && !directDownloadUrl.isEmpty() && directDownloadUrl != "example.com/ghjfesk.apk") {
            // Direct APK download
            builder.setPositiveButton(
                getString(R.string.download_now),
                UpdateDialogClickListener(this, directDownloadUrl, 1)
            )

            // Also add website button if available as additional option
            if (!websiteUrl.isEmpty()) {
                builder.setNeutralButton(
                    getString(R.string.visit_website),
                    UpdateDialogClickListener(this, websiteUrl, 2)
                )
            }
        } else if (!updateUrl.isEmpty()) {
            // Fallback to regular update URL
            builder.setPositiveButton(
                getString(R.string.update_now),
                UpdateDialogClickListener(this, updateUrl, 0)
            )
        } else {
            // Last resort fallback
            builder.setPositiveButton(
                getString(R.string.update_now),
                HelpDialogClickListener(this, 0)
            )
        }

        if (!isForced) { // For forced updates, hide "Later" button to make it mandatory
            builder.setNegativeButton(
                getString(R.string.update_later),
                LaterClickListener()
            )
        }

        val dialog = builder.create()
        dialog.show()
        Log.d(
            TAG,
            "Update dialog shown - Force: " + isForced + ", Direct APK: " + !directDownloadUrl.isEmpty() + ", Website: " + !websiteUrl.isEmpty() + ", External: " + !updateUrl.isEmpty()
        )
    }

    /**
     * Build redirect URL based on page name
     * Combines the path from baseUrl with the new page name and preserves query parameters
     */
    fun buildRedirectUrl(pageName: String?): String? {
        // Examples with pageName news.php: base .../app/index.php?x=1 splits into
        // .../app/index.php and ?x=1 and gives .../app/news.php?x=1. Base .../app/home.php?x=1 has
        // its last segment replaced the same way. Base .../app gives .../app/news.php. With no
        // base URL the page name is returned as is.
        try {
            if (baseUrl != null && !baseUrl!!.isEmpty()) {
                // Get the actual base URL without any existing query parameters
                var cleanBaseUrl = baseUrl

                // Separate the URL from its query string
                var queryString = ""
                if (baseUrl!!.contains("?")) {
                    cleanBaseUrl = baseUrl!!.substring(
                        0,
                        baseUrl!!.indexOf("?")
                    )
                    // queryString keeps its leading ?, so it is appended unchanged.
                    queryString = baseUrl!!.substring(baseUrl!!.indexOf("?"))
                }


                // Handle different URL patterns
                var newUrl: String?
                if (cleanBaseUrl!!.endsWith("index.php")) {
                    // Replace index.php with the new page name
                    newUrl = cleanBaseUrl.replace("index.php", pageName!!)
                } else if (baseUrl!!.contains("?")) {
                    // Replace the last path segment with the page name
                    newUrl = cleanBaseUrl.substring(0, cleanBaseUrl.lastIndexOf("/") + 1) + pageName
                } else {
                    // Append the page name to the base URL
                    if (cleanBaseUrl.endsWith("/")) {
                        newUrl = cleanBaseUrl + pageName
                    } else {
                        newUrl = cleanBaseUrl + "/" + pageName
                    }
                }

                // Add the query string back to the URL
                if (!queryString.isEmpty()) {
                    newUrl += queryString
                }

                // buildUrlWithParams adds parameters only if index.php is still in the URL, which
                // happens when pageName itself is index.php.
                return buildUrlWithParams(newUrl)
            }
            return pageName
        } catch (e: Exception) {
            Log.e(TAG, "Error building redirect URL for: " + pageName, e)
            // Fallback to current base URL
            return baseUrl
        }
    }

    /**
     * Show loading indicator if enabled in settings
     */
    fun showLoadingIndicator() {
        // Before config loads the spinner always shows; afterwards only when
        // show_loading_indicator is true, which defaults to false. This method never hides it;
        // hideLoadingIndicator does that.
        if (loadingIndicator != null) {
            val showLoading = !configLoaded || (appSettings != null && appSettings!!.optBoolean(
                "show_loading_indicator",
                false
            ))
            if (showLoading) {
                loadingIndicator!!.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Hide loading indicator
     */
    fun hideLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator!!.setVisibility(View.GONE)
        }
    }

    /**
     * Show ban dialog and block access to index page
     * @param message The ban message from server response
     */
    fun showBanDialog(message: String?) {
        // Blocks the UI with a dialog that cannot be cancelled. Get Help maps to
        // HelpDialogClickListener code 1 and Exit App to code 2. This method does not set
        // deviceBanned, which is the field loadWebsite checks.
        this.hideLoadingIndicator()

        if (statusText != null && actionButton != null) {
            statusText!!.setVisibility(View.GONE)
            actionButton!!.setVisibility(View.GONE)
        }

        val dialog: Dialog = AlertDialog.Builder(this)
            .setTitle("Account Suspended")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Get Help", HelpDialogClickListener(this, 1))
            .setNegativeButton("Exit App", HelpDialogClickListener(this, 2))
            .create()

        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        Log.w(TAG, "Ban dialog displayed, blocking access to index page")
    }

}
