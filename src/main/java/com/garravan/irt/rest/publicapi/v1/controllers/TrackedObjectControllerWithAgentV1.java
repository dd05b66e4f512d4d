/*
 * Exposes agent-scoped version 1 public endpoints under /api/v1/ctt/agent/{agentId}, and each one
 * requires the ctt:sync authority. Every endpoint hands its work to
 * TrackedObjectControllerWithAgent and reshapes the data in the ResponseDto it returns. syncIFlows
 * first turns the requested iflow ids into TrackedObject instances, limited to the cloud
 * integration registry and the caller's organization, and then starts a synchronization. The
 * sync/{synchronizationId} endpoint reports the stage and a finished flag for one synchronization
 * result. The sync endpoint maps its body to the internal request type and returns the delegate's
 * data unchanged.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.TrackedObjectControllerWithAgent;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.trackedobject.SyncIFlowsRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.trackedobject.TrackedObjectsSynchronizationRequestStructMapperV1;
import com.garravan.irt.rest.publicapi.v1.dto.trackedobject.TrackedObjectsSynchronizationRequestV1;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Tag(name = "tracked-objects")
@RequestMapping("/api/v1/ctt/agent/{agentId}")
@RequiredArgsConstructor
@Slf4j
public class TrackedObjectControllerWithAgentV1 {

    /**
     * Does the actual synchronization and result lookup, so this class only converts request and
     * response shapes.
     */
    private final TrackedObjectControllerWithAgent trackedObjectControllerWithAgent;
    /**
     * Used only by syncIFlows, together with userSearchService, to resolve the requested ids into
     * tracked objects.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final UserSearchService userSearchService;

    @Operation(
        summary = "Synchronize specified IFlows on CPI agent"
    )
    @PreAuthorize("hasAuthority('ctt:sync')")
    @PostMapping(path = "/sync-iflows", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Object> syncIFlows(
        @PathVariable("agentId") String agentId,
        @RequestBody SyncIFlowsRequestV1 syncIFlowsRequestV1
    ) {
        log.debug("POST /api/v1/ctt/agent/{}/sync-iflows. Body: {}", agentId, syncIFlowsRequestV1);
        // The search is narrowed in two ways: by the path's agentId with the CLOUD_INTEGRATION
        // registry type only, and by the organization id of the current user, so ids from another
        // organization do not take part.
        List<TrackedObject> trackedObjects = trackedObjectSearchService.getTrackedObjectsByIds(
            agentId,
            Collections.singletonList(RegistryType.CLOUD_INTEGRATION),
            syncIFlowsRequestV1.getIflowIds(),
            userSearchService.retrieveOrganizationId()
        );
        ResponseDto responseDto = trackedObjectControllerWithAgent.synchronizeByCpiObjectNames(agentId, trackedObjects, false);
        // The cast assumes the delegate puts a CttSynchronizationResult in the data field. Any
        // other type throws ClassCastException, and null data fails on the next getter call.
        CttSynchronizationResult cttSynchronizationResult = (CttSynchronizationResult) responseDto.getData();
        // Only the result id and stage are returned, so a client gets the id it needs for the
        // sync/{synchronizationId} endpoint. Because this is a HashMap, the key order in the JSON
        // is not fixed.
        Map<String, Object> response = new HashMap<>();
        response.put("synchronizationResultId", cttSynchronizationResult.getSynchronizationResultId());
        response.put("stage", cttSynchronizationResult.getStage());
        return response;
    }

    @Operation(
        summary = "Get synchronization result"
    )
    @PreAuthorize("hasAuthority('ctt:sync')")
    @GetMapping(
        value = "/sync/{synchronizationId}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public Map<String, Object> getSynchronizationResult(
        @PathVariable("agentId") String agentId,
        @PathVariable("synchronizationId") String synchronizationId
    ) {
        // The same cast rule as in syncIFlows applies here. This response adds
        // synchronizationFinished to the id and stage.
        ResponseDto responseDto = trackedObjectControllerWithAgent.getSynchronizationResult(agentId, synchronizationId);
        CttSynchronizationResult cttSynchronizationResult = (CttSynchronizationResult) responseDto.getData();
        Map<String, Object> response = new HashMap<>();
        response.put("synchronizationResultId", cttSynchronizationResult.getSynchronizationResultId());
        response.put("stage", cttSynchronizationResult.getStage());
        response.put("synchronizationFinished", cttSynchronizationResult.isSynchronizationFinished());
        return response;
    }

    @Operation(
        summary = "Synchronize agent"
    )
    @PreAuthorize("hasAuthority('ctt:sync')")
    @PostMapping(
        value = "/sync",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public Object synchronizeWithAgent(
        @PathVariable("agentId") String agentId,
        @RequestBody TrackedObjectsSynchronizationRequestV1 trackedObjectsSynchronizationRequestV1
    ) {
        // The MapStruct mapper converts the public V1 body into the internal
        // CttSynchronizationRequest before the delegate is called. The return type is Object
        // because the delegate's data is passed through as it is.
        ResponseDto responseDto = trackedObjectControllerWithAgent.synchronizeWithAgent(
            agentId,
            TrackedObjectsSynchronizationRequestStructMapperV1.INSTANCE.trackedObjectsSynchronizationRequestV1ToCttSynchronizationRequest(trackedObjectsSynchronizationRequestV1)
        );
        return responseDto.getData();
    }
}
