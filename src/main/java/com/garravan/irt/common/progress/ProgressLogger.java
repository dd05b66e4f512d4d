package com.garravan.irt.common.progress;

import org.slf4j.event.Level;

/**
 * Receives the progress messages of a long-running process and publishes its current state.
 */
public interface ProgressLogger {

    /**
     * Records a progress message at INFO level.
     */
    default void logProgress(String message) {
        logProgress(Level.INFO, message);
    }

    void logProgress(Level level, String message);

    /**
     * Publishes the current state so that readers of the process result see the latest progress.
     */
    void syncResult();
}
