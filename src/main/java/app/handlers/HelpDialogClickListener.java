/*
 * Dialog button handler whose action picks one of three effects. Action 0 only logs and toasts
 * that no update URL is configured, and action 1 opens activity.helpUrl in an outside app. Any
 * other value closes every activity in the task and ends the process.
 */
package app.handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.pelmezo.skplayerzone.MainActivity;

public final class HelpDialogClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final int action;

    public HelpDialogClickListener(final MainActivity activity, final int action) {
        this.activity = activity; this.action = action;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (action) {
            case 0 -> {
                Log.w("MainActivity", "No valid update URL configured");
                Toast.makeText(activity, "Update URL not configured", Toast.LENGTH_SHORT).show();
            }
            case 1 -> {
                var url = activity.helpUrl;
                // A null or empty helpUrl shows a toast instead of launching anything.
                if (url != null && !url.isEmpty()) {
                    try {
                        final var intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.helpUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A null package removes any target restriction, so every app able to view
                        // the URI is offered.
                        intent.setPackage(null);
                        activity.startActivity(Intent.createChooser(intent, "Open with"));
                        Log.d("MainActivity", "Help URL opened in external browser: " + activity.helpUrl);
                    } catch (final Exception e) {
                        Log.e("MainActivity", "Error opening help URL in external browser", e);
                        Toast.makeText(activity, "Unable to open help page", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, "Help URL not configured", Toast.LENGTH_SHORT).show();
                }
            }
            default -> {
                Log.d("MainActivity", "User chose to exit app due to ban");
                activity.finishAffinity();
                // finishAffinity only closes the activities; System.exit then ends the process.
                System.exit(0);
            }
        }
    }
}
