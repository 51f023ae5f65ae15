package app.util;

import android.os.Handler;
import android.os.Looper;

import callback.HandlerCallback;
import provider.Supplier;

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
        new Handler(Looper.getMainLooper(), new HandlerCallback(2, this));
    }

    @Override
    public Object get() { return lock; }
}
