package com.garravan.irt.common.util.lock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reentrant locks by key, local to this instance: threads working on the same key run one after
 * another, different keys run in parallel. A lock is dropped when nobody holds or waits for it.
 * Every lock(key) must be paired with unlock(key) in the same thread.
 */
public class Locker {

    private final ConcurrentMap<String, CountedLock> locks = new ConcurrentHashMap<>();

    public void lock(String key) {
        CountedLock countedLock = locks.compute(key, (k, existing) -> {
            CountedLock lock = existing != null ? existing : new CountedLock();
            lock.users++;
            return lock;
        });
        countedLock.lock.lock();
    }

    /**
     * Throws IllegalMonitorStateException when the current thread doesn't hold the key's lock.
     */
    public void unlock(String key) {
        CountedLock countedLock = locks.get(key);
        if (countedLock == null || !countedLock.lock.isHeldByCurrentThread()) {
            throw new IllegalMonitorStateException("Lock '" + key + "' is not held by the current thread");
        }
        countedLock.lock.unlock();
        locks.computeIfPresent(key, (k, lock) -> --lock.users == 0 ? null : lock);
    }

    private static final class CountedLock {

        private final ReentrantLock lock = new ReentrantLock();
        private int users;
    }
}
