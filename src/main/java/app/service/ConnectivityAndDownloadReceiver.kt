/*
 * Reacts to a download-complete broadcast for the main activity's pending download. It matches the
 * broadcast ID against the activity's stored ID, queries DownloadManager for that entry, and
 * starts the APK install on success or shows a toast on failure. Only kind 1 does anything; other
 * kinds ignore the broadcast.
 */
package app.service

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.util.Log
import android.widget.Toast
import com.pelmezo.skplayerzone.MainActivity

/**
 * Handles the broadcast selected by [kind] for the object held in [target].
 */
class ConnectivityAndDownloadReceiver(
    val kind: Int,
    var target: Any?
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            1 -> {
                // A missing extra yields -1. Any ID that differs from the activity's is ignored,
                // so completions of other downloads leave the activity untouched.
                val downloadId = intent!!.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                val activity = target as MainActivity
                Log.d("MainActivity", "Download completed for ID: $downloadId (expected: ${activity.downloadId})")

                if (downloadId == activity.downloadId) {
                    Log.d("MainActivity", "Checking download status for ID: ${activity.downloadId}")
                    // Declared outside the try so the finally block can close it; it stays null if
                    // the query throws.
                    var cursor: Cursor? = null
                    try {
                        val query = DownloadManager.Query()
                        query.setFilterById(activity.downloadId)

                        cursor = activity.downloadManager!!.query(query)
                        // The filter is by one ID, so there is at most one row. No row means the
                        // entry is gone from DownloadManager, and that case is only logged.
                        if (cursor.moveToFirst()) {
                            val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                            val uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)

                            val status = cursor.getInt(statusIndex)
                            val reason = cursor.getInt(reasonIndex)
                            val uri = cursor.getString(uriIndex)

                            Log.d("MainActivity", "Download status: $status, reason: $reason, uri: $uri")

                            // Only success triggers installation. Pending, running or paused
                            // states reach the else branch and are only logged.
                            when (status) {
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    Log.d("MainActivity", "Download completed successfully")
                                    activity.installDownloadedApk()
                                }
                                DownloadManager.STATUS_FAILED -> {
                                    Log.e("MainActivity", "Download failed with reason: $reason")
                                    Toast.makeText(activity, "Download failed. Please try again.", Toast.LENGTH_LONG).show()
                                }
                                else -> {
                                    Log.w("MainActivity", "Download status unknown: $status")
                                }
                            }
                        } else {
                            Log.w("MainActivity", "Download query returned no results")
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error checking download status", e)
                        Toast.makeText(activity, "Error checking download status", Toast.LENGTH_SHORT).show()
                    } finally {
                        cursor?.close()
                    }
                }
            }
        }
    }
}
