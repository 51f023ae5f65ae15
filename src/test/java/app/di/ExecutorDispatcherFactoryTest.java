/*
 * Checks each ExecutorDispatcherFactory kind against the qualifier it must request. Kinds 0 to 3
 * map to main, io, default and unconfined, and kind 7 shows that a kind outside that range also
 * gets unconfined. A recording resolver returns the same recording executor for every key, so each
 * pass sees the one key that was asked for. It also sees that dispatching runs the block on that
 * executor.
 */
package app.di;

import static org.junit.Assert.assertEquals;

import app.component.Qualified;
import app.qualifier.DefaultQualifier;
import app.qualifier.IoQualifier;
import app.qualifier.MainQualifier;
import app.qualifier.UnconfinedQualifier;
import app.service.DependencyResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

import org.junit.Test;

public class ExecutorDispatcherFactoryTest {

    @Test
    public void eachKindResolvesItsQualifiedExecutorAndDispatchesOnIt() {
        Class<?>[] expected = {MainQualifier.class, IoQualifier.class, DefaultQualifier.class,
                UnconfinedQualifier.class, UnconfinedQualifier.class};
        int[] kinds = {0, 1, 2, 3, 7};
        for (int i = 0; i < kinds.length; i++) {
            List<Qualified> asked = new ArrayList<>();
            List<Runnable> ran = new ArrayList<>();
            Executor executor = command -> {
                ran.add(command);
                command.run();
            };
            DependencyResolver resolver = key -> {
                asked.add(key);
                return executor;
            };
            CoroutineDispatcher dispatcher =
                    (CoroutineDispatcher) new ExecutorDispatcherFactory(kinds[i]).create(resolver);
            // Exactly one lookup must happen, and the comparison works because Qualified is a data
            // class whose equality covers both the qualifier and Executor.class.
            assertEquals(List.of(new Qualified(expected[i], Executor.class)), asked);

            boolean[] done = {false};
            dispatcher.dispatch(EmptyCoroutineContext.INSTANCE, () -> done[0] = true);
            // One recorded command and the flag set together show the dispatcher handed the block
            // to the executor, which ran it at once.
            assertEquals(1, ran.size());
            assertEquals(true, done[0]);
        }
    }
}
