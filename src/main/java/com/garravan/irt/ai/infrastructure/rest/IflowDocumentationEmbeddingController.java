/*
 * Exposes REST endpoints for the embedding feature: one reports whether the embedding service is
 * available, the other lists failed embedding records for an agent. The failure listing checks
 * availability first. Only when embeddings are available does it resolve the caller's organization
 * and query IflowDocumentationEmbeddingDao directly, bypassing the embedding service for the data
 * itself.
 */
package com.garravan.irt.ai.infrastructure.rest;

import com.garravan.irt.ai.application.documentation.embedding.IflowDocumentationEmbeddingService;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/ai/iflow-documentation-embeddings")
@RequiredArgsConstructor
public class IflowDocumentationEmbeddingController {

    private final IflowDocumentationEmbeddingService iflowDocumentationEmbeddingService;
    private final IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao;
    private final UserSearchService userSearchService;

    /**
     * Check if embedding service is available.
     */
    @GetMapping(path = "/availability", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto isEmbeddingAvailable() {
        log.debug("GET /api/ai/iflow-documentation-embeddings/availability");

        // Availability is global, so this endpoint needs no organization lookup.
        boolean available = iflowDocumentationEmbeddingService.isEmbeddingAvailable();
        return ResponseDto.create().data(available);
    }

    /**
     * Get failed/errored embedding records for an agent.
     */
    @GetMapping(path = "/stats/{agentId}/failed", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getFailedEmbeddings(
            @PathVariable String agentId
    ) {
        log.debug("GET /api/ai/iflow-documentation-embeddings/stats/{}/failed", agentId);

        // When embeddings are unavailable the endpoint answers with an empty list rather than an
        // error, and neither the organization lookup nor the DAO query runs.
        if (!iflowDocumentationEmbeddingService.isEmbeddingAvailable()) {
            log.debug("Embedding not available, returning empty failed embeddings list for agentId={}", agentId);
            return ResponseDto.create().data(List.of());
        }

        // The organization is resolved only after the availability check passes, so the DAO result
        // is limited to the caller's organization and the given agent.
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create().data(
                iflowDocumentationEmbeddingDao.findFailedEmbeddingInfoPerAgent(agentId, organizationId)
        );
    }
}
