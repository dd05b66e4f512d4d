/*
 * Decides, for each target transport item, whether an import or rollback should go ahead, records
 * the outcome on both the item and its ObjectTransportContext, and saves items through
 * TransportDao. Import-side checks skip items that are already imported or marked for
 * synchronization, or they copy the result of another transport in the same batch that already
 * handled the same new object. Rollback runs in two stages. First,
 * filterTargetTransportItemsThatHaveTrackedObjectsAndCanBeRolledBack loads the current and
 * pre-import tracked objects and fills the caller's previous-version map. Then the validation
 * methods read that map. updateTransportItemAndResultItem marks an item as needing synchronization
 * after a change on the target.
 */
package com.garravan.irt.devops.transport.transportprocess.execution;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportedObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service
@Slf4j
public class TargetTransportItemHandler {

    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Returns true and marks the context SKIPPED when the item already shows a finished import, an
     * existing object or a pending synchronization. The item itself is neither changed nor saved
     * here, and a false result leaves the context untouched.
     */
    public boolean checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(
            ObjectTransportContext objectTransportContext,
            TransportItem targetTransportItem
    ) {

        if (targetTransportItem.isImportedOrAlreadyExists()
                || targetTransportItem.isRequireSynchronization()
        ) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setInfoMessage("Import was already executed for that tracked object");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false at once when newObjectId is not a key of alreadyProcessedObjectsMap. Otherwise
     * it copies the other transport's outcome onto targetTransportItem, saves the item, and sets
     * the context to HANDLED_BY_ANOTHER_TRANSPORT with an info message, returning true.
     */
    public boolean checkIfImportWasAlreadyProcessedInAnotherTransport(
            ObjectTransportContext objectTransportContext,
            TransportItem targetTransportItem,
            Map<String, ObjectTransportContext> alreadyProcessedObjectsMap,
            String newObjectId
    ) {
        // batchMode is fixed to false for both DAO calls in this method, unlike the methods that
        // take it as a parameter.
        boolean batchMode = false;
        boolean importAlreadyProcessedInAnotherTransport = alreadyProcessedObjectsMap.containsKey(newObjectId);
        if (!importAlreadyProcessedInAnotherTransport) {
            return false;
        }

        ObjectTransportContext transportResultItemFromAnotherTransportThatHandledCurrentObject = alreadyProcessedObjectsMap.get(newObjectId);

        // A key mapped to a null value still counts as handled: the else branch then only sets
        // HANDLED_BY_ANOTHER_TRANSPORT, without copying any data from the other item.
        if (transportResultItemFromAnotherTransportThatHandledCurrentObject != null) {

            // The organization comes from the source tracked object and falls back to the previous
            // tracked object when no source object is set on the context.
            String organizationId = objectTransportContext.getSourceTrackedObject() != null ?
                    objectTransportContext.getSourceTrackedObject().getOrganizationId() :
                    objectTransportContext.getPrevTrackedObject().getOrganizationId();
            // The other transport's item is reloaded by the id stored in its context, so the
            // values copied below come from the database rather than from memory.
            TransportItem transportItemFromAnotherTransportThatHandledCurrentObject =
                    transportDao.getTransportItemByIdAndOrganizationId(
                            transportResultItemFromAnotherTransportThatHandledCurrentObject.getTransportItemId(),
                            organizationId,
                            batchMode
                    );

            targetTransportItem.setObjectName(transportItemFromAnotherTransportThatHandledCurrentObject.getObjectName());
            // Example: if the other item was SKIPPED_BECAUSE_ALREADY_EXIST, this item gets the
            // same status, so both report that the object already existed; any other status
            // becomes HANDLED_BY_ANOTHER_TRANSPORT.
            if (transportItemFromAnotherTransportThatHandledCurrentObject.getStatus() ==
                    TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST) {

                targetTransportItem.setStatus(
                        TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST
                );
            } else {
                targetTransportItem.setStatus(
                        TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT
                );
            }

            // The tracked object, its id and its modification date are copied so that this item
            // points at the same tracked object version as the item that did the import.
            targetTransportItem.setTrackedObject(
                    transportItemFromAnotherTransportThatHandledCurrentObject.getTrackedObject()
            );
            targetTransportItem.setTrackedObjectId(
                    transportItemFromAnotherTransportThatHandledCurrentObject.getTrackedObjectId()
            );
            targetTransportItem.setObjectModificationDate(
                    transportItemFromAnotherTransportThatHandledCurrentObject.getObjectModificationDate()
            );

            // The pre-import state id is copied so that a later rollback of this item reverts to
            // the same state, and the handling item's id is recorded as a link back to it.
            targetTransportItem.getDeserializedAdditionalData().setObjectIdOfStateBeforeImport(
                    transportItemFromAnotherTransportThatHandledCurrentObject.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport()
            );
            targetTransportItem.getDeserializedAdditionalData().setTransportItemIdThatHandledTransportForCurrentItem(
                    transportItemFromAnotherTransportThatHandledCurrentObject.getId()
            );

            // Both contexts now refer to one TransportedObject instance, taken from the other
            // transport's context.
            objectTransportContext.setTransportedObject(
                    transportResultItemFromAnotherTransportThatHandledCurrentObject.getTransportedObject()
            );
        } else {
            targetTransportItem.setStatus(
                    TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT
            );
        }
        // Serializing before the update writes the additional-data changes into the persisted
        // form; this runs in both branches.
        targetTransportItem.serializeAdditionalData();

        transportDao.updateTransportItem(
                targetTransportItem,
                batchMode
        );

        objectTransportContext.setInfoMessage("This tracked object has been handled by another transport executed in the same batch");
        objectTransportContext.setStatus(TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT);

        return true;
    }

    /**
     * Because &= does not short-circuit, every item is validated and each failing item records its
     * error; the result is true only when all items pass. An empty list returns true.
     */
    public boolean validateTargetTransportItemsBeforeRollback(
            List<TransportItem> targetTransportItems,
            TransportProcess transportProcess,
            Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap
    ) {
        boolean isValid = true;
        for (TransportItem transportItem : targetTransportItems) {
            isValid &= validateTargetTransportItemBeforeRollback(transportItem, transportProcess, previousVersionsOfTrackedObjectsMap);
        }
        return isValid;
    }

    /**
     * Single-item rollback check against an ObjectTransportContext. It leaves the context SKIPPED
     * with a reason when the item cannot, or need not, be rolled back, and returns without setting
     * a status when all checks pass. It relies on previousVersionsOfTrackedObjectsMap having been
     * filled by the filter method.
     */
    public void validateTargetTransportItemBeforeRollback(
            ObjectTransportContext objectTransportContext,
            TransportItem targetTransportItem,
            Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap
    ) {
        TrackedObject currentStateOfTrackedObject = targetTransportItem.getTrackedObject();

        // A missing tracked object means none was loaded for this item, so there is no current
        // state to roll back from.
        if (currentStateOfTrackedObject == null) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            String errorMessage = "It is impossible to rollback tracked object, because it hasn't been transported";
            objectTransportContext.setErrorMessage(errorMessage);
            targetTransportItem.setErrorMessage(errorMessage);
            return;
        }

        // The rollback reads the current state of the object on the target through the context.
        objectTransportContext.setSourceTrackedObject(currentStateOfTrackedObject);

        // Configure-only objects give a warning rather than an error. The warning is added to
        // validationWarnings only once, so repeated validation does not duplicate it, and the data
        // is re-serialized only when the list actually changed.
        if (currentStateOfTrackedObject.isConfigureOnlyContent()) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            String warning = "Configure-only objects are not revertable";
            objectTransportContext.appendToWarningMessage(warning);
            List<String> validationWarnings = targetTransportItem.getDeserializedAdditionalData().getValidationWarnings();
            if (!validationWarnings.contains(warning)) {
                validationWarnings.add(warning);
                targetTransportItem.serializeAdditionalData();
            }
            return;
        }

