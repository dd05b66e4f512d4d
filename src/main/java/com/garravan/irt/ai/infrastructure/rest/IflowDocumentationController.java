/*
 * Exposes REST endpoints for reading, generating, filtering and cancelling AI documentation of an
 * agent's tracked objects. Every handler first resolves the caller's organization through
 * UserSearchService and passes it, with the path or body ids, to one of three services. Reads and
 * generation go to IflowDocumentationService. The disable-impact preview and cancellation go to
 * IflowContentBatchCancellationService, and regex matching goes to the filter preview service.
 * Results are wrapped in a ResponseDto envelope, except for the two void POST handlers, which
 * answer 200 with an empty body. The controller keeps no state between requests, so calls may come
 * in any order.
 */
package com.garravan.irt.ai.infrastructure.rest;

import com.garravan.irt.ai.application.batch.service.IflowContentBatchCancellationService;
import com.garravan.irt.ai.application.documentation.IflowDocumentationFilterPreviewService;
import com.garravan.irt.ai.application.documentation.IflowDocumentationService;
import com.garravan.irt.ai.infrastructure.documentation.dto.GenerateDocumentationRequest;
import com.garravan.irt.ai.infrastructure.rest.dto.FilterPreviewRequest;
import com.garravan.irt.ai.infrastructure.rest.dto.IflowDocumentationResponse;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/iflow-documentation")
@RequiredArgsConstructor
public class IflowDocumentationController {

    private final IflowDocumentationService iflowDocumentationService;
    private final IflowContentBatchCancellationService iflowContentBatchCancellationService;
    private final IflowDocumentationFilterPreviewService iflowDocumentationFilterPreviewService;
    private final UserSearchService userSearchService;

    /**
     * Get documentation for a specific tracked object of an agent.
     */
    @GetMapping("/agents/{agentId}/trackedObjectIds/{trackedObjectId}/documentation")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getDocumentation(
            @PathVariable String agentId,
            @PathVariable String trackedObjectId
    ) {
        log.debug("GET /api/iflow-documentation/agents/{}/trackedObjectIds/{}/documentation", agentId, trackedObjectId);

        // The organization comes from the user lookup, not from the request, and is passed to the
        // service alongside both path ids.
        String organizationId = userSearchService.retrieveOrganizationId();
        IflowDocumentation iflowDocumentation = iflowDocumentationService.getDocumentation(trackedObjectId, agentId, organizationId);
        // The stored domain record is mapped through IflowDocumentationResponse.from before it
        // goes into the envelope, so clients never receive the domain object itself.
        return ResponseDto.create().data(IflowDocumentationResponse.from(iflowDocumentation));
    }

    /**
     * Check if AI documentation is configured for the organization.
     *
     * @return ResponseDto with boolean data indicating if AI is configured
     */
    @GetMapping(path = "/configuration-status", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto isAiConfigured() {
        log.debug("GET /api/iflow-documentation/configuration-status");

        String organizationId = userSearchService.retrieveOrganizationId();
        // The boolean from the service becomes the envelope's data as-is.
        return ResponseDto.create()
                .data(iflowDocumentationService.isAiConfigured(organizationId));
    }

    /**
     * Get aggregated documentation statistics for an agent.
     */
    @GetMapping(path = "/stats/{agentId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getStats(
            @PathVariable String agentId
    ) {
        log.debug("GET /api/iflow-documentation/stats/{}", agentId);

        // The organization is resolved on every call, so the same agentId can give different stats
        // for callers in different organizations.
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create()
                .data(iflowDocumentationService.getStats(agentId, organizationId));
    }

    /**
     * Get all failed/errored documentation records for an agent.
     */
    @GetMapping(path = "/stats/{agentId}/failed", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getFailedDocumentations(
            @PathVariable String agentId
    ) {
        log.debug("GET /api/iflow-documentation/stats/{}/failed", agentId);

        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create()
                .data(iflowDocumentationService.getFailedDocumentations(agentId, organizationId));
    }

    /**
     * Preview the impact of disabling AI on in-progress documentation of an agent.
     */
    @GetMapping(path = "/agents/{agentId}/in-progress-documentation", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto previewDisableImpact(
            @PathVariable String agentId
    ) {
        log.debug("GET /api/iflow-documentation/agents/{}/in-progress-documentation", agentId);

        String organizationId = userSearchService.retrieveOrganizationId();
        // A fixed false is passed as the third argument, the same value the cancel endpoint at the
        // bottom passes to cancelInProgressDocumentation.
        return ResponseDto.create()
                .data(iflowContentBatchCancellationService.previewDisableImpact(agentId, organizationId, false));
    }

    /**
     * Generate AI documentation for an iFlow. Only trackedObjectId, agentId and forceRegeneration are taken from the request.
     */
    @PostMapping(path = "/generate", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public void generateDocumentation(@Valid @RequestBody GenerateDocumentationRequest generateDocumentationRequest) {
        log.debug("POST /api/iflow-documentation/generate, body={}", generateDocumentationRequest);

        // Batch mode is fixed to false, so this endpoint always requests a single, non-batch
        // generation.
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId();

        // The request is rebuilt from only the client's trackedObjectId, agentId and
        // forceRegeneration. The last two constructor arguments are forced to true, so whatever
        // the client sent for those fields is discarded.
        GenerateDocumentationRequest request = new GenerateDocumentationRequest(
                generateDocumentationRequest.trackedObjectId(),
                generateDocumentationRequest.agentId(),
                generateDocumentationRequest.forceRegeneration(),
                true,
                true
        );
        // Nothing is returned, so the client gets 200 with an empty body on success; a failure
        // reaches the client only as an exception thrown by the service.
        iflowDocumentationService.generateAndStoreDocumentation(request, organizationId, batchMode);
    }

    /**
     * Preview which objects in an agent would match the include-only filter patterns.
     * Accepts regex patterns for package and iFlow name matching.
     */
    @PostMapping(path = "/agents/{agentId}/filter-preview", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto previewFilterMatches(
            @PathVariable String agentId,
            @RequestBody FilterPreviewRequest filterPreviewRequest
    ) {
        log.debug("POST /api/iflow-documentation/agents/{}/filter-preview, body={}", agentId, filterPreviewRequest);

        String organizationId = userSearchService.retrieveOrganizationId();
        // Both regex strings are forwarded unchanged. The body is not marked @Valid, so no bean
        // validation runs on it, and empty or null patterns reach the preview service as sent.
        return ResponseDto.create().data(
                iflowDocumentationFilterPreviewService.previewMatchedObjects(
                        agentId,
                        organizationId,
                        filterPreviewRequest.packagesToIncludeRegex(),
                        filterPreviewRequest.iflowsToIncludeRegex()
                )
        );
    }

    /**
     * Cancel in-progress documentation for an agent.
     */
    @PostMapping(path = "/agents/{agentId}/in-progress-documentation/cancel", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public void cancelInProgressDocumentation(
            @PathVariable String agentId
    ) {
        log.debug("POST /api/iflow-documentation/agents/{}/in-progress-documentation/cancel", agentId);

        String organizationId = userSearchService.retrieveOrganizationId();
        // Returns 200 with no body. The false flag matches the one used by previewDisableImpact
        // above.
        iflowContentBatchCancellationService.cancelInProgressDocumentation(agentId, organizationId, false);
    }
}
