/*
 * Handles the postpone button: it logs the choice and closes the dialog without touching any
 * activity state.
 */
package app.handlers;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Click listener that dismisses the update dialog.
 */
public final class LaterClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        Log.d("MainActivity", "User chose to update later");
        dialog.dismiss();
    }
}
