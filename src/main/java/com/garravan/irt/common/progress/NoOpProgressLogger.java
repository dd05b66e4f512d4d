package com.garravan.irt.common.progress;

import org.slf4j.event.Level;

/**
 * Progress logger that discards everything, for runs nobody follows.
 */
public class NoOpProgressLogger implements ProgressLogger {

    @Override
    public void logProgress(Level level, String message) {
        // nothing to record
    }

    @Override
    public void syncResult() {
        // nothing to publish
    }
}
