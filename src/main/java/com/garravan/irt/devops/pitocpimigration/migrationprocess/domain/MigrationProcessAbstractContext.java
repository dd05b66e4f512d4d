package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.progress.ProgressLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.event.Level;

/**
 * State of one migration process (check or migration, of an ICO or an operation mapping) followed by its id:
 * its stage (the name of the stage enum of the process), progress log and how it ended.
 */
@Slf4j
@Getter
@Setter
@ToString
public abstract class MigrationProcessAbstractContext implements ProgressLogger {

    private final String requestId;
    private final String organizationId;
    protected volatile String stage;
    private final Date startTime = new Date();
    private volatile Date endTime;
    private volatile boolean finished;
    @ToString.Exclude
    private final List<String> progressLogs = Collections.synchronizedList(new ArrayList<>());
    private volatile String errorMessage;

    protected MigrationProcessAbstractContext(String requestId, String organizationId) {
        this.requestId = requestId;
        this.organizationId = organizationId;
    }

    /**
     * Title of the process shown in logs and to the user.
     */
    public abstract String getProcessTitle();

    /**
     * The request that started the process.
     */
    public abstract AbstractProcessRequest getProcessRequest();

    @Override
    public void logProgress(Level level, String message) {
        Level effectiveLevel = level != null ? level : Level.INFO;
        progressLogs.add(effectiveLevel == Level.INFO ? message : "[" + effectiveLevel + "] " + message);
        log.atLevel(effectiveLevel).log("{} {}: {}", getClass().getSimpleName(), requestId, message);
    }

    /**
     * The context lives in memory and is read directly, so there is nothing to publish.
     */
    @Override
    public void syncResult() {
    }

    /**
     * Marks the process finished, with the error message when it failed (null when it succeeded).
     */
    public synchronized void finish(String errorMessage) {
        if (errorMessage != null) {
            this.errorMessage = errorMessage;
            logProgress(Level.ERROR, errorMessage);
        }
        this.endTime = new Date();
        this.finished = true;
        logProgress(String.format("%s is finished", getProcessTitle()));
    }

    public List<String> getProgressLogs() {
        synchronized (progressLogs) {
            return new ArrayList<>(progressLogs);
        }
    }
}
