/*
 * Turns a qualified Executor into a coroutine dispatcher, with kind choosing the qualifier: 0
 * main, 1 IO, 2 default, and any other value unconfined. The companion holds one shared factory
 * per kind, and each create call asks the resolver for the executor and wraps it anew.
 */
package app.di

import app.component.DependencyFactory
import app.component.Qualified
import app.qualifier.DefaultQualifier
import app.qualifier.IoQualifier
import app.qualifier.MainQualifier
import app.qualifier.UnconfinedQualifier
import app.service.DependencyResolver
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executor

/**
 * Factory for ExecutorCoroutineDispatcher
 * [kind] selects the qualified executor that backs the dispatcher
 */
class ExecutorDispatcherFactory(@JvmField val kind: Int) : DependencyFactory {

    override fun create(resolver: DependencyResolver): Any {
        // Only the qualifier differs between branches. The cast to Executor throws
        // ClassCastException if the resolver binds something else under that key.
        return when (kind) {
            0 -> {
                val executor = resolver.get(Qualified(MainQualifier::class.java, Executor::class.java)) as Executor
                // asCoroutineDispatcher builds a new dispatcher on each call, so two creates with
                // the same kind give distinct dispatcher objects over the executor.
                executor.asCoroutineDispatcher()
            }
            1 -> {
                val executor = resolver.get(Qualified(IoQualifier::class.java, Executor::class.java)) as Executor
                executor.asCoroutineDispatcher()
            }
            2 -> {
                val executor = resolver.get(Qualified(DefaultQualifier::class.java, Executor::class.java)) as Executor
                executor.asCoroutineDispatcher()
            }
            else -> {
                val executor = resolver.get(Qualified(UnconfinedQualifier::class.java, Executor::class.java)) as Executor
                executor.asCoroutineDispatcher()
            }
        }
    }

    companion object {
        @JvmField
        val MAIN_FACTORY = ExecutorDispatcherFactory(0)

        @JvmField
        val IO_FACTORY = ExecutorDispatcherFactory(1)

        @JvmField
        val DEFAULT_FACTORY = ExecutorDispatcherFactory(2)

        @JvmField
        val UNCONFINED_FACTORY = ExecutorDispatcherFactory(3)
    }
}
