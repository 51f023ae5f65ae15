package app.db

/**
 * A query that only carries its SQL text and binds no arguments.
 */
class SimpleQuery(override val query: String, val type: Int) :
    SqlQuery {

    override fun bind(program: SqlProgram) {
        // Nothing to bind.
    }

    /**
     * Type 1 shows the SQL in angle brackets, e.g. "<SELECT 1>". Other types use the default.
     */
    override fun toString(): String = when (type) {
        1 -> "<$query>"
        else -> super.toString()
    }
}
