package app.callback

/**
 * Callback for database open events.
 */
interface OpenCallback
