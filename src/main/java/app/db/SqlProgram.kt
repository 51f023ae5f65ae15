package app.db

/**
 * A compiled statement that a [SqlQuery] binds its arguments to.
 */
interface SqlProgram
