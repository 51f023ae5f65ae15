package app.db

import app.callback.OpenCallback
import android.content.Context

/**
 * Configuration parameters for creating a database.
 */
class DatabaseConfiguration(
    val context: Context,
    val name: String?,
    val callback: OpenCallback,
    val allowMigration: Boolean,
    val allowDestructiveMigration: Boolean
)
