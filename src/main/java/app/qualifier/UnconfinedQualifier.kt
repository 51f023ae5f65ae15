package app.qualifier

/**
 * Qualifies the unconfined executor.
 */
annotation class UnconfinedQualifier
