package com.garravan.irt.changetracking.synchronization.process;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Changes the shared result of a running synchronization. The result lives in the cluster map
 * "cttAgentSynchronizationResults"; every change is made under the map's lock of the result, so
 * the parallel synchronization threads (and nodes) do not overwrite each other's changes.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsSynchronizationProcessManager {

    public static final String CTT_AGENT_SYNCHRONIZATION_RESULTS_MAP = "cttAgentSynchronizationResults";

    private final HazelcastInstance hazelcastInstance;

    /**
     * Locks the result, applies the change to it and writes it back. Throws IllegalStateException
     * with the given message when the lock is not acquired in time or the wait is interrupted.
     */
    public void processSynchronizationResult(
        String synchronizationId,
        Consumer<CttSynchronizationResult> resultProcessor,
        long timeout,
        TimeUnit timeUnit,
        String timeoutErrorMessage,
        String interruptedErrorMessage
    ) {
        IMap<String, CttSynchronizationResult> resultsMap = hazelcastInstance.getMap(CTT_AGENT_SYNCHRONIZATION_RESULTS_MAP);
        boolean locked;
        try {
            locked = resultsMap.tryLock(synchronizationId, timeout, timeUnit);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(interruptedErrorMessage, ex);
        }
        if (!locked) {
            throw new IllegalStateException(timeoutErrorMessage);
        }
        try {
            CttSynchronizationResult synchronizationResult = resultsMap.get(synchronizationId);
            if (synchronizationResult == null) {
                log.warn("Synchronization result {} not found", synchronizationId);
                return;
            }
            resultProcessor.accept(synchronizationResult);
            resultsMap.set(synchronizationId, synchronizationResult);
        } finally {
            resultsMap.unlock(synchronizationId);
        }
    }

    /**
     * Adds a warning shown with the synchronization result.
     */
    public void addWarningToSynchronizationResult(String synchronizationId, String warningMessage) {
        processSynchronizationResult(
            synchronizationId,
            synchronizationResult -> synchronizationResult.getWarnings().add(warningMessage),
            5, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s to add a warning. Time elapsed.", synchronizationId),
            String.format("Interrupted while adding a warning to synchronization result %s", synchronizationId)
        );
    }
}
