/*
 * Opens an image picker when a page in the WebView asks for files, unless the activity's settings
 * turn uploads off. The page's result callback is stored in the activity's fileChooserCallback
 * field, so only one request is pending at a time and the result must be delivered through that
 * field.
 */
package app.handlers;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelmezo.skplayerzone.MainActivity;

public final class AppChromeClient extends WebChromeClient {
    public final MainActivity activity;
    
    public AppChromeClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        MainActivity mainActivity = this.activity;
        if (!mainActivity.appSettings.optBoolean("enable_file_upload", true)) {
            Log.d("MainActivity", "File upload disabled in config");
            return false;
        }
        // An older pending request is answered with null, which cancels it, before it is replaced.
        if (mainActivity.fileChooserCallback != null) {
            mainActivity.fileChooserCallback.onReceiveValue(null);
        }
        mainActivity.fileChooserCallback = valueCallback;
        try {
            Intent intent = fileChooserParams.createIntent();
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            intent.setType("image/*");
            mainActivity.permissionLauncher.launch(intent);
            return true;
        } catch (Exception e) {
            Log.e("MainActivity", "Error creating file chooser", e);
            // On failure the stored callback is cleared, and false tells the WebView that no
            // chooser was opened.
            mainActivity.fileChooserCallback = null;
            return false;
        }
    }
}
