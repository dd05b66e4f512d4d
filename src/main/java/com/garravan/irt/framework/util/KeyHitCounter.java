package com.garravan.irt.framework.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts work in progress per key: increment when an item starts, decrement when it ends. A key
 * whose count drops to zero is removed. Null keys are ignored.
 */
public class KeyHitCounter {

    private final Map<String, Long> counts = new ConcurrentHashMap<>();

    public void increment(String key) {
        if (key != null) {
            counts.merge(key, 1L, Long::sum);
        }
    }

    public void decrement(String key) {
        if (key != null) {
            counts.computeIfPresent(key, (k, count) -> count <= 1 ? null : count - 1);
        }
    }

    public long getCount(String key) {
        return key != null ? counts.getOrDefault(key, 0L) : 0L;
    }
}
