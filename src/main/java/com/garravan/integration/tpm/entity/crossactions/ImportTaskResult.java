package com.garravan.integration.tpm.entity.crossactions;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Import task result: the overall status of the task and the log entry of each imported object,
 * by the object's version id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImportTaskResult {

    private String overallTaskStatus;
    @Builder.Default
    private Map<String, LogEntry> logEntries = new LinkedHashMap<>();

    /**
     * The outcome of one object of the task (COMPLETED, FAILED, IN_PROGRESS, ACCEPTED) with its
     * message.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LogEntry {

        private String logStatus;
        private String logMessage;
    }
}
