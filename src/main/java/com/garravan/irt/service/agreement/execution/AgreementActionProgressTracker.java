/*
 * Counts and reports progress for a batch of agreement actions, writing each message to the given
 * ProgressLogger. The static create method builds a tracker and logs the opening line. For each
 * item, logItemProcessing advances the shared position counter, and the success, skip, failure and
 * B2B messages that follow reuse that position without advancing it. The atomic counters are
 * updated without locks, so calls from several threads do not lose increments, and logSummary
 * reports their totals at the end.
 */
package com.garravan.irt.service.agreement.execution;

import com.garravan.irt.common.progress.ProgressLogger;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Helper class to track agreement action progress consistently.
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PUBLIC)
public class AgreementActionProgressTracker {

    /**
     * Singular and plural nouns for logSummary; the singular form is chosen for any count of 0 or
     * 1, because each test there is "greater than 1".
     */
    private static final String AGREEMENT_TEXT = "agreement";
    private static final String AGREEMENTS_TEXT = "agreements";

    private final ProgressLogger progressLogger;
    private final int totalItems;
    private final String actionName;

    /**
     * The position shown as "n/total"; only logItemProcessing and logUnresolvedItem increment it.
     */
    private final AtomicInteger processedCount = new AtomicInteger(0);
    private final AtomicInteger successCount = new AtomicInteger(0);
    private final AtomicInteger failedCount = new AtomicInteger(0);
    private final AtomicInteger skippedCount = new AtomicInteger(0);

    /**
     * Calling the public constructor directly skips the start message, so this factory is the way
     * to get it logged once.
     */
    public static AgreementActionProgressTracker create(ProgressLogger progressLogger, int totalItems, String actionName) {
        AgreementActionProgressTracker tracker = new AgreementActionProgressTracker(progressLogger, totalItems, actionName);
        tracker.logStart();
        return tracker;
    }

    private void logStart() {
        progressLogger.logProgress(String.format("Processing %d agreements to %s", totalItems, actionName));
        log.debug("Starting to {} {} agreements", actionName, totalItems);
    }

    /**
     * Uses the incremented value as the item's position, e.g. the third call with totalItems 10
     * prints "3/10: Processing agreement 'X' - details".
     */
    public void logItemProcessing(String agreementName, String details) {
        int currentCount = processedCount.incrementAndGet();
        progressLogger.logProgress(String.format("%d/%d: Processing agreement '%s' - %s", currentCount, totalItems, agreementName, details));
    }

    /**
     * Reads the position without incrementing it, so it must follow logItemProcessing for the same
     * item; otherwise the message shows the previous item's number.
     */
    public void logItemSuccess(String agreementName, long processingTimeMs) {
        int currentCount = processedCount.get();
        successCount.incrementAndGet();
        String pastTense = getPastTense(actionName);
        progressLogger.logProgress(String.format("%d/%d: Agreement '%s' successfully %s in %d ms",
                currentCount, totalItems, agreementName, pastTense, processingTimeMs));
    }

    public void logItemSkipped(String agreementName, String reason) {
        int currentCount = processedCount.get();
        skippedCount.incrementAndGet();
        progressLogger.logProgress(String.format("%d/%d: Agreement '%s' skipped - %s",
                currentCount, totalItems, agreementName, reason));
    }

    /**
     * Like logItemSuccess, this expects a prior logItemProcessing call for the item and only adds
     * to the failure count.
     */
    public void logItemFailed(String agreementName, String errorMessage) {
        int currentCount = processedCount.get();
        failedCount.incrementAndGet();
        progressLogger.logProgress(String.format("%d/%d: Failed to %s agreement '%s' - %s",
                currentCount, totalItems, actionName, agreementName, errorMessage));
    }

    /**
     * For an item that never reached logItemProcessing, this advances the position itself, so the
     * processed count still reaches totalItems when every item is accounted for.
     */
    public void logUnresolvedItem(String agreementName, String errorMessage) {
        int currentCount = processedCount.incrementAndGet();
        failedCount.incrementAndGet();
        progressLogger.logProgress(String.format("%d/%d: Failed to %s agreement '%s' - %s",
                currentCount, totalItems, actionName, agreementName, errorMessage));
    }

    /**
     * Purely informational: no counter changes, and the noun is singular only when scenariosCount
     * is exactly 1.
     */
    public void logB2BScenarioUpdate(String agreementName, int scenariosCount, String scenarioNames) {
        int currentCount = processedCount.get();
        String b2bScenarioText = scenariosCount == 1 ? "B2B Scenario" : "B2B Scenarios";

        progressLogger.logProgress(String.format("%d/%d: Agreement '%s' updated with %d %s: %s",
                currentCount, totalItems, agreementName, scenariosCount, b2bScenarioText, scenarioNames));
    }

    /**
     * Builds a four-line report, e.g. actionName "update" with 3 total, 2 succeeded and 1 failed
     * gives "Update statistics:" followed by "3 agreements", "2 agreements", "1 agreement" and "0
     * agreement".
     */
    public void logSummary() {
        String totalText = totalItems > 1 ? AGREEMENTS_TEXT : AGREEMENT_TEXT;
        String successText = getSuccessCount() > 1 ? AGREEMENTS_TEXT : AGREEMENT_TEXT;
        String failedText = getFailedCount() > 1 ? AGREEMENTS_TEXT : AGREEMENT_TEXT;
        String skippedText = getSkippedCount() > 1 ? AGREEMENTS_TEXT : AGREEMENT_TEXT;
        progressLogger.logProgress(String.format(
                "%s statistics:%n\tTotal count: %d %s%n\tSuccessfully completed: %d %s%n\tFailed: %d %s%n\tSkipped: %d %s",
                capitalizeFirst(actionName),
                totalItems, totalText, getSuccessCount(), successText, getFailedCount(), failedText, getSkippedCount(), skippedText));
    }

    public int getSuccessCount() {
        return successCount.get();
    }

    public int getFailedCount() {
        return failedCount.get();
    }

    public int getSkippedCount() {
        return skippedCount.get();
    }

    /**
     * Skipped items do not count, so a batch where every item was skipped returns false;
     * unresolved items count as failures and make this true.
     */
    public boolean anyActionAttempted() {
        return getSuccessCount() > 0 || getFailedCount() > 0;
    }

    /**
     * Null or empty text is returned unchanged instead of failing in substring.
     */
    private String capitalizeFirst(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * The list size sets both the count and the singular/plural choice; an empty list prints "0
     * B2B Scenarios already updated: " with nothing after it.
     */
    public void logB2BScenariosAlreadyUpdated(String agreementName, List<String> scenarioNames) {
        int currentCount = processedCount.get();
        String scenarioText = scenarioNames.size() == 1 ? "B2B Scenario" : "B2B Scenarios";
        String names = String.join(", ", scenarioNames);

        progressLogger.logProgress(String.format("%d/%d: Agreement '%s' - %d %s already updated: %s",
                currentCount, totalItems, agreementName, scenarioNames.size(), scenarioText, names));
    }

    /**
     * Unlisted verbs get "d" after a final "e" and "ed" otherwise, e.g. "delete" becomes "deleted"
     * and "sync" becomes "synced"; a null verb makes the string switch throw NullPointerException.
     */
    private String getPastTense(String verb) {
        return switch (verb) {
            case "update" -> "updated";
            case "activate" -> "activated";
            case "deactivate" -> "deactivated";
            default -> verb + (verb.endsWith("e") ? "d" : "ed");
        };
    }
}
