package com.garravan.irt.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Collectors missing from {@link java.util.stream.Collectors}.
 */
public final class CustomCollectors {

    private CustomCollectors() {
    }

    /**
     * Like Collectors.toMap but accepts null keys and values (which HashMap allows); for a
     * repeated key the last value wins.
     */
    public static <T, K, V> Collector<T, ?, Map<K, V>> toMapOfNullables(
        Function<? super T, ? extends K> keyMapper,
        Function<? super T, ? extends V> valueMapper
    ) {
        return Collector.of(
            HashMap::new,
            (map, element) -> map.put(keyMapper.apply(element), valueMapper.apply(element)),
            (left, right) -> {
                left.putAll(right);
                return left;
            }
        );
    }
}
