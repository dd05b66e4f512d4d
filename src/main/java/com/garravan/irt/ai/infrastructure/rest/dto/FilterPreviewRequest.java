/*
 * Carries two regular-expression strings that select packages and iFlows for a preview.
 */
package com.garravan.irt.ai.infrastructure.rest.dto;

public record FilterPreviewRequest(String packagesToIncludeRegex, String iflowsToIncludeRegex) {

}
