/*
 * One object serves two flows that share only the activity reference. File chooser results become
 * a Uri array that is handed to the activity's pending fileChooserCallback, after which that
 * callback is cleared. The ban-check HTTP outcome is turned into a task posted to the UI thread. A
 * network failure posts BanCheckRunnable code 2, and a 2xx response with a body posts TagRunnable
 * code 10 with the body text. Any other status posts code 0, and an exception while handling the
 * response posts code 1.
 */
package app.handlers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.pelmezo.skplayerzone.MainActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import tasks.TagRunnable;

/**
 * Braided callback implementing both the file-chooser result listener
 * ({@link androidx.activity.result.ActivityResultCallback}) and the ban-check HTTP callback
 * ({@link okhttp3.Callback}).
 */
public final class ActivityCallbacks implements ActivityResultCallback<ActivityResult>, Callback {

    public final MainActivity activity;

    public ActivityCallbacks(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // With no pending callback the result is dropped and nothing is cleared.
        if (activity.fileChooserCallback == null) {
            return;
        }

        // Stays null on cancellation or when no Uri is found, so the callback then receives null.
        Uri[] results = null;

        // Check that the response is a good one
        if (result.getResultCode() == Activity.RESULT_OK) {
            final Intent data = result.getData();
            if (data != null) {
                // Multiple files selected
                if (data.getClipData() != null) {
                    // Clip data takes precedence over getData; picking three files yields an array
                    // of three Uris in clip order.
                    final int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                }
                // Single file selected
                else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }
        }

        activity.fileChooserCallback.onReceiveValue(results);
        // Clearing after delivery means each chooser callback receives one value; a later result
        // stops at the null check above.
        activity.fileChooserCallback = null;
    }

    @Override
    public void onFailure(final Call call, final IOException e) {
        Log.e("MainActivity", "Ban check failed due to network error", e);
        final var failureTask = new BanCheckRunnable(this, 2);
        activity.runOnUiThread(failureTask);
    }

    @Override
    public void onResponse(final Call call, final Response response) {
        final int code = response.code();
        // For example 204 counts as successful, while 301 or 404 falls through to the unsuccessful
        // path.
        final var isSuccessful = 200 <= code && 299 >= code;
        try {
            if (isSuccessful) {
                final var responseBuffer = response.body();
                if (responseBuffer != null) {
                    final var body = responseBuffer.string();
                    Log.d("MainActivity", "Ban check response: ".concat(body));
                    final var callback = new TagRunnable(this, 10, body);
                    activity.runOnUiThread(callback);
                    // Returning here keeps a successful body from also posting the unsuccessful
                    // task below.
                    return;
                }
            }
            Log.w("MainActivity", "Ban check request unsuccessful: " + code);
            response.close();
            final var unsuccessfulCallback = new BanCheckRunnable(this, 0);
            activity.runOnUiThread(unsuccessfulCallback);
        } catch (final Exception e) {
            Log.e("MainActivity", "Error processing ban check response", e);
            final var errorCallback = new BanCheckRunnable(this, 1);
            activity.runOnUiThread(errorCallback);
        }
    }
}
