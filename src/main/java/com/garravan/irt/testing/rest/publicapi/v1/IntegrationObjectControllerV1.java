/*
 * Serves the versioned public API for integration objects under /api/v1/integration-object, with
 * each endpoint gated by a PreAuthorize authority check that runs before its body. Lookups and
 * searches are delegated to the internal IntegrationObjectController, and the untyped data in its
 * ResponseDto is cast and converted into IntegrationObjectV1 views. Writes go through do...
 * methods inherited from AbstractIntegrationObjectController: removing all modules for an agent,
 * and updating the recording and test configuration. Those methods work on the services the
 * constructor hands to the superclass.
 */
package com.garravan.irt.testing.rest.publicapi.v1;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.integrationobject.IntegrationObjectService;
import com.garravan.irt.testing.integrationobject.cpi.CpiRunStepsFilterService;
import com.garravan.irt.testing.integrationobject.dto.UpdateTestConfigurationRequest;
import com.garravan.irt.testing.rest.AbstractIntegrationObjectController;
import com.garravan.irt.testing.rest.IntegrationObjectController;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.IntegrationObjectV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.IntegrationObjectsSearchRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.RemoveAllModulesResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@Tag(name = "integration-objects")
@RequestMapping(value = "/api/v1/integration-object")
@Slf4j
public class IntegrationObjectControllerV1 extends AbstractIntegrationObjectController {

    /**
     * The internal controller is reused for reads so that both APIs share one lookup and search
     * path; its ResponseDto returns data as an untyped object, which the methods below cast.
     */
    private final IntegrationObjectController integrationObjectController;

    public IntegrationObjectControllerV1(
        IntegrationObjectService integrationObjectService,
        CpiRunStepsFilterService cpiRunStepsFilterService,
        UserSearchService userSearchService,
        ProducerTemplate producerTemplate,
        IntegrationObjectController integrationObjectController,
        IntegrationObjectSearchService integrationObjectSearchService
    ) {
        // Every constructor argument except the internal controller goes to the superclass,
        // because the inherited do... write methods depend on those services.
        super(integrationObjectService, cpiRunStepsFilterService, userSearchService, producerTemplate, integrationObjectSearchService);
        this.integrationObjectController = integrationObjectController;
    }

    @Operation(summary = "Get integration object by id")
    @PreAuthorize("hasAuthority('int-object:read')")
    @GetMapping(value = "/{id}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public IntegrationObjectV1 getIntegrationObject(@PathVariable("id") String integrationObjectId) {
        // The internal controller resolves the id; the endpoint adds nothing except the V1
        // conversion.
        ResponseDto responseDto = integrationObjectController.getIntegrationObject(integrationObjectId);
        // The cast assumes the data is an IntegrationObject, so any other type throws
        // ClassCastException here; a null value passes the cast and reaches fromIntegrationObject.
        IntegrationObject integrationObject = (IntegrationObject) responseDto.getData();
        return IntegrationObjectV1.fromIntegrationObject(integrationObject);
    }


    @Operation(summary = "Search integration objects")
    @PreAuthorize("hasAuthority('int-object:read')")
    @PostMapping(value = "/search", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<IntegrationObjectV1> getIntegrationObjects(@RequestBody IntegrationObjectsSearchRequestV1 integrationObjectRequest) {
        // The V1 search request is passed to the internal search unchanged, so filtering and
        // paging rules are those of IntegrationObjectController.
        ResponseDto responseDto = integrationObjectController.getIntegrationObjects(integrationObjectRequest);
        // This unchecked cast only checks that the data is a List; element types are checked when
        // the loop reads them, so a wrong element type fails at the add call, and a null list
        // fails when the loop starts.
        List<IntegrationObject> integrationObjects = (List<IntegrationObject>) responseDto.getData();
        // One V1 view is built per result in iteration order, so an empty search result returns an
        // empty JSON array and the order matches the internal result.
        List<IntegrationObjectV1> integrationObjectV1List = new ArrayList<>();
        for (IntegrationObject integrationObject : integrationObjects) {
            integrationObjectV1List.add(IntegrationObjectV1.fromIntegrationObject(integrationObject));
        }
        return integrationObjectV1List;
    }

    @Operation(summary = "Remove all modules from PRO system")
    @PreAuthorize("hasAuthority('int-object.module:manage')")
    @DeleteMapping(value = "/remove-all-modules/{agentId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public RemoveAllModulesResponse removeAllModules(@PathVariable("agentId") String agentId) {
        log.debug("DELETE /api/v1/integration-object/remove-all-modules/{}", agentId);
        // The inherited method performs the removal for the given agent and returns a request id
        // string; the response wraps only that id.
        String requestId = doRemoveAllModules(agentId);
        return new RemoveAllModulesResponse(requestId);
    }


    @Operation(summary = "Update recording configuration")
    @PreAuthorize("hasAuthority('int-object.config:write')")
    @PutMapping(value = "/{id}/recording-config", consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(
        @ApiResponse(
            responseCode = "200",
            description = "Recording configuration was successfully updated"
        )
    )
    public void updateRecordingConfiguration(
            @PathVariable("id") String integrationObjectId,
            @RequestBody IntegrationObject.RecordingConfiguration request
    ) {
        // The whole request body is logged at debug level through its toString.
        log.debug("/api/v1/integration-object/{}/recording-config. Request body: {}", integrationObjectId, request);
        // Returns no body, so the caller gets 200 only when the inherited update completes without
        // throwing; an exception leads to Spring's error handling instead.
        doUpdateRecordingConfiguration(integrationObjectId, request);
    }

    @Operation(summary = "Update test configuration")
    @PreAuthorize("hasAuthority('int-object.config:write')")
    @PutMapping(value = "/{id}/test-config", consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(
        @ApiResponse(
            responseCode = "200",
            description = "Test configuration was successfully updated"
        )
    )
    public void updateTestConfiguration(
        @PathVariable("id") String integrationObjectId,
        @RequestBody UpdateTestConfigurationRequest request
    ) {
        log.debug("/api/v1/integration-object/{}/test-config. Request body: {}", integrationObjectId, request);
        // Same flow as the recording update, but the request type is
        // UpdateTestConfigurationRequest and the inherited method differs.
        doUpdateTestConfiguration(integrationObjectId, request);
    }
}