        if (currentStateOfTrackedObject.isDeleted()) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            String errorMessage = "It is impossible to rollback tracked Objects, because it was deleted from target agent";
            objectTransportContext.setErrorMessage(errorMessage);
            targetTransportItem.setErrorMessage(errorMessage);
            return;
        }

        // The checks below branch on whether this pre-import id is blank.
        String objectIdForReverting = targetTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport();

        // Example: with pre-import id "A" and current id "A", nothing changed after the import.
        // This is the only branch that also sets the item status, to SKIPPED, and it reports an
        // info message rather than an error.
        if (StringUtils.isNotBlank(objectIdForReverting)
                && objectIdForReverting.equals(currentStateOfTrackedObject.getId())
        ) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            String infoMessage = String.format("Rollback of object %s was skipped because object wasn't updated after transport", currentStateOfTrackedObject.getName());
            objectTransportContext.setInfoMessage(infoMessage);
            targetTransportItem.setStatus(TransportItemStatus.SKIPPED);
            return;
        }

        // Rollback may step back only one version. Example: pre-import id "A" with current
        // previous-version id "B" gives an error, because reverting to "A" would skip "B".
        if (StringUtils.isNotBlank(objectIdForReverting)
                && !objectIdForReverting.equals(currentStateOfTrackedObject.getPreviousVersionId())
        ) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            String errorMessage = String.format(
                    "It is possible to rollback a Tracked Object only to previous version, but id of previous version is %s " +
                            "and id of object for reverting is %s",
                    currentStateOfTrackedObject.getPreviousVersionId(),
                    objectIdForReverting
            );
            objectTransportContext.setErrorMessage(errorMessage);
            targetTransportItem.setErrorMessage(errorMessage);
            return;
        }

        // previousVersion is null when previousVersionId is blank or was not loaded into the map.
        TrackedObject previousVersion = previousVersionsOfTrackedObjectsMap.get(currentStateOfTrackedObject.getPreviousVersionId());

        // With no pre-import id, rollback passes only when the object has no previous version or
        // that version is deleted. A live previous version gives this error, and the message shows
        // "null" for the reverting id. This is the last check, so no return is needed.
        if (StringUtils.isBlank(objectIdForReverting)
                && StringUtils.isNotBlank(currentStateOfTrackedObject.getPreviousVersionId())
                && !previousVersion.isDeleted()
        ) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            String errorMessage = String.format(
                    "It is possible to rollback a Tracked Object only to previous version, but id of previous version is %s " +
                            "and id of object for reverting is %s",
                    currentStateOfTrackedObject.getPreviousVersionId(),
                    objectIdForReverting
            );
            objectTransportContext.setErrorMessage(errorMessage);
            targetTransportItem.setErrorMessage(errorMessage);
        }
    }

    /**
     * Loads, in one search, the current and pre-import tracked objects for all items, attaches
     * them to each item, and returns only the items that end up with a current tracked object. As
     * a side effect it adds the previous versions of every loaded object to
     * previousVersionsOfTrackedObjectsMap, keyed by id, for the rollback validations to use.
     */
    public List<TransportItem> filterTargetTransportItemsThatHaveTrackedObjectsAndCanBeRolledBack(
            List<TransportItem> targetTransportItems,
            Agent agent,
            Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap,
            boolean batchMode
    ) {
        // The id list holds each item's tracked object id and its pre-import id, so one query
        // serves both lookups; the results are keyed by entity id.
        Map<String, TrackedObject> trackedObjectMap = trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                        .trackedObjectIds(
                                targetTransportItems.stream()
                                        .flatMap(
                                                transportItem -> Stream.of(
                                                        transportItem.getTrackedObjectId(),
                                                        transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport()
                                                )
                                        )
                                        .collect(Collectors.toList())
                        )
                        .build(),
                batchMode
        ).stream().collect(
                Collectors.toMap(AbstractEntity::getId, Function.identity())
        );

        List<TransportItem> transportItemsWithTrackedObjects = new ArrayList<>();

        targetTransportItems.forEach(transportItem -> {
            // Yields null when the item's tracked object id was not found, which the step below
            // may still resolve.
            TrackedObject trackedObject = trackedObjectMap.get(transportItem.getTrackedObjectId());
            transportItem.setTrackedObject(trackedObject);

            // trackedObjectForReverting is set only when a pre-import id exists; otherwise the
            // item keeps whatever value it already held.
            if (StringUtils.isNotBlank(transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport())) {
                transportItem.setTrackedObjectForReverting(
                        trackedObjectMap.get(transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport())
                );
            }
            TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();

            // the transported object was updated later, so continue with its newest version
            if (trackedObject == null && trackedObjectForReverting != null && !trackedObjectForReverting.isActualVersion()) {
                // Only one step is followed through nextVersionId. The loaded object is added to
                // trackedObjectMap so that its previous version is also fetched below.
                trackedObject = trackedObjectDao.getByIdAndOrganizationId(
                        trackedObjectForReverting.getNextVersionId(),
                        trackedObjectForReverting.getOrganizationId(),
                        batchMode
                );
                transportItem.setTrackedObjectId(trackedObject.getId());
                transportItem.setTrackedObject(trackedObject);
                trackedObjectMap.put(trackedObject.getId(), trackedObject);
            }
            // Items whose tracked object is still missing are left out of the result, though their
            // fields were already set above.
            if (trackedObject != null) {
                transportItemsWithTrackedObjects.add(transportItem);
            }
        });

        // Previous-version ids are taken from every map value, including the pre-import objects
        // and any newer versions added above, and the results are merged into the caller's map.
        previousVersionsOfTrackedObjectsMap.putAll(
                trackedObjectDao.searchByCriteria(
                        TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                                .trackedObjectIds(
                                        trackedObjectMap.values()
                                                .stream()
                                                .map(TrackedObject::getPreviousVersionId)
                                                .collect(Collectors.toList())
                                )
                                .build(),
                        batchMode
                ).stream()
                        .collect(
                                Collectors.toMap(AbstractEntity::getId, Function.identity())
                        )
        );
        return transportItemsWithTrackedObjects;
    }

    /**
     * Marks the item SYNCHRONIZATION_REQUIRED, clears its tracked object id, records name, date
     * and rollback flag, and saves it before updating the context. A rollback with a null
     * modificationDate yields OBJECT_DELETED_FROM_THE_TARGET_SYSTEM; every other call, including a
     * rollback that has a date, yields OBJECT_CREATED_ON_THE_TARGET_SYSTEM.
     */
    public void updateTransportItemAndResultItem(
            TransportItem targetTransportItem,
            ObjectTransportContext objectTransportContext,
            Date modificationDate,
            String objectName,
            Supplier<TransportedObject> transportedObjectSupplier,
            boolean isRollback,
            boolean batchMode
    ) {
        targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
        targetTransportItem.setTrackedObjectId(null);
        targetTransportItem.setObjectModificationDate(modificationDate);
        targetTransportItem.setObjectName(objectName);
        targetTransportItem.getDeserializedAdditionalData().setSynchronizationRequiredAfterRollback(isRollback);
        targetTransportItem.serializeAdditionalData();

        transportDao.updateTransportItem(targetTransportItem, batchMode);

        objectTransportContext.setTransportItemId(targetTransportItem.getId());
        // The supplier is called only after the item has been saved, so a failing save leaves the
        // context without a transported object.
        objectTransportContext.setTransportedObject(transportedObjectSupplier.get());
        objectTransportContext.setStatus(
                isRollback && modificationDate == null ?
                        TransportProcessStatus.OBJECT_DELETED_FROM_THE_TARGET_SYSTEM :
                        TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM
        );
    }

    /**
     * Returns true for items without a current tracked object, leaving them to the public
     * overload. Otherwise it checks, in order: that a recorded pre-import object was found; that
     * the current object is the latest version, unless its type is a versioned TPM object; and
     * that a named previous version was loaded. The first failure marks the context FAILED,
     * appends it to the process result items, saves the item and returns false.
     */
    private boolean validateTargetTransportItemBeforeRollback(
            TransportItem targetTransportItem,
            TransportProcess transportProcess,
            Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap
    ) {
        TrackedObject currentStateOfTrackedObject = targetTransportItem.getTrackedObject();
        TrackedObject trackedObjectForReverting = targetTransportItem.getTrackedObjectForReverting();

        // The context is looked up before the null check but is used only when a check fails.
        ObjectTransportContext objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());

        if (currentStateOfTrackedObject == null) {
            return true;
        }

        TrackedObject previousVersion = previousVersionsOfTrackedObjectsMap.get(currentStateOfTrackedObject.getPreviousVersionId());

        String errorMessage = null;

        if (StringUtils.isNotBlank(targetTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport())
                && trackedObjectForReverting == null
        ) {
            errorMessage = String.format(
                    "Cannot find tracked object by id %s",
                    targetTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport()
            );
        } else if (
                currentStateOfTrackedObject.getNextVersionId() != null
                        && !TrackedObjectType.isVersionedTpmObject(currentStateOfTrackedObject.getObjectType())
        ) {
            errorMessage = "It is possible to rollback only the latest Tracked Objects, but this Tracked Object has newer versions";
        } else if (StringUtils.isNotBlank(currentStateOfTrackedObject.getPreviousVersionId())
                && previousVersion == null) {

            errorMessage = String.format(
                    "Cannot find previous version of tracked object by id %s",
                    currentStateOfTrackedObject.getPreviousVersionId()
            );
        }

        if (errorMessage != null) {
            objectTransportContext.setStatus(TransportProcessStatus.FAILED);
            objectTransportContext.setErrorMessage(errorMessage);
            targetTransportItem.setErrorMessage(errorMessage);

            transportProcess.getResultItems().add(objectTransportContext);

            // The batch flag comes from the process's start request rather than from a parameter.
            transportDao.updateTransportItem(
                    targetTransportItem,
                    transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession()
            );
            return false;
        }
        return true;
    }

}
