package com.garravan.irt.common.progress;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.event.Level;

/**
 * State of a background process that users follow by its request id: a time-stamped progress
 * log, kept in the process's results map (see {@link ProgressResultsRegistry}) each time
 * {@link #syncResult()} is called.
 */
@Slf4j
@Getter
@Setter
@ToString
public abstract class AbstractProgressResult implements ProgressLogger, Serializable {

    private String requestId;
    private String organizationId;
    private Date startDate = new Date();
    private Date lastUpdateDate;
    @ToString.Exclude
    private List<String> progressLog = new ArrayList<>();

    protected AbstractProgressResult() {
    }

    protected AbstractProgressResult(String requestId, String organizationId) {
        this.requestId = requestId;
        this.organizationId = organizationId;
    }

    /**
     * Appends "date time [LEVEL] message" to the progress log (the level only when it is not
     * INFO) and writes the message to the application log.
     */
    @Override
    public void logProgress(Level level, String message) {
        Level effectiveLevel = level != null ? level : Level.INFO;
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String line = effectiveLevel == Level.INFO
            ? timestamp + " " + message
            : timestamp + " [" + effectiveLevel + "] " + message;
        synchronized (this) {
            getProgressLog().add(line);
            lastUpdateDate = new Date();
        }
        log.atLevel(effectiveLevel).log("{} {}: {}", getClass().getSimpleName(), requestId, message);
    }

    public List<String> getProgressLog() {
        if (progressLog == null) {
            progressLog = new ArrayList<>();
        }
        return progressLog;
    }

    /**
     * Stores this result under its request id in its results map. A failure to store is logged
     * and doesn't stop the process.
     */
    @Override
    public void syncResult() {
        ProgressResultsRegistry.store(this);
    }

    /**
     * Name of the map the results of this process are kept in: the simple class name with a lower
     * case first letter followed by "Map", e.g. "restoreArtifactsResultMap".
     */
    public String resultsMapName() {
        String simpleName = getClass().getSimpleName();
        return Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1) + "Map";
    }
}
