package app.component

/**
 * A dependency key: the [type] under a [qualifier]. Two keys are equal when both parts are.
 */
data class Qualified(val qualifier: Class<*>, val type: Class<*>)
