package com.garravan.irt.testing.rest;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.IntegrationObjectsSearchRequestV1;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Internal REST endpoints of integration objects; the public V1 API delegates its reads here.
 */
@Slf4j
@RestController
@RequestMapping("/api/integration-object")
@RequiredArgsConstructor
public class IntegrationObjectController {

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final UserSearchService userSearchService;

    /**
     * The integration object of the caller's organization with its object data and
     * configurations; data holds the object.
     */
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getIntegrationObject(@PathVariable("id") String integrationObjectId) {
        log.debug("GET /api/integration-object/{}", integrationObjectId);
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(
            integrationObjectId, userSearchService.retrieveOrganizationId(), true, false
        );
        if (integrationObject == null) {
            throw new ObjectNotFoundException(String.format("Integration object %s was not found", integrationObjectId));
        }
        return ResponseDto.create().data(integrationObject);
    }

    /**
     * Integration objects of the caller's organization matching the request, with object data and
     * configurations; data holds the list.
     */
    @PostMapping(value = "/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getIntegrationObjects(@RequestBody IntegrationObjectsSearchRequestV1 request) {
        log.debug("POST /api/integration-object/search. Request body: {}", request);
        IntegrationObjectSearchCriteria criteria = new IntegrationObjectSearchCriteria(userSearchService.retrieveOrganizationId());
        criteria.setIntegrationObjectIds(request.getIntegrationObjectIds());
        criteria.setAgentId(request.getAgentId());
        criteria.setObjectType(request.getObjectType());
        criteria.setDeleted(request.getDeleted());
        criteria.setInitObjectData(true);
        criteria.setInitTestConfiguration(true);
        criteria.setInitRecordingConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(criteria, false);
        return ResponseDto.create().data(integrationObjects);
    }
}
