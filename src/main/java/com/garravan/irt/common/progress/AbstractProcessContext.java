package com.garravan.irt.common.progress;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.common.entity.RequestContext;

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
 * In-memory state of a background process followed by its id (agreement actions, agreement
 * creation, business entity processes): the stage it is in, its progress log, and how it ended.
 * The request context (URL and credentials of the agent) is never serialized.
 *
 * @param <S> the stages of the process
 */
@Slf4j
@Getter
@Setter
@ToString
public abstract class AbstractProcessContext<S extends Enum<S>> implements ProgressLogger {

    private final String requestId;
    private final String organizationId;
    private volatile S stage;
    @JsonIgnore
    @ToString.Exclude
    private final RequestContext requestContext;
    private final Date startTime = new Date();
    private volatile Date endTime;
    private volatile boolean finished;
    @ToString.Exclude
    private final List<String> progressLogs = Collections.synchronizedList(new ArrayList<>());
    private volatile String errorMessage;
    private volatile String infoMessage;

    protected AbstractProcessContext(String requestId, String organizationId, S stage, RequestContext requestContext) {
        this.requestId = requestId;
        this.organizationId = organizationId;
        this.stage = stage;
        this.requestContext = requestContext;
    }

    /**
     * Title of the process shown in logs and to the user.
     */
    public abstract String getProcessTitle();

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

    /**
     * Milliseconds from start to end; 0 while the process runs.
     */
    public long getDuration() {
        Date end = endTime;
        return end != null ? end.getTime() - startTime.getTime() : 0;
    }

    /**
     * Milliseconds since the process started (until its end once finished).
     */
    public long getTimePassed() {
        Date end = endTime;
        return (end != null ? end.getTime() : System.currentTimeMillis()) - startTime.getTime();
    }
}
