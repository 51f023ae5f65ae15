/*
 * Drives the app's WebView. It shows and hides the activity's loading indicator around page loads
 * and schedules follow-up work after account-like pages. Main-frame failures become delayed reload
 * checks or the offline game. Each navigation either stays in the WebView, is reloaded with extra
 * parameters, or goes to another app. Navigation rules read the activity's inAppWebviewUrlPatterns
 * and baseUrl, and error recovery is posted to the main looper as WebErrorReloadRunnable.
 */
package app.handlers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.service.DelayedTaskRunnable;

import com.pelmezo.skplayerzone.MainActivity;

import java.util.Locale;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;
    
    public AppWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    private static boolean isSameOrigin(Uri uri, String baseUrl) {
        Uri base = Uri.parse(baseUrl);
        String host = uri.getHost();
        String baseHost = base.getHost();
        if (host == null || baseHost == null || uri.getScheme() == null) {
            return false;
        }
        return uri.getScheme().equalsIgnoreCase(base.getScheme())
                && host.equalsIgnoreCase(baseHost)
                && uri.getPort() == base.getPort();
    }

    private static boolean matchesUrlPattern(Uri uri, String pattern) {
        String host = uri.getHost();
        if (host == null || pattern == null || pattern.isEmpty()) {
            return false;
        }
        String p = pattern;
        int schemeEnd = p.indexOf("://");
        if (schemeEnd >= 0) {
            if (!p.substring(0, schemeEnd).equalsIgnoreCase(uri.getScheme())) {
                return false;
            }
            p = p.substring(schemeEnd + 3);
        }
        int slash = p.indexOf('/');
        String patternHost = (slash >= 0 ? p.substring(0, slash) : p).toLowerCase(Locale.ROOT);
        String patternPath = slash >= 0 ? p.substring(slash) : "";
        if (patternHost.isEmpty()) {
            return false;
        }
        String lowerHost = host.toLowerCase(Locale.ROOT);
        if (!lowerHost.equals(patternHost) && !lowerHost.endsWith("." + patternHost)) {
            return false;
        }
        String path = uri.getPath();
        return patternPath.isEmpty() || (path != null && path.startsWith(patternPath));
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        super.onPageFinished(webView, str);
        this.activity.hideLoadingIndicator();
        Log.d("MainActivity", "Page loaded: " + str);
        if (str != null && !str.isEmpty()) {
            String lowerUrl = str.toLowerCase();
            // Keywords are plain substrings of the lowercased URL, so /users, /authors (through
            // auth) or any index.php page qualify. A match posts DelayedTaskRunnable task 13 on
            // the main thread one second later.
            if (lowerUrl.contains("login") || lowerUrl.contains("signin") || lowerUrl.contains("auth") ||
                lowerUrl.contains("dashboard") || lowerUrl.contains("profile") || lowerUrl.contains("account") ||
                lowerUrl.contains("user") || lowerUrl.contains("member") ||
                lowerUrl.contains("index.php")) {
                new Handler(Looper.getMainLooper()).postDelayed(
                    new DelayedTaskRunnable(13, this), 1000L);
            }
        }
    }

    @Override
    public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        super.onPageStarted(webView, str, bitmap);
        this.activity.showLoadingIndicator();
        Log.d("MainActivity", "Page started loading: " + str);
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        MainActivity mainActivity = this.activity;
        mainActivity.hideLoadingIndicator();
        // Codes are read only on API 23 and up. -2, -6, -8 and -1 are WebViewClient's host lookup,
        // connect, timeout and unknown errors. These switch straight to the offline game, and only
        // while the device is offline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e("MainActivity", "WebView error: " + webResourceError.getDescription() + " for URL: " + webResourceRequest.getUrl());
            if (webResourceRequest.isForMainFrame()) {
                int errorCode = webResourceError.getErrorCode();
                if (errorCode == -2 || errorCode == -6 || errorCode == -8 || errorCode == -1) {
                    if (!mainActivity.isNetworkConnected()) {
                        Log.d("MainActivity", "Network error detected - loading offline game");
                        mainActivity.loadOfflineGame();
                        return;
                    }
                }
            }
        }
        // Any other main-frame failure, on any API level, schedules a mode-1 reload check after
        // two seconds. Sub-resource failures only hide the indicator.
        if (webResourceRequest.isForMainFrame()) {
            new Handler(Looper.getMainLooper()).postDelayed(
                new WebErrorReloadRunnable(this, webView, 1), 2000L);
        }
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        Log.e("MainActivity", "HTTP error " + webResourceResponse.getStatusCode() + " for URL: " + webResourceRequest.getUrl());
        // Only main-frame responses are acted on. Offline, a status of 0 or any 5xx opens the
        // offline game. Online, a 5xx schedules a mode-0 reload check after three seconds, and 4xx
        // codes are only logged.
        if (webResourceRequest.isForMainFrame()) {
            int statusCode = webResourceResponse.getStatusCode();
            MainActivity mainActivity = this.activity;
            if (!mainActivity.isNetworkConnected() && (statusCode == 0 || statusCode >= 500)) {
                Log.d("MainActivity", "HTTP error with no network - loading offline game");
                mainActivity.loadOfflineGame();
                return;
            }
            if (statusCode >= 500) {
                new Handler(Looper.getMainLooper()).postDelayed(
                    new WebErrorReloadRunnable(this, webView, 0), 3000L);
            }
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Returning false lets the WebView load the URL itself, and true means this method handled
        // it. Patterns are tried first in list order, and the first hit wins. The base-origin
        // check runs only when no pattern matched, and an empty URL skips both checks.
        Uri requestUri = webResourceRequest.getUrl();
        String url = requestUri.toString();
        Log.d("MainActivity", "Loading URL: " + url);
        MainActivity mainActivity = this.activity;
        // Decide whether the URL stays inside the WebView or opens externally
        boolean openInApp = false;
        if (url != null && !url.isEmpty()) {
            if (mainActivity.inAppWebviewUrlPatterns != null) {
                int size = mainActivity.inAppWebviewUrlPatterns.size();
                for (int index = 0; index < size; index++) {
                    String pattern = (String) mainActivity.inAppWebviewUrlPatterns.get(index);
                    if (matchesUrlPattern(requestUri, pattern)) {
                        Log.d("MainActivity", "URL matches in-app pattern '" + pattern + "': " + url);
                        openInApp = true;
                        break;
                    }
                }
            }
            if (!openInApp) {
                String baseUrl = mainActivity.baseUrl;
                if (baseUrl != null) {
                    try {
                        if (isSameOrigin(requestUri, baseUrl)) {
                            Log.d("MainActivity", "URL matches base domain: ".concat(url));
                            openInApp = true;
                        }
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error parsing base domain", e);
                    }
                }
            }
            if (!openInApp) {
                Log.d("MainActivity", "URL will open externally: ".concat(url));
            }
        }
        if (openInApp) {
            // An in-app index.php URL on the base origin without an onesignal_id= parameter is
            // passed through buildUrlWithParams. If that changes it, the new URL is loaded and
            // true cancels the original. Otherwise the original loads unchanged.
            if (url.contains("index.php")) {
                String baseUrl = mainActivity.baseUrl;
                boolean sameDomain;
                if (baseUrl != null) {
                    try {
                        sameDomain = isSameOrigin(requestUri, baseUrl);
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error checking base domain for URL", e);
                        sameDomain = false;
                    }
                } else {
                    sameDomain = false;
                }
                if (sameDomain && !url.contains("onesignal_id=")) {
                    String formattedUrl = mainActivity.buildUrlWithParams(url);
                    if (!formattedUrl.equals(url)) {
                        Log.d("MainActivity", "Adding parameters to index.php navigation URL");
                        webView.loadUrl(formattedUrl);
                        return true;
                    }
                }
            }
            return false;
        }
        // Anything not kept in-app goes to a VIEW intent. If no app can take it, the exception is
        // logged and false lets the WebView load the URL itself.
        try {
            mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            return true;
        } catch (Exception e) {
            Log.e("MainActivity", "Error opening external URL", e);
            return false;
        }
    }
}
