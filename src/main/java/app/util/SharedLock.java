package app.util;


import java.util.function.Supplier;

/**
 * Every caller that synchronizes on the object returned by get() or on lock contends for this same
 * monitor.
 */
public final class SharedLock implements Supplier {
    public static SharedLock instance;
    public final Object lock;

    public SharedLock(final Object lock) {
        this.lock = lock;
    }

    public void syncBarrier() {
        // Blocks until any current holder of the lock has released it.
        synchronized (lock) { }
    }

    public SharedLock() {
        lock = new Object();
    }

    @Override
    public Object get() { return lock; }
}
