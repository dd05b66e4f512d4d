package com.garravan.irt.service.b2b.businessentities.execution;

import com.garravan.irt.common.progress.ProgressLogger;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

/**
 * Writes the progress of a business entity process that handles several items ("n/total" lines
 * per item and a closing summary).
 */
@Slf4j
public class BusinessEntityProgressTracker {

    private final ProgressLogger progressLogger;
    private final int totalItems;
    private final String actionName;
    private final String itemLabel;

    private final AtomicInteger processedCount = new AtomicInteger(0);
    private final AtomicInteger successCount = new AtomicInteger(0);
    private final AtomicInteger failedCount = new AtomicInteger(0);

    private BusinessEntityProgressTracker(ProgressLogger progressLogger, int totalItems, String actionName, String itemLabel) {
        this.progressLogger = progressLogger;
        this.totalItems = totalItems;
        this.actionName = actionName;
        this.itemLabel = itemLabel;
    }

    /**
     * Builds a tracker and writes the start line with the total.
     */
    public static BusinessEntityProgressTracker create(ProgressLogger progressLogger, int totalItems, String actionName, String itemLabel) {
        BusinessEntityProgressTracker tracker = new BusinessEntityProgressTracker(progressLogger, totalItems, actionName, itemLabel);
        progressLogger.logProgress(String.format("Processing %d %s(s) to %s", totalItems, itemLabel, actionName));
        return tracker;
    }

    /**
     * Advances the position; call it first for each item.
     */
    public void logItemProcessing(String itemName, String itemTypeTitle, String details) {
        int currentCount = processedCount.incrementAndGet();
        progressLogger.logProgress(String.format("%d/%d: Processing %s '%s' - %s", currentCount, totalItems, itemTypeTitle, itemName, details));
    }

    public void logItemSuccess(String itemName, String itemTypeTitle, long processingTimeMs) {
        successCount.incrementAndGet();
        progressLogger.logProgress(String.format("%d/%d: %s '%s' successfully %s in %d ms",
            processedCount.get(), totalItems, itemTypeTitle, itemName, pastTense(actionName), processingTimeMs));
    }

    public void logItemFailed(String itemName, String itemTypeTitle, String errorMessage) {
        failedCount.incrementAndGet();
        progressLogger.logProgress(String.format("%d/%d: Failed to %s %s '%s' - %s",
            processedCount.get(), totalItems, actionName, itemTypeTitle, itemName, errorMessage));
        log.warn("Failed to {} {} '{}': {}", actionName, itemTypeTitle, itemName, errorMessage);
    }

    public void logSummary() {
        progressLogger.logProgress(String.format(
            "%s statistics:%n\tTotal count: %d%n\tSuccessfully completed: %d%n\tFailed: %d",
            Character.toUpperCase(actionName.charAt(0)) + actionName.substring(1),
            totalItems, successCount.get(), failedCount.get()
        ));
    }

    public int getSuccessCount() {
        return successCount.get();
    }

    public int getFailedCount() {
        return failedCount.get();
    }

    private static String pastTense(String verb) {
        return verb + (verb.endsWith("e") ? "d" : "ed");
    }
}
