/*
 * Offers create, read, update and delete endpoints for external integrations under
 * /api/external-integration, sending reads to ExternalIntegrationSearchService and writes to
 * ExternalIntegrationService. Each call passes the organization id from UserSearchService, and
 * create and update also pass the current user name, so nothing is kept between requests. Create,
 * update and delete require one of two roles through @Secured and answer with a message only,
 * while the two list endpoints return the integrations as data.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.supporttool.dto.CreateOrUpdateExternalIntegrationRequest;
import com.garravan.irt.dao.service.ExternalIntegrationSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.supporttool.ExternalIntegrationService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static java.lang.String.format;

@Slf4j
@RestController
@RequestMapping(value = "/api/external-integration")
@RequiredArgsConstructor
public class ExternalIntegrationController {

    private final ExternalIntegrationService externalIntegrationService;
    private final ExternalIntegrationSearchService externalIntegrationSearchService;
    private final UserSearchService userSearchService;

    @GetMapping(produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAllExternalIntegrations() {
        log.debug("GET /api/external-integration");
        // Returns every integration the search service finds for the organization, with no type
        // filter.
        return ResponseDto.create().data(
            externalIntegrationSearchService.getAllExternalIntegrations(userSearchService.retrieveOrganizationId())
        );
    }

    @GetMapping(path = "/http", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAllHttpExternalIntegrations() {
        log.debug("GET /api/external-integration/http");
        // Unlike the unfiltered list, this builds a criteria object seeded with the organization
        // id so that the integration type can be fixed to HTTP before the search.
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(
            userSearchService.retrieveOrganizationId()
        );
        externalIntegrationSearchCriteria.setIntegrationType(ExternalIntegrationType.HTTP);
        // The list from the search goes into the response unchanged; if nothing matches, the data
        // is whatever the service returns for no hits.
        List<ExternalIntegration> externalIntegrations = externalIntegrationSearchService.searchByCriteria(
            externalIntegrationSearchCriteria
        );
        return ResponseDto.create().data(externalIntegrations);
    }

    @PostMapping(consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto createExternalIntegration(@RequestBody CreateOrUpdateExternalIntegrationRequest createExternalIntegrationRequest) {
        log.debug("POST /api/external-integration. Request body: {}", createExternalIntegrationRequest);
        // The service returns the created integration, but only its name is used, in the success
        // message; the response carries no data.
        ExternalIntegration externalIntegration = externalIntegrationService.createExternalIntegration(
            createExternalIntegrationRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );
        return ResponseDto.create().message(
            format("Integration %s was successfully created", externalIntegration.getName())
        );
    }

    /**
     * The id comes from the path while the body uses the same request type as create, so one DTO
     * serves both operations.
     */
    @PutMapping(path = "/{id}", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto updateExternalIntegration(@PathVariable("id") String id,
                                                 @RequestBody CreateOrUpdateExternalIntegrationRequest updateExternalIntegrationRequest) {
        log.debug("PUT /api/external-integration. Request body: {}", updateExternalIntegrationRequest);
        ExternalIntegration externalIntegration = externalIntegrationService.updateExternalIntegration(
            id,
            updateExternalIntegrationRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );
        // As with create, the updated integration returned by the service only supplies its name
        // to the message.
        return ResponseDto.create().message(
            format("Integration %s was successfully updated", externalIntegration.getName())
        );
    }

    @DeleteMapping(path = "/{id}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto deleteExternalIntegration(@PathVariable("id") String id) {
        log.debug("DELETE /api/external-integration. Request body: {}", id);
        // Deletion passes only the id and organization id, without the user name that create and
        // update supply; success is reported whenever the call returns without throwing.
        externalIntegrationService.deleteExternalIntegration(id, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Integration was successfully deleted");
    }

}
