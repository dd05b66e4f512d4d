/*
 * Logs one progress line per processed object during a transport or a rollback. Each line is
 * prefixed with "n/total" and the milliseconds elapsed since the caller's start time, and its
 * wording depends on the object's status. A second line follows when the context carries a warning
 * message. Context messages are shortened to a width limit. A message starting with "- " is moved
 * to its own line, so bulleted lists stay aligned.
 */
package com.garravan.irt.devops.transport.transportprocess.execution;

import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TransportProgressTracer {

    /**
     * Does nothing for a null context. Elapsed time is System.currentTimeMillis() minus
     * iterationStartTime. Example: item 3 of 10, started 250 ms earlier with status
     * OBJECT_CREATED_ON_THE_TARGET_SYSTEM, logs "3/10: processed in 250 ms, transport is
     * completed".
     */
    public void traceTransportProgressForItem(
            ProgressLogger progressLogger,
            ObjectTransportContext objectTransportContext,
            int numberOfCurrentlyProcessedObject,
            int totalObjectsCount,
            long iterationStartTime
    ) {
        if (objectTransportContext != null) {
            String progressMsg;
            // A null status gets a generic line here, because switching on a null enum would throw
            // NullPointerException.
            if (objectTransportContext.getStatus() == null) {
                progressMsg = String.format("%d/%d: processed in %d ms, status of result is not defined",
                        numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - iterationStartTime
                );
            } else {
                switch (objectTransportContext.getStatus()) {
                    case OBJECT_ADDED_TO_THE_CHANGELIST:
                        progressMsg = String.format("%d/%d: processed in %d ms, object added to the changelist",
                                numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - iterationStartTime
                        );
                        break;
                    case OBJECT_CREATED_ON_THE_TARGET_SYSTEM:
                        progressMsg = String.format("%d/%d: processed in %d ms, transport is completed",
                                numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - iterationStartTime
                        );
                        break;
                    case OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM:
                        progressMsg = String.format("%d/%d: processed in %d ms, transport is skipped because target object with needed state already exists",
                                numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - iterationStartTime
                        );
                        break;
                    case HANDLED_BY_ANOTHER_TRANSPORT:
                        progressMsg = String.format("%d/%d: processed in %d ms, transport is skipped because object has already been handled by another transport",
                                numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - iterationStartTime
                        );
                        break;
                    case SKIPPED:
                        // The reason is the first non-blank of the error, info and warning
                        // messages, cut to 1000 characters.
                        String messageToLog = resolveMessageToLog(objectTransportContext, 1000);
                        progressMsg = String.format("%d/%d: processed in %d ms, transport is skipped. Reason: %s%s",
                                numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - iterationStartTime,
                                (messageToLog.startsWith("- ") ? "\n" : ""), messageToLog
                        );
                        break;
                    // Any status not listed here, for example
                    // OBJECT_DELETED_FROM_THE_TARGET_SYSTEM, is printed by name with its details.
                    default:
                        messageToLog = resolveMessageToLog(objectTransportContext, 1000);
                        progressMsg = String.format("%d/%d: processed in %d ms, transport item status: %s. Details: %s%s",
                                numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - iterationStartTime,
                                objectTransportContext.getStatus(), (messageToLog.startsWith("- ") ? "\n" : ""), messageToLog
                        );
                        break;
                }
            }
            progressLogger.logProgress(progressMsg);
            addWarningsIfExist(progressLogger, objectTransportContext, numberOfCurrentlyProcessedObject, totalObjectsCount);
        }
    }

    /**
     * Has the same layout as transport tracing, with rollback wording. Here both created and
     * deleted count as a completed rollback. Unlisted statuses get their details cut to 200
     * characters instead of 1000.
     */
    public void traceRollbackProgressForItem(
            ProgressLogger progressLogger,
            ObjectTransportContext objectTransportContext,
            int numberOfCurrentlyProcessedObject,
            int totalObjectsCount,
            long startTime
    ) {
        if (objectTransportContext != null) {
            String progressMsg;
            if (objectTransportContext.getStatus() == null) {
                progressMsg = String.format("%d/%d: processed in %d ms, status of result is not defined",
                        numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - startTime
                );
            } else {
                switch (objectTransportContext.getStatus()) {
                    case OBJECT_ADDED_TO_THE_CHANGELIST:
                        progressMsg = String.format("%d/%d: processed in %d ms, object added to the changelist",
                                numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - startTime
                        );
                        break;
                    case OBJECT_CREATED_ON_THE_TARGET_SYSTEM:
                    case OBJECT_DELETED_FROM_THE_TARGET_SYSTEM:
                        progressMsg = String.format("%d/%d: processed in %d ms, rollback is completed",
                                numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - startTime
                        );
                        break;
                    case OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM:
                        progressMsg = String.format("%d/%d: processed in %d ms, rollback is skipped because object wasn't touched during transport as required state already exists on target system",
                                numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - startTime
                        );
                        break;
                    case HANDLED_BY_ANOTHER_TRANSPORT:
                        progressMsg = String.format("%d/%d: processed in %d ms, rollback is skipped because object wasn't touched by current transport and was processed by another transport",
                                numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - startTime
                        );
                        break;
                    case SKIPPED:
                        String messageToLog = resolveMessageToLog(objectTransportContext, 1000);
                        progressMsg = String.format("%d/%d: processed in %d ms, rollback is skipped. Reason: %s%s",
                                numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - startTime,
                                (messageToLog.startsWith("- ") ? "\n" : ""), messageToLog
                        );
                        break;
                    default:
                        messageToLog = resolveMessageToLog(objectTransportContext, 200);
                        progressMsg = String.format("%d/%d: processed in %d ms, transport item status: %s. Details: %s%s",
                                numberOfCurrentlyProcessedObject, totalObjectsCount, System.currentTimeMillis() - startTime,
                                objectTransportContext.getStatus(), (messageToLog.startsWith("- ") ? "\n" : ""), messageToLog
                        );
                        break;
                }
            }
            progressLogger.logProgress(progressMsg);
            addWarningsIfExist(progressLogger, objectTransportContext, numberOfCurrentlyProcessedObject, totalObjectsCount);
        }
    }

    /**
     * Only null is checked, so an empty or blank warning still produces a line. The warning may
     * already have been printed as the reason on the status line when no error or info message
     * exists.
     */
    private void addWarningsIfExist(
            ProgressLogger progressLogger,
            ObjectTransportContext objectTransportContext,
            int numberOfCurrentlyProcessedObject,
            int totalObjectsCount
    ) {
        if (objectTransportContext.getWarningMessage() != null) {
            progressLogger.logProgress(String.format("%d/%d: has warnings: %s%s",
                    numberOfCurrentlyProcessedObject, totalObjectsCount,
                    (objectTransportContext.getWarningMessage().startsWith("- ") ? "\n" : ""), objectTransportContext.getWarningMessage()
            ));
        }
    }

    /**
     * The message priority is error, then info, then warning. If all are blank or null, the result
     * is an empty string, so callers' startsWith never sees null. With maxWidth 1000, a
     * 1200-character error becomes its first 997 characters plus "..."; shorter text is returned
     * unchanged.
     */
    private static String resolveMessageToLog(ObjectTransportContext objectTransportContext, int maxWidth) {
        String message = StringUtils.firstNonBlank(
                objectTransportContext.getErrorMessage(),
                objectTransportContext.getInfoMessage(),
                objectTransportContext.getWarningMessage()
        );
        return StringUtils.abbreviate(StringUtils.defaultString(message), maxWidth);
    }
}
