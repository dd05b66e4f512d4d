package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Checks before a TPM (B2B) object is imported with the agreements archive: the previous system
 * of the landscape must have it imported, and the target must not hold a version changed after the
 * version to import unless the landscape allows older versions or the caller suppresses the check.
 * For an archive kept since the transport was created, a newer source version of an auxiliary
 * object (profile, partner, template ...) taken from another transport replaces the kept one.
 */
@Slf4j
@Service
public class B2BImportExecutionValidator extends AbstractCpiObjectTransportExecutionValidator {

    private static final List<TransportItemStatus> STATUSES_OF_PREVIOUS_ITEM_THAT_ALLOW_IMPORT = List.of(
        TransportItemStatus.IMPORTED_SUCCESSFULLY,
        TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
        TransportItemStatus.SYNCHRONIZATION_REQUIRED,
        TransportItemStatus.SOURCE
    );

    private final TrackedObjectSearchService trackedObjectSearchService;

    public B2BImportExecutionValidator(TransportDao transportDao, TrackedObjectSearchService trackedObjectSearchService) {
        super(transportDao);
        this.trackedObjectSearchService = trackedObjectSearchService;
    }

    /**
     * False when the object can't be imported; the reason is then in the context (status SKIPPED)
     * and on the saved target item.
     */
    public boolean validateIfItIsPossibleToPerformImport(ObjectTransportContext objectTransportContext,
                                                         TransportItem sourceTransportItem,
                                                         TransportItem targetTransportItem,
                                                         TrackedObject sourceTrackedObject,
                                                         TrackedObject targetTrackedObject,
                                                         Transport transport,
                                                         boolean suppressValidationWhenPossible) {
        cleanupErrorMessageFromTransportItem(sourceTransportItem);
        resetValidationStateForTargetTransportItem(targetTransportItem);

        if (!checkIfStatusOfPreviousTransportItemAllowsImport(objectTransportContext, transport, targetTransportItem)) {
            return false;
        }

        return checkIfTargetObjectWasNotChangedAfterVersionToImport(
            objectTransportContext,
            targetTransportItem,
            sourceTrackedObject,
            targetTrackedObject,
            transport,
            suppressValidationWhenPossible
        );
    }

    private boolean checkIfStatusOfPreviousTransportItemAllowsImport(ObjectTransportContext objectTransportContext,
                                                                     Transport transport,
                                                                     TransportItem targetTransportItem) {
        // no enforcement between individual systems in a binary landscape
        if (transport.getLandscape().isBinary() || targetTransportItem.getPrevTransportItemId() == null) {
            return true;
        }
        TransportItem previousTransportItem = transport.getTransportItems().stream()
            .filter(transportItem -> targetTransportItem.getPrevTransportItemId().equals(transportItem.getId()))
            .findFirst()
            .orElse(null);
        if (previousTransportItem == null || STATUSES_OF_PREVIOUS_ITEM_THAT_ALLOW_IMPORT.contains(previousTransportItem.getStatus())) {
            return true;
        }
        String errorMessage = String.format(
            "This Tracked Object was not successfully imported to %s. So it is impossible to import it to the next system",
            previousTransportItem.getLandscapeItem() != null ? previousTransportItem.getLandscapeItem().getSystemDescription() : previousTransportItem.getLandscapeItemId()
        );
        skip(objectTransportContext, targetTransportItem, errorMessage);
        return false;
    }

