package app.db

/**
 * A query's SQL text and the binding of its arguments.
 */
interface SqlQuery {
    val query: String

    fun bind(program: SqlProgram)
}
