/*
 * Receives the outcome of the remote config request on OkHttp's worker thread and moves it to the
 * UI thread. Success arrives as body text in a ConfigUpdateRunnable, and failure as a
 * ConfigFallbackRunnable with a mode saying why. The flags array, handler, request state and retry
 * flag are not read here. They pass unchanged to whichever runnable runs next.
 */
package app.handlers;

import android.os.Handler;
import android.util.Log;

import app.service.ConfigRequestState;

import com.pelmezo.skplayerzone.MainActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class RemoteConfigCallback implements Callback {
    public final MainActivity activity;
    public final boolean[] flags;
    public final Handler handler;
    public final ConfigRequestState state;
    public final boolean retry;

    public RemoteConfigCallback(MainActivity activity, boolean[] flags, Handler handler, ConfigRequestState state, boolean retry) {
        this.activity = activity;
        this.flags = flags;
        this.handler = handler;
        this.state = state;
        this.retry = retry;
    }

    // Fallback modes: 0 = request failed, 1 = unsuccessful response, 2 = error while processing the response
    @Override
    public final void onFailure(Call call, IOException e) {
        Log.e("MainActivity", "Failed to load remote config", e);
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(new ConfigFallbackRunnable(this, this.flags, this.handler, this.state, this.retry, 0));
    }

    @Override
    public final void onResponse(Call call, Response response) {
        int code = response.code();
        // Success needs both a 2xx code and a non-null body. Anything else, such as a 404, falls
        // back with mode 1.
        boolean successful = code >= 200 && code <= 299;
        MainActivity mainActivity = this.activity;
        try {
            if (successful) {
                ResponseBody body = response.body();
                if (body != null) {
                    // string() reads the whole body and closes it. A read failure throws and lands
                    // in fallback mode 2.
                    String config = body.string();
                    Log.d("MainActivity", "Remote config loaded successfully within timeout");
                    mainActivity.runOnUiThread(new ConfigUpdateRunnable(this, this.flags, this.handler, this.state, this.retry, config));
                    return;
                }
            }
            Log.w("MainActivity", "Remote config request unsuccessful: " + code);
            response.close();
            mainActivity.runOnUiThread(new ConfigFallbackRunnable(this, this.flags, this.handler, this.state, this.retry, 1));
        } catch (Exception e) {
            Log.e("MainActivity", "Error processing remote config response", e);
            mainActivity.runOnUiThread(new ConfigFallbackRunnable(this, this.flags, this.handler, this.state, this.retry, 2));
        }
    }
}
