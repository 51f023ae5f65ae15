package app.service

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.i_2
import app.tracker.IntentTracker
import com.google.firebase.messaging.FirebaseMessaging
import com.pelmezo.skplayerzone.MainActivity

/**
 * Handles the broadcast selected by [kind] for the object held in [target].
 */
class ConnectivityAndDownloadReceiver(
    val kind: Int,
    var target: Any?
) : BroadcastReceiver() {

    /**
     * The target must be a SyncTarget whose firebaseMessaging is a FirebaseMessaging, or the casts
     * throw.
     */
    fun registerConnectivityReceiver() {
        val tag = "FirebaseMessaging"
        if (Log.isLoggable(tag, Log.DEBUG) || (Build.VERSION.SDK_INT == 23 && Log.isLoggable(
                tag,
                Log.DEBUG
            ))
        ) {
            Log.d(tag, "Connectivity change received registered")
        }
        val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        val syncTarget = target as SyncTarget
        (syncTarget.firebaseMessaging as FirebaseMessaging).b.registerReceiver(this, intentFilter)
    }

    /**
     * The no-argument form gives kind 0 with no target, so onReceive returns at once until a
     * target is set.
     */
    constructor() : this(0, null)

    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            0 -> {
                // A null target ends handling. This is also the state left behind after a sync
                // starts below.
                val syncTarget = target as SyncTarget? ?: return
                if (!syncTarget.isReady()) return

                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG) ||
                    (Build.VERSION.SDK_INT == 23 &&
                            Log.isLoggable("FirebaseMessaging", Log.DEBUG))
                ) {
                    Log.d("FirebaseMessaging", "Connectivity changed. Starting background sync.")
                }
                // The sync starts with zero delay. The receiver then unregisters and drops its
                // target, so it acts at most once per registration.
                FirebaseMessaging.b(syncTarget, 0L)
                (syncTarget.firebaseMessaging as FirebaseMessaging).b.unregisterReceiver(this)
                this.target = null
            }

            1 -> {
                // getLongExtra returns -1 when the extra is missing, so that case only matches
                // when activity.downloadId is also -1. A null intent throws NullPointerException.
                val downloadId = intent!!.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                val activity = target as MainActivity
                Log.d("MainActivity", "Download completed for ID: $downloadId (expected: ${activity.downloadId})")

                // Completions for any other download id are logged and ignored.
                if (downloadId == activity.downloadId) {
                    Log.d("MainActivity", "Checking download status for ID: ${activity.downloadId}")
                    // Exceptions from the query or the cursor reads are caught below and shown as
                    // a short toast instead of propagating.
                    try {
                        val query = DownloadManager.Query()
                        query.setFilterById(activity.downloadId)

                        val cursor = activity.downloadManager.query(query)
                        // Only the first row is read, because the filter selects a single id.
                        if (cursor.moveToFirst()) {
                            val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                            val uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)

                            val status = cursor.getInt(statusIndex)
                            val reason = cursor.getInt(reasonIndex)
                            val uri = cursor.getString(uriIndex)

                            Log.d("MainActivity", "Download status: $status, reason: $reason, uri: $uri")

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
                        cursor.close()
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error checking download status", e)
                        Toast.makeText(activity, "Error checking download status", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            2 -> {
                val fragment = target as i_2
                fragment.e()
            }
            else -> {
                val tracker = target as IntentTracker
                // A null intent throws NullPointerException here.
                tracker.onIntentReceived(intent!!)
            }
        }
    }
}
