/*
 * Each instance is bound through action to one dialog button and to the url the dialog offers, and
 * a click logs before acting. Action 0 is handled here with a plain ACTION_VIEW intent. Action 1
 * passes the url to the activity's startApkDownload, and every other value passes it to
 * openDownloadWebsite.
 */
package app.handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.pelmezo.skplayerzone.MainActivity;

/**
 * Click listener for the update dialog buttons.
 * <p>
 * Depending on the action it opens the update URL in an external app,
 * downloads it directly, or opens the download website.
 */
public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {

    public final String url;
    public final MainActivity activity;
    public final int action;

    public UpdateDialogClickListener(final MainActivity activity,
                                     final String url,
                                     final int action) {
        this.activity = activity;
        this.url = url;
        this.action = action;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (action) {
            case 0 -> {
                Log.d("MainActivity", "User chose external update");
                Log.d("MainActivity", "Opening external update: " + url);
                try {
                    // No chooser or flags are set, so Android resolves the URI with the default
                    // viewer or asks the user.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(browserIntent);
                    // The toast appears only after startActivity returns without throwing.
                    Toast.makeText(activity, "Opening update page...", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e("MainActivity", "Error opening external update URL", e);
                    // A failed launch, such as no app for the URI, shows a toast with a string
                    // resource from the activity instead.
                    Toast.makeText(activity, activity.getString(2131755215), Toast.LENGTH_SHORT).show();
                }
            }
            case 1 -> {
                Log.d("MainActivity", "User chose direct download");
                activity.startApkDownload(url);
            }
            default -> {
                Log.d("MainActivity", "User chose website download");
                activity.openDownloadWebsite(url);
            }
        }
    }
}
