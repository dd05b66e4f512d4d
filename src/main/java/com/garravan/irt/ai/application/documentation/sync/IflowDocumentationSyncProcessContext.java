package com.garravan.irt.ai.application.documentation.sync;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * State of one running documentation sync, shared between the worker thread and the requests that
 * read its progress or cancel it: stage, progress log, counters, messages and the cancel flag.
 */
@Getter
@Setter
@ToString
public class IflowDocumentationSyncProcessContext {

    private final String requestId;
    private final String organizationId;
    private final String agentId;
    private final IflowDocumentationSyncMode syncMode;
    private final Date startedAt = new Date();

    private volatile IflowDocumentationSyncStage stage = IflowDocumentationSyncStage.STARTED;
    private volatile boolean cancelled;
    private volatile boolean finished;
    private volatile Date finishedAt;
    private volatile String errorMessage;
    private volatile String infoMessage;
    private volatile boolean embeddingAvailable = true;
    private volatile int docsRegenerated;
    private volatile int embeddingsComputed;
    private volatile int failedCount;

    @ToString.Exclude
    private final List<String> progressLog = new ArrayList<>();

    public IflowDocumentationSyncProcessContext(
        String requestId,
        String organizationId,
        String agentId,
        IflowDocumentationSyncMode syncMode
    ) {
        this.requestId = requestId;
        this.organizationId = organizationId;
        this.agentId = agentId;
        this.syncMode = syncMode;
    }

    /**
     * Appends a time-stamped line to the progress log.
     */
    public void logProgress(String message) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message;
        synchronized (progressLog) {
            progressLog.add(line);
        }
    }

    /**
     * A copy, so readers never see the list while the worker adds to it.
     */
    public List<String> getProgressLog() {
        synchronized (progressLog) {
            return List.copyOf(progressLog);
        }
    }

    public void finish() {
        this.finishedAt = new Date();
        this.finished = true;
    }
}
