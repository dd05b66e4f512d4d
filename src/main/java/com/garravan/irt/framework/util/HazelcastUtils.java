package com.garravan.irt.framework.util;

import com.garravan.irt.common.exception.ApplicationException;
import com.hazelcast.map.IMap;

import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Helpers for cluster-wide Hazelcast maps.
 */
public final class HazelcastUtils {

    private HazelcastUtils() {
    }

    /**
     * Runs the callback with the current value of the key while holding the map's lock on that
     * key, so concurrent updates of one entry don't overwrite each other. The callback must put
     * the changed value back itself. Throws ApplicationException with timeoutMessage when the
     * lock isn't acquired in time, and with interruptedMessage when the wait is interrupted.
     */
    public static <K, V> void processSynchronizedCallbackWithHazelcastMap(
        IMap<K, V> map,
        K key,
        BiConsumer<V, IMap<K, V>> callback,
        long timeout,
        TimeUnit timeUnit,
        String timeoutMessage,
        String interruptedMessage
    ) {
        boolean locked;
        try {
            locked = map.tryLock(key, timeout, timeUnit);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ApplicationException(interruptedMessage, ex);
        }
        if (!locked) {
            throw new ApplicationException(timeoutMessage);
        }
        try {
            callback.accept(map.get(key), map);
        } finally {
            map.unlock(key);
        }
    }
}
