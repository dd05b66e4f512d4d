package com.garravan.irt.common.progress;

import com.hazelcast.core.HazelcastInstance;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Keeps process results in the cluster-wide Hazelcast maps that the result endpoints read. When
 * no Hazelcast instance is configured, results are only logged.
 */
@Slf4j
@Component
public class ProgressResultsRegistry {

    private static volatile HazelcastInstance hazelcastInstance;

    public ProgressResultsRegistry(ObjectProvider<HazelcastInstance> hazelcastInstanceProvider) {
        hazelcastInstance = hazelcastInstanceProvider.getIfAvailable();
    }

    static void store(AbstractProgressResult result) {
        HazelcastInstance instance = hazelcastInstance;
        if (instance == null || result.getRequestId() == null) {
            log.debug("Progress result {} is not stored: no Hazelcast instance or request id", result.getRequestId());
            return;
        }
        try {
            instance.getMap(result.resultsMapName()).set(result.getRequestId(), result);
        } catch (RuntimeException ex) {
            log.warn("Couldn't store progress result {} in {}: {}", result.getRequestId(), result.resultsMapName(), ex.getMessage());
        }
    }
}
