package app.qualifier

/**
 * Qualifies the main executor.
 */
annotation class MainQualifier