    /**
     * TPM objects have no design version: the object on the target counts as newer when it was
     * changed after the version to import.
     */
    private boolean checkIfTargetObjectWasNotChangedAfterVersionToImport(ObjectTransportContext objectTransportContext,
                                                                        TransportItem targetTransportItem,
                                                                        TrackedObject sourceTrackedObject,
                                                                        TrackedObject targetTrackedObject,
                                                                        Transport transport,
                                                                        boolean suppressValidationWhenPossible) {
        if (targetTrackedObject == null
            || sourceTrackedObject.getLastChangeDate() == null
            || targetTrackedObject.getLastChangeDate() == null
            || !targetTrackedObject.getLastChangeDate().after(sourceTrackedObject.getLastChangeDate())) {
            return true;
        }
        if (useNewerSourceVersionForReplacement(objectTransportContext, sourceTrackedObject, targetTrackedObject, transport)) {
            return true;
        }
        String message = String.format(
            "%s (%s) was changed on the target system (%s) after the version to import (%s)",
            sourceTrackedObject.getDisplayedName(),
            sourceTrackedObject.getObjectType(),
            targetTrackedObject.getLastChangeDate(),
            sourceTrackedObject.getLastChangeDate()
        );
        if (transport.getLandscape().getDeserializedAdditionalData().isAllowTransportOfOlderVersions() || suppressValidationWhenPossible) {
            objectTransportContext.appendToWarningMessage(message);
            addValidationMessage(targetTransportItem.getDeserializedAdditionalData().getValidationWarnings(), message);
            targetTransportItem.serializeAdditionalData();
            transportDao.updateTransportItem(targetTransportItem);
            return true;
        }
        String errorMessage = message + ". Transport of older versions isn't allowed in this landscape.";
        addValidationMessage(targetTransportItem.getDeserializedAdditionalData().getValidationErrors(), errorMessage);
        targetTransportItem.serializeAdditionalData();
        skip(objectTransportContext, targetTransportItem, errorMessage);
        return false;
    }

    /**
     * Only for auxiliary objects of an archive kept since the transport was created: when the
     * latest source version is at least as recent as the target's, it replaces the kept one.
     */
    private boolean useNewerSourceVersionForReplacement(ObjectTransportContext objectTransportContext,
                                                        TrackedObject sourceTrackedObject,
                                                        TrackedObject targetTrackedObject,
                                                        Transport transport) {
        if (!transport.getLandscape().isCompositeWithLockedVersionWorkflow()
            || TrackedObjectType.CLOUD_AGREEMENT.equals(sourceTrackedObject.getObjectType())
            || TrackedObjectType.CLOUD_B2B_SCENARIO.equals(sourceTrackedObject.getObjectType())) {
            return false;
        }
        TrackedObject latestSourceTrackedObject = trackedObjectSearchService
            .getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
                sourceTrackedObject.getName(),
                sourceTrackedObject.getObjectType(),
                sourceTrackedObject.getAgentId(),
                sourceTrackedObject.getOrganizationId()
            );
        if (latestSourceTrackedObject == null
            || latestSourceTrackedObject.getId().equals(sourceTrackedObject.getId())
            || latestSourceTrackedObject.getLastChangeDate() == null
            || targetTrackedObject.getLastChangeDate().after(latestSourceTrackedObject.getLastChangeDate())) {
            return false;
        }
        objectTransportContext.setB2bAuxiliaryTrackedObjectIdUsedForReplacement(latestSourceTrackedObject.getId());
        objectTransportContext.appendToInfoMessage(String.format(
            "%s (%s) was changed on the target system after the version of this transport; its newer version (revision %d) is imported instead",
            sourceTrackedObject.getDisplayedName(),
            sourceTrackedObject.getObjectType(),
            latestSourceTrackedObject.getRevision()
        ));
        return true;
    }

    private static void addValidationMessage(List<String> validationMessages, String message) {
        if (validationMessages.stream().noneMatch(existing -> Objects.equals(existing, message))) {
            validationMessages.add(message);
        }
    }

    private void skip(ObjectTransportContext objectTransportContext, TransportItem targetTransportItem, String errorMessage) {
        objectTransportContext.setTransportItemId(targetTransportItem.getId());
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
        objectTransportContext.setErrorMessage(errorMessage);
        targetTransportItem.setErrorMessage(errorMessage);
        transportDao.updateTransportItem(targetTransportItem);
    }
}
