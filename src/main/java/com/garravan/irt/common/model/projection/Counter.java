package com.garravan.irt.common.model.projection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A count read per entity id (for example the messages of a test case).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Counter implements Serializable {

    private String entityId;

    private int count;

    /**
     * Entity id to count; a null list gives an empty map, a repeated id keeps the last count.
     */
    public static Map<String, Integer> toMap(List<Counter> counters) {
        Map<String, Integer> result = new HashMap<>();
        if (counters != null) {
            for (Counter counter : counters) {
                result.put(counter.getEntityId(), counter.getCount());
            }
        }
        return result;
    }
}
