package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameterType;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.ObjectVersionsPairFactory;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Builds the version pairs used to synchronize the Partner Directory objects of one type (string
 * and binary parameters, alternative partners, partners) of a Cloud Integration agent, pairing
 * each object read from the tenant with its last registered version.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PartnerDirectoryTrackedObjectTypeSynchronizationService {

    private final PartnerDirectoryClient partnerDirectoryClient;
    private final TrackedObjectDao trackedObjectDao;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Returns an empty list without contacting the tenant when the filter skips this type; a
     * filter with names of the type limits the objects to those names.
     */
    public List<ObjectVersionsPair> preparePartnerDirectoryObjectsForSync(
        Agent agent,
        TrackedObjectType trackedObjectType,
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter
    ) {
        log.debug("#preparePartnerDirectoryObjectsForSync: agent = {}, trackedObjectType = {}", agent.getSystemId(), trackedObjectType);
        Set<String> objectNamesToSynchronize = new HashSet<>();
        if (cpiTrackedObjectsSynchronizationFilter != null) {
            if (cpiTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(trackedObjectType)) {
                return new ArrayList<>();
            }
            objectNamesToSynchronize.addAll(cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(trackedObjectType));
        }
        List<TrackedObject> trackedObjects = readTrackedObjects(requestContextCreationService.createRequestContext(agent), trackedObjectType, agent)
            .stream()
            .filter(trackedObject -> objectNamesToSynchronize.isEmpty() || objectNamesToSynchronize.contains(trackedObject.getName()))
            .toList();
        Map<String, TrackedObject> lastRegisteredVersionsMap = trackedObjectDao
            .searchByCriteria(
                TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
                    trackedObjectType,
                    objectNamesToSynchronize,
                    agent.getId(),
                    agent.getOrganizationId()
                ),
                true
            )
            .stream()
            .collect(Collectors.toMap(TrackedObject::getName, Function.identity()));

        List<ObjectVersionsPair> preparedObjectVersionsPairs = new ArrayList<>();
        for (TrackedObject newTrackedObjectVersion : trackedObjects) {
            ObjectVersionsPair objectVersionsPair = ObjectVersionsPairFactory.buildObjectVersionsPair(lastRegisteredVersionsMap, newTrackedObjectVersion);
            // A partner has no content and no dates of its own: it stays as registered while the
            // tenant has it.
            if (TrackedObjectType.PD_PARTNER.equals(trackedObjectType) && ObjectVersionsPair.Type.OBJECT_IS_UPDATED.equals(objectVersionsPair.getType())
                && !objectVersionsPair.getOldVersionObject().isDeleted()) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED);
            }
            preparedObjectVersionsPairs.add(objectVersionsPair);
        }
        ObjectVersionsPairFactory.createDeletedObjectVersionsPairsForNotFoundObjects(preparedObjectVersionsPairs, lastRegisteredVersionsMap);
        return preparedObjectVersionsPairs;
    }

    private List<TrackedObject> readTrackedObjects(RequestContext requestContext, TrackedObjectType trackedObjectType, Agent agent) {
        return switch (trackedObjectType) {
            case STRING_PARAMETER -> partnerDirectoryClient.retrieveParameters(requestContext, PartnerDirectoryParameterType.STRING_PARAMETER).stream()
                .map(parameter -> PartnerDirectoryTrackedObjectsFactory.createPartnerDirectoryParameterTrackedObject(parameter, agent))
                .toList();
            case BINARY_PARAMETER -> partnerDirectoryClient.retrieveParameters(requestContext, PartnerDirectoryParameterType.BINARY_PARAMETER).stream()
                .map(parameter -> createBinaryParameterTrackedObject(parameter, agent))
                .toList();
            case ALTERNATIVE_PARTNER -> partnerDirectoryClient.retrieveAlternativePartners(requestContext).stream()
                .map(alternativePartner -> PartnerDirectoryTrackedObjectsFactory.createAlternativePartnerTrackedObject(alternativePartner, agent))
                .toList();
            case PD_PARTNER -> partnerDirectoryClient.retrievePartners(requestContext).stream()
                .map(partner -> PartnerDirectoryTrackedObjectsFactory.createPartnerTrackedObject(partner, agent))
                .toList();
            default -> throw new IllegalArgumentException("Not a Partner Directory object type: " + trackedObjectType);
        };
    }

    /**
     * A binary parameter with its value as payload, kept in the form of its content type.
     */
    private static TrackedObject createBinaryParameterTrackedObject(PartnerDirectoryParameter parameter, Agent agent) {
        TrackedObject trackedObject = PartnerDirectoryTrackedObjectsFactory.createPartnerDirectoryParameterTrackedObject(parameter, agent);
        BlobStoreEntry payloadEntry = PartnerDirectoryTrackedObjectsFactory.createBlobStoreEntryForBinaryParam(
            parameter.getValue(), parameter.getId(), parameter.getContentType(), agent.getOrganizationId()
        );
        trackedObject.setPayloadId(payloadEntry.getId());
        trackedObject.setPayloadEntry(payloadEntry);
        return trackedObject;
    }
}
