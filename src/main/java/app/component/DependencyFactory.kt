package app.component

import app.service.DependencyResolver

/**
 * Creates a dependency from those that [DependencyResolver] holds.
 */
interface DependencyFactory {
    fun create(resolver: DependencyResolver): Any
}
