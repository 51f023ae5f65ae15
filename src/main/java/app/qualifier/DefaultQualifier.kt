package app.qualifier

/**
 * Qualifies the default executor.
 */
annotation class DefaultQualifier
