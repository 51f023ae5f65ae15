package app.handlers;

import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.ValueCallback;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Receives the page's localStorage user data, stores it as user_data and applies the login
 * session editor that saveLoginSession filled.
 */
public final class UserDataCallback implements ValueCallback<String> {

    public final SharedPreferences.Editor editor;

    public UserDataCallback(final SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override
    public final void onReceiveValue(final String value) {
        String userData = "";
        try {
            // evaluateJavascript hands over the result as a JSON value.
            final Object parsed = value != null ? new JSONTokener(value).nextValue() : null;
            if (parsed instanceof String) {
                userData = (String) parsed;
            }
        } catch (JSONException e) {
            Log.w("MainActivity", "Unreadable user data from localStorage", e);
        }
        editor.putString("user_data", userData);
        editor.apply();
        Log.d("MainActivity", "Login session saved to cache");
    }
}
