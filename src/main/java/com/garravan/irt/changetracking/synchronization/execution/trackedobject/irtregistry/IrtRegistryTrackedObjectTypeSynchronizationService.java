package com.garravan.irt.changetracking.synchronization.execution.trackedobject.irtregistry;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * First step of the synchronization of one object type of the IRT registry, the program's own
 * registry: the objects of the type are the ones the program keeps as objects of the agent (the
 * distribution configurations of iFlows and the shared resources, written by their management
 * services), each paired with its latest stored version, which it is, so none is new, changed or
 * deleted. The transport configurations (kept per landscape and object group in the transport
 * configurations, not as objects of the agent) and the CTS transports (which no client reads
 * from the system) are refused.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IrtRegistryTrackedObjectTypeSynchronizationService {

    private static final Set<TrackedObjectType> STORED_OBJECT_TYPES = EnumSet.of(
        TrackedObjectType.CPI_IFLOW_DISTRIBUTION_CONFIG,
        TrackedObjectType.SHARED_MAPPING,
        TrackedObjectType.SHARED_SCRIPT,
        TrackedObjectType.SHARED_ARCHIVE,
        TrackedObjectType.SHARED_SCHEMA
    );

    private final TrackedObjectDao trackedObjectDao;

    /**
     * The pairs of the agent's not deleted objects of the type (only those the filter names, when
     * it names any), each with itself as its latest stored version.
     */
    public List<ObjectVersionsPair> prepareIrtRegistryObjectsForSync(
        Agent agent,
        TrackedObjectType objectType,
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter
    ) {
        log.debug("#prepareIrtRegistryObjectsForSync: agent={}, objectType={}", agent.getSystemId(), objectType);
        if (!STORED_OBJECT_TYPES.contains(objectType)) {
            throw new UnsupportedOperationException(String.format(
                "Synchronization of %s objects (%s registry) is not available in this build", objectType.getTitle(), RegistryType.IRT_REGISTRY.getTitle()
            ));
        }
        Set<String> objectNamesToSynchronize = new HashSet<>();
        if (trackedObjectsSynchronizationFilter != null) {
            if (trackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(objectType)) {
                return new ArrayList<>();
            }
            objectNamesToSynchronize.addAll(trackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType));
        }
        List<TrackedObject> lastStoredVersions = trackedObjectDao.searchByCriteria(
            TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
                objectType,
                objectNamesToSynchronize,
                agent.getId(),
                agent.getOrganizationId()
            ),
            false
        );
        List<ObjectVersionsPair> objectVersionsPairs = new ArrayList<>();
        for (TrackedObject lastStoredVersion : lastStoredVersions) {
            if (lastStoredVersion.isDeleted()) {
                continue;
            }
            ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair(lastStoredVersion, lastStoredVersion);
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED);
            objectVersionsPairs.add(objectVersionsPair);
        }
        return objectVersionsPairs;
    }
}
