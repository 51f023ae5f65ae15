package app.qualifier

/**
 * Qualifies the io executor.
 */
annotation class IoQualifier
