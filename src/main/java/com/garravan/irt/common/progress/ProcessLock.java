package com.garravan.irt.common.progress;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Named reentrant locks within this JVM. A lock is created on first use and dropped when no
 * thread holds or waits for it any more. Every {@link #lock(String)} must be paired with an
 * {@link #unlock(String)} in the same thread.
 */
public final class ProcessLock {

    private static final ConcurrentMap<String, CountedLock> LOCKS = new ConcurrentHashMap<>();

    private ProcessLock() {
    }

    public static void lock(String key) {
        CountedLock countedLock = LOCKS.compute(key, (k, existing) -> {
            CountedLock lock = existing != null ? existing : new CountedLock();
            lock.users++;
            return lock;
        });
        countedLock.lock.lock();
    }

    /**
     * Releases the lock; throws IllegalMonitorStateException when the current thread doesn't hold
     * it.
     */
    public static void unlock(String key) {
        CountedLock countedLock = LOCKS.get(key);
        if (countedLock == null || !countedLock.lock.isHeldByCurrentThread()) {
            throw new IllegalMonitorStateException("Lock '" + key + "' is not held by the current thread");
        }
        countedLock.lock.unlock();
        LOCKS.computeIfPresent(key, (k, lock) -> --lock.users == 0 ? null : lock);
    }

    private static final class CountedLock {

        private final ReentrantLock lock = new ReentrantLock();
        /**
         * Number of lock calls not yet matched by unlock, guarded by the map's compute.
         */
        private int users;
    }
}
