package com.garravan.irt.changetracking.synchronization.execution.handler;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan.ChangeType;
import com.garravan.irt.dao.daowrapper.ObjectVersionChangedByGarravanDao;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Credits changes the tool made on an SAP system to the user who triggered them: when the
 * synchronization finds a new version or a deployment that matches a recorded change of the tool
 * (same object, same time within a tolerance), the recorded user replaces the technical user the
 * SAP system reports, and the record is removed.
 */
@Slf4j
@Component
public class ObjectVersionChangedByGarravanHandler {

    private final ObjectVersionChangedByGarravanDao objectVersionChangedByGarravanDao;
    private final long toleranceMillis;

    public ObjectVersionChangedByGarravanHandler(
        ObjectVersionChangedByGarravanDao objectVersionChangedByGarravanDao,
        @Value("${irt.ctt.changed-by-tool-tolerance-seconds:120}") long toleranceSeconds
    ) {
        this.objectVersionChangedByGarravanDao = objectVersionChangedByGarravanDao;
        this.toleranceMillis = toleranceSeconds * 1000;
    }

    /**
     * Sets changeBy of a new version to the user who created it through the tool.
     */
    public void checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(TrackedObject trackedObject, String organizationId, boolean batchMode) {
        findMatchingChange(trackedObject, organizationId, ChangeType.NEW_VERSION, trackedObject.getLastChangeDate(), batchMode)
            .ifPresent(change -> {
                log.debug("{} {} was changed from the tool by {}", trackedObject.getObjectType(), trackedObject.getName(), change.getExecutedBy());
                trackedObject.setChangeBy(change.getExecutedBy());
                objectVersionChangedByGarravanDao.deleteByIds(List.of(change.getId()), batchMode);
            });
    }

    /**
     * Sets deployedBy (or undeployedBy) of an artifact to the user who deployed (or undeployed) it
     * through the tool.
     */
    public void checkAndUpdateDeploymentInfoIfDeploymentWasTriggeredFromGarravanTool(TrackedObject trackedObject, boolean batchMode) {
        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();
        if (additionalData.getDeployedOn() != null) {
            findMatchingChange(trackedObject, trackedObject.getOrganizationId(), ChangeType.DEPLOYED, additionalData.getDeployedOn(), batchMode)
                .ifPresent(change -> {
                    additionalData.setDeployedBy(change.getExecutedBy());
                    objectVersionChangedByGarravanDao.deleteByIds(List.of(change.getId()), batchMode);
                });
        } else {
            List<ObjectVersionChangedByGarravan> undeployments = objectVersionChangedByGarravanDao.selectByObject(
                trackedObject.getOrganizationId(), trackedObject.getAgentId(), ChangeType.UNDEPLOYED,
                trackedObject.getObjectType(), trackedObject.getName(), batchMode
            );
            undeployments.stream()
                .max(Comparator.comparing(ObjectVersionChangedByGarravan::getExecutedOn, Comparator.nullsFirst(Comparator.naturalOrder())))
                .ifPresent(change -> {
                    additionalData.setUndeployedBy(change.getExecutedBy());
                    additionalData.setUndeployedOn(change.getExecutedOn());
                    objectVersionChangedByGarravanDao.deleteByIds(undeployments.stream().map(ObjectVersionChangedByGarravan::getId).toList(), batchMode);
                });
        }
    }

    private Optional<ObjectVersionChangedByGarravan> findMatchingChange(
        TrackedObject trackedObject,
        String organizationId,
        ChangeType changeType,
        Date changeDate,
        boolean batchMode
    ) {
        if (changeDate == null) {
            return Optional.empty();
        }
        return objectVersionChangedByGarravanDao.selectByObject(
                organizationId, trackedObject.getAgentId(), changeType, trackedObject.getObjectType(), trackedObject.getName(), batchMode
            )
            .stream()
            .filter(change -> change.getExecutedOn() != null
                && Math.abs(change.getExecutedOn().getTime() - changeDate.getTime()) <= toleranceMillis)
            .min(Comparator.comparingLong(change -> Math.abs(change.getExecutedOn().getTime() - changeDate.getTime())));
    }
}
