/*
 * Runs one of four deferred UI tasks picked by kind, each casting payload to the type that task
 * needs: saving the login session, rechecking connectivity for the offline game, handing off from
 * the splash screen to the main activity, or showing the soft keyboard. Any other kind does
 * nothing, and a payload of the wrong type throws ClassCastException.
 */
package app.service

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.handlers.AppWebViewClient
import app.handlers.ConnectionBridge
import com.pelmezo.skplayerzone.MainActivity
import com.pelmezo.skplayerzone.SplashActivity

/**
 * Runs the task selected by [kind] on the object held in [payload].
 */
class DelayedTaskRunnable(
    val kind: Int,
    val payload: Any?
) : Runnable {

    override fun run() {
        when (kind) {
            13 -> {
                val appWebViewClient = payload as AppWebViewClient
                val activity = appWebViewClient.activity
                activity.saveLoginSession()
            }
            14 -> {
                val connectionBridge = payload as ConnectionBridge
                Log.d("MainActivity", "JS Interface: checkConnection() called from offline game")
                val mainActivity = connectionBridge.activity
                val isConnected = mainActivity.isNetworkConnected
                Log.d("MainActivity", "Network check result: " + isConnected)
                // When online, the two flags switch the activity out of offline-game mode before
                // the site loads. With no base URL yet, the remote config is fetched instead of
                // loading a page.
                if (isConnected) {
                    mainActivity.networkAvailable = true
                    mainActivity.offlineGameLoaded = false
                    Toast.makeText(mainActivity, "Connection detected - Loading website", Toast.LENGTH_SHORT).show()
                    val url = mainActivity.baseUrl
                    if (url != null && url.isNotEmpty()) {
                        val urlWithParams = mainActivity.buildUrlWithParams(mainActivity.baseUrl)
                        Log.d("MainActivity", "Loading base URL: $urlWithParams")
                        mainActivity.webView!!.loadUrl(urlWithParams!!)
                    } else {
                        Log.d("MainActivity", "Base URL not available, reloading config")
                        mainActivity.fetchRemoteConfig(false)
                    }
                } else {
                    Toast.makeText(mainActivity, "Still no internet connection", Toast.LENGTH_SHORT).show()
                }
            }
            15 -> {
                val splashActivity = payload as SplashActivity
                try {
                    Log.d("SplashActivity", "Starting MainActivity directly with background config update")
                    val intent = Intent(splashActivity, MainActivity::class.java)
                    // Extras are copied only when present, since getExtras returns null for an
                    // intent that has none.
                    if (splashActivity.getIntent().getExtras() != null) {
                        intent.putExtras(splashActivity.getIntent().getExtras()!!)
                        Log.d("SplashActivity", "Intent extras forwarded to MainActivity")
                    }
                    // This extra is added even when no extras were forwarded. finish runs only
                    // after startActivity returns, so the splash closes only when the launch call
                    // did not throw.
                    intent.putExtra("background_config_update", true)
                    splashActivity.startActivity(intent)
                    splashActivity.finish()
                    Log.d("SplashActivity", "MainActivity started in background update mode")
                } catch (e: Exception) {
                    // If building or starting the intent throws, the splash's own
                    // startMainActivity path is used instead.
                    Log.e("SplashActivity", "Error starting MainActivity with background update", e)
                    splashActivity.startMainActivity()
                }
            }
            16 -> {
                val view = payload as View
                val systemService = ContextCompat.getSystemService(view.getContext(), InputMethodManager::class.java)
                // The flag value 1 is InputMethodManager.SHOW_IMPLICIT, which requests the
                // keyboard as an implicit show.
                systemService!!.showSoftInput(view, 1)
            }
        }
    }
}
