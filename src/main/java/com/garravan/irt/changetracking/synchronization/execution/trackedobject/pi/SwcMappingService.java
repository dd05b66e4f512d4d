/*
 * Reads and prepares the SWC mapping tracked object of an agent. The database path searches for
 * the alive actual SWC_MAPPING tracked object of an agent and organization, loads its payload if
 * needed and parses the JSON into a mapping DTO. The two facade methods return either the DTO's
 * id-to-name map or its ids mapping. The preparation path queries the current mapping remotely
 * with connection properties taken from the agent. It compares that mapping with the stored one
 * and builds a pro object with reused or new version data. A separate call then stores the DTO as
 * a blob payload on a tracked object.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectsFactory;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.SwcMappingNotFoundException;
import com.garravan.irt.common.facade.SwcMappingServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.pro.simplequery.dto.SwcMappingObjectDto;
import com.garravan.irt.pro.simplequery.dto.SwcMappingProObject;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Slf4j
@Service
@RequiredArgsConstructor
public class SwcMappingService implements SwcMappingServiceFacade {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final ObjectMapper jsonObjectMapper;
    private final ProSimpleQueryClient proSimpleQueryClient;

    /**
     * Returns map of SWC id to SWC name from DB.
     * If there is no SWC Mapping information in DB, returns empty map.
     *
     * @param agentId        agent id
     * @param organizationId organization id
     * @param batchMode      batch mode of database query
     * @return Map of SWC ids to SWC names
     */
    @Override
    public Map<String, String> getSwcIdToSwcNameMapFromDB(String agentId, String organizationId, boolean batchMode) {
        log.debug("#getSwcIdToSwcNameMapFromDB: agentId = {}, organizationId = {}, batchMode = {}", agentId, organizationId, batchMode);
        // A missing mapping is logged as a warning and turned into an empty map. A payload that
        // can't be parsed still propagates as ApplicationException from the shared lookup.
        try {
            return getSwcMappingObjectDtoFromDB(agentId, organizationId, batchMode).swcIdToSwcNameMap();
        } catch (SwcMappingNotFoundException ex) {
            log.warn(ExceptionUtils.getMessage(ex));
            return Collections.emptyMap();
        }
    }

    /**
     * Returns SWC ids mapping from DB.
     * If there is no SWC Mapping information in DB, throws an exception.
     *
     * @param agentId        agent id
     * @param organizationId organization id
     * @param batchMode      batch mode of database query
     * @return SWC ids mapping
     * @throws SwcMappingNotFoundException if the SWC Mapping is absent in DB
     */
    @Override
    public Map<String, LinkedHashSet<String>> getSwcIdsMappingFromDB(String agentId, String organizationId, boolean batchMode)
        throws SwcMappingNotFoundException {

        log.debug("#getSwcIdsMappingFromDB: agentId = {}, organizationId = {}, batchMode = {}", agentId, organizationId, batchMode);
        // Unlike the id-to-name method, this one does not catch a missing mapping, so the
        // exception reaches the caller.
        return getSwcMappingObjectDtoFromDB(agentId, organizationId, batchMode).swcIdsMapping();
    }

    /**
     * Three cases decide the version data. If a stored mapping exists and its parsed DTO equals
     * the freshly queried one, every field except the DTO is copied from the stored tracked
     * object, so the version id stays the same. If they differ, the external id is kept, but a
     * random version id, the current date and change author SYSTEM are used. Without a stored
     * mapping, both ids are random. In every case the DTO is the freshly queried one.
     */
    public SwcMappingProObject prepareSwcMappingProObject(Agent agent, TrackedObject existingSwcMapping, boolean batchMode) {
        SwcMappingObjectDto swcMappingObjectDto = proSimpleQueryClient.querySwcMapping(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent));
        if (existingSwcMapping != null) {
            // batchMode is used only here, to load the stored payload when it is missing.
            SwcMappingObjectDto existingSwcMappingObjectDto = getSwcMappingFromTrackedObject(existingSwcMapping, batchMode);
            // The queried DTO is the receiver of equals, so a null query result would throw
            // NullPointerException here whenever a stored mapping is given.
            if (swcMappingObjectDto.equals(existingSwcMappingObjectDto)) {
                return new SwcMappingProObject(
                    existingSwcMapping.getExternalId(),
                    existingSwcMapping.getExternalVersionId(),
                    existingSwcMapping.getObjectType(),
                    existingSwcMapping.getLastChangeDate(),
                    existingSwcMapping.getChangeBy(),
                    swcMappingObjectDto
                );
            } else {
                return new SwcMappingProObject(
                    existingSwcMapping.getExternalId(),
                    UUID.randomUUID().toString(),
                    TrackedObjectType.SWC_MAPPING,
                    new Date(),
                    "SYSTEM",
                    swcMappingObjectDto
                );
            }
        }
        return new SwcMappingProObject(
            UUID.randomUUID().toString(),
            UUID.randomUUID().toString(),
            TrackedObjectType.SWC_MAPPING,
            new Date(),
            "SYSTEM",
            swcMappingObjectDto
        );
    }

    /**
     * Builds the blob entry from the pro object's DTO with the tracked object's organization id,
     * then sets both the entry and its id on the tracked object. If building the entry throws
     * IOException, the tracked object is left unchanged.
     */
    public void enrichSwcMappingProObjectWithPayloadEntry(TrackedObject trackedObject, SwcMappingProObject proObject) throws IOException {
        BlobStoreEntry payloadEntry = CpiTrackedObjectsFactory.createBlobStoreEntryForSwcMapping(
            proObject.getSwcMappingObjectDto(),
            trackedObject,
            jsonObjectMapper,
            trackedObject.getOrganizationId()
        );
        trackedObject.setPayloadEntry(payloadEntry);
        trackedObject.setPayloadId(payloadEntry.getId());
    }

    private SwcMappingObjectDto getSwcMappingObjectDtoFromDB(String agentId, String organizationId, boolean batchMode)
        throws SwcMappingNotFoundException {

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.SWC_MAPPING));
        // Together with the agent id and the SWC_MAPPING type, this narrows the search so that
        // findOneByCriteria yields at most one object. Its absence becomes
        // SwcMappingNotFoundException naming the agent.
        trackedObjectSearchCriteria.useAliveActualVersion();
        TrackedObject swcMappingTrackedObject = trackedObjectSearchService
            .findOneByCriteria(trackedObjectSearchCriteria, batchMode)
            .orElseThrow(() -> new SwcMappingNotFoundException(String.format("Can't find SWC Mapping object for agent %s", agentId)));

        return getSwcMappingFromTrackedObject(swcMappingTrackedObject, batchMode);
    }

    private SwcMappingObjectDto getSwcMappingFromTrackedObject(TrackedObject swcMappingTrackedObject, boolean batchMode) {
        // A tracked object loaded without its payload entry gets it loaded here, so callers may
        // pass objects with or without a payload.
        if (swcMappingTrackedObject.getPayloadEntry() == null) {
            trackedObjectModelInitializationService.initPayload(swcMappingTrackedObject, batchMode);
        }
        try {
            // The stored payload is decompressed and parsed as JSON into the DTO. A parse failure
            // is rethrown as ApplicationException with the Jackson exception attached.
            return jsonObjectMapper.readValue(swcMappingTrackedObject.getPayloadEntry().getDecompressedPayload(), SwcMappingObjectDto.class);
        } catch (JacksonException ex) {
            throw new ApplicationException("Can't parse SWC Mapping: ", ex);
        }
    }

}
