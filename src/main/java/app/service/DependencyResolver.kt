package app.service

import app.component.Qualified

/**
 * Looks up a dependency by its qualified key.
 */
interface DependencyResolver {
    fun get(key: Qualified): Any?
}
