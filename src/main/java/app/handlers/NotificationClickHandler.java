/*
 * Reacts to a tapped OneSignal notification by reading its additional data. For an "open_page"
 * action with a page name, it loads that page in the activity's WebView with the activity's usual
 * URL parameters added.
 */
package app.handlers;

import android.util.Log;
import android.webkit.WebView;

import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;
import com.pelmezo.skplayerzone.MainActivity;

import org.json.JSONObject;

/**
 * Named listener class for OneSignal notification clicks.
 */
public final class NotificationClickHandler implements INotificationClickListener {

    public final MainActivity activity;

    public NotificationClickHandler(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final INotificationClickEvent event) {
        final JSONObject additionalData = event.getNotification().getAdditionalData();
        Log.d("MainActivity", "Notification clicked with additional data: " + additionalData);

        if (additionalData != null) {
            try {
                // optString returns the given empty default for a missing key, so absent fields
                // fail the check below.
                final var action = additionalData.optString("action", "");
                final var page = additionalData.optString("page", "");

                if ("open_page".equals(action) && !page.isEmpty()) {
                    // Every "index.php" in baseUrl is replaced by page. A base ending in
                    // /index.php with page "news.php" ends in /news.php instead, and a base
                    // without "index.php" stays unchanged.
                    final var targetUrl = activity.baseUrl.replace("index.php", page);
                    final var urlWithParams = activity.buildUrlWithParams(targetUrl);
                    Log.d("MainActivity", "Loading notification page: " + urlWithParams);
                    final WebView webView = activity.webView;
                    if (webView != null) {
                        webView.loadUrl(urlWithParams);
                    }
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Error handling notification click", e);
            }
        }
    }
}
