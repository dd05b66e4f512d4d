package com.garravan.irt.ai.infrastructure.rest.dto;

import com.garravan.irt.ai.application.documentation.sync.IflowDocumentationSyncMode;

import jakarta.validation.constraints.NotBlank;

/**
 * Request to synchronize the documentation of an agent's iFlows; a null mode means BOTH.
 */
public record IflowDocumentationSyncRequest(
    @NotBlank String agentId,
    IflowDocumentationSyncMode syncMode
) {
}
