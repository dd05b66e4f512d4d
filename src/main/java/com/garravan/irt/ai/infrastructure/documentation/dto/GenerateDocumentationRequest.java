package com.garravan.irt.ai.infrastructure.documentation.dto;

import jakarta.validation.constraints.NotBlank;

/**
 * Request to document one iFlow (tracked object) of an agent.
 *
 * @param trackedObjectId              the iFlow
 * @param agentId                      its agent
 * @param forceRegeneration            generate even when the stored documentation is up to date
 * @param computeEmbedding             compute the embedding of the new documentation right away
 * @param requireDocumentationEnabled  refuse when iFlow documentation is switched off for the agent
 */
public record GenerateDocumentationRequest(
    @NotBlank String trackedObjectId,
    @NotBlank String agentId,
    boolean forceRegeneration,
    boolean computeEmbedding,
    boolean requireDocumentationEnabled
) {
}
