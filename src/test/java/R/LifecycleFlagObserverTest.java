/*
 * Checks that LifecycleFlagObserver sets its owner's started flag on ON_START, clears it on
 * ON_STOP and leaves it unchanged on other events such as ON_PAUSE and ON_RESUME. The Owner stub
 * implements FlagOwner's Kotlin property through its Java getter and setter.
 */
package R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;

public class LifecycleFlagObserverTest {

    static final class Owner implements FlagOwner {
        boolean started;

        @Override
        public boolean getStarted() {
            return started;
        }

        @Override
        public void setStarted(boolean value) {
            started = value;
        }
    }

    @Test
    public void startSetsStopClearsOtherEventsLeaveTheFlag() {
        Owner owner = new Owner();
        LifecycleFlagObserver observer = new LifecycleFlagObserver(owner);
        observer.onStateChanged(() -> null, Lifecycle.Event.ON_START);
        assertTrue(owner.started);
        observer.onStateChanged(() -> null, Lifecycle.Event.ON_PAUSE);
        assertTrue(owner.started);
        observer.onStateChanged(() -> null, Lifecycle.Event.ON_STOP);
        assertFalse(owner.started);
        // ON_RESUME after a stop leaves the flag false, which shows that resuming does not count
        // as starting.
        observer.onStateChanged(() -> null, Lifecycle.Event.ON_RESUME);
        assertFalse(owner.started);
    }
}
