/*
 * Picks what the back key does, in order of priority. If the current page has a non-empty entry in
 * the activity's backButtonRedirects, it loads that redirect. Otherwise it steps back through
 * WebView history. Otherwise exit takes two presses: the first sets doubleBackToExitPressedOnce,
 * shows a toast and posts a MainActivityTask to the main looper two seconds later, and a second
 * press before that task runs finishes the activity.
 */
package app.handlers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.pelmezo.skplayerzone.MainActivity;

/**
 * The back key: a configured redirect for the current page, else WebView history, else press
 * twice to exit.
 */
public final class BackPressHandler extends OnBackPressedCallback {

    public final MainActivity activity;

    public BackPressHandler(final MainActivity activity) {
        // Passing true registers the callback as enabled, so it receives back presses from the
        // start.
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        final var webView = activity.webView;
        final String currentUrl = webView != null ? webView.getUrl() : null;
        if (currentUrl != null && activity.backButtonRedirects != null) {
            final var page = MainActivity.extractPageFromUrl(currentUrl);
            // optString's empty default lets a page with no redirect entry fall through to the
            // history step.
            final var target = activity.backButtonRedirects.optString(page, "");
            if (!target.isEmpty()) {
                final var redirectUrl = activity.buildRedirectUrl(target);
                Log.d("MainActivity", "Back button redirect: " + page + " -> " + redirectUrl);
                webView.loadUrl(redirectUrl);
                return;
            }
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        if (activity.doubleBackToExitPressedOnce) {
            activity.finish();
            return;
        }
        activity.doubleBackToExitPressedOnce = true;
        Toast.makeText(activity, "Press back again to exit", Toast.LENGTH_SHORT).show();
        new Handler(Looper.getMainLooper()).postDelayed(new MainActivityTask(activity, 2), 2000L);
    }
}
