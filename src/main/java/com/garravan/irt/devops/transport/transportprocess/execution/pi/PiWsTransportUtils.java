package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.TransportedPiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.pro.integration.util.ExceptionHandler;

import java.util.Date;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Component;

/**
 * What the PI web service transport and the PI rollback share: the update of the target transport
 * items once their changelist is activated, and the handling of failures of one object or of the
 * whole run (the changelist of a failed run is reverted on the target).
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PiWsTransportUtils {

    private final TargetTransportItemHandler targetTransportItemHandler;
    private final ChangeListClient changeListClient;

    /**
     * Every object added to the activated changelist now exists on the target in its new state:
     * its target transport item waits for the synchronization that links the new tracked object
     * version (changed on or after objectsLookupLeftBoundDate). A rolled back object that did not
     * exist before the import is gone from the target, so it has no modification date.
     */
    public void updateTransportItemsAfterChangelistActivation(TransportProcess transportProcess, Date objectsLookupLeftBoundDate) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        boolean rollback = startTransportProcessRequest.isRollback();
        boolean batchMode = startTransportProcessRequest.isUseBatchSqlSession();
        Map<String, TransportItem> idToTargetTransportItem = startTransportProcessRequest.getTargetTransportItems().stream()
            .collect(Collectors.toMap(TransportItem::getId, Function.identity(), (first, second) -> first));

        for (ObjectTransportContext objectTransportContext : transportProcess.getResultItems()) {
            if (!TransportProcessStatus.OBJECT_ADDED_TO_THE_CHANGELIST.equals(objectTransportContext.getStatus())) {
                continue;
            }
            TransportItem targetTransportItem = idToTargetTransportItem.get(objectTransportContext.getTransportItemId());
            if (targetTransportItem == null) {
                continue;
            }
            boolean deletedByRollback = rollback && targetTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null;
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                deletedByRollback ? null : objectsLookupLeftBoundDate,
                targetTransportItem.getObjectName(),
                () -> objectTransportContext.getTransportedObject() != null
                    ? objectTransportContext.getTransportedObject()
                    : new TransportedPiObject(targetTransportItem.getObjectName(), targetTransportItem.getTrackedObjectType()),
                rollback,
                batchMode
            );
        }
    }

    /**
     * Reverts the changelist of the failed run on the target when one was created (best effort:
     * a failure of the revert is only logged) and returns the error to report.
     */
    public ApplicationException handleTransportException(Exception ex,
                                                         ChangeListHolder changeListHolder,
                                                         ConnectionProperties connectionProperties) {
        log.error("Transport of directory objects failed: ", ex);
        if (changeListHolder != null && changeListHolder.isChangeListCreated()) {
            try {
                changeListClient.revert(connectionProperties, changeListHolder.getChangeListID());
                log.debug("Changelist {} is reverted", changeListHolder.getChangeListName());
            } catch (Exception revertException) {
                log.warn("Couldn't revert changelist {}: {}", changeListHolder.getChangeListName(), revertException.getMessage());
            }
        }
        if (ex instanceof ApplicationException applicationException) {
            return applicationException;
        }
        return new ApplicationException(describe(ex, "Transport of directory objects failed:"), ex);
    }

    /**
     * Marks the object FAILED with the error's message; the run goes on with the next object.
     */
    public void handleProcessingTransportItemException(Exception ex, ObjectTransportContext objectTransportContext) {
        if (objectTransportContext == null) {
            log.error("Transport item processing failed before its result item was found: ", ex);
            return;
        }
        objectTransportContext.setStatus(TransportProcessStatus.FAILED);
        objectTransportContext.setErrorMessage(describe(ex, "Directory operation failed:"));
    }

    private static String describe(Exception ex, String directoryErrorPrefix) {
        if (ex instanceof DirectoryOperationException directoryOperationException) {
            return ExceptionHandler.handleDirectoryOperationException(directoryOperationException, directoryErrorPrefix);
        }
        return ExceptionUtils.getMessage(ex);
    }
}
