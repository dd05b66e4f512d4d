package com.garravan.irt.ai.infrastructure.rest.dto;

import com.garravan.irt.ai.domain.documentation.IflowDocumentationRenderer;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;

import java.util.Date;

/**
 * The documentation of one iFlow as the UI shows it: the stored JSON text rendered as HTML and as
 * plain text, with its status.
 */
public record IflowDocumentationResponse(
    String id,
    String trackedObjectId,
    String agentId,
    IflowDocumentationStatus status,
    String documentationHtml,
    String documentationText,
    String errorMessage,
    Date lastUpdatedAt
) {

    /**
     * Null when there is no documentation.
     */
    public static IflowDocumentationResponse from(IflowDocumentation iflowDocumentation) {
        if (iflowDocumentation == null) {
            return null;
        }
        String text = iflowDocumentation.getDocumentationText();
        return new IflowDocumentationResponse(
            iflowDocumentation.getId(),
            iflowDocumentation.getTrackedObjectId(),
            iflowDocumentation.getAgentId(),
            iflowDocumentation.getStatus(),
            text != null ? IflowDocumentationRenderer.toHtml(text) : null,
            text != null ? IflowDocumentationRenderer.toPlainText(text) : null,
            iflowDocumentation.getErrorGenerationMsg(),
            iflowDocumentation.getLastUpdatedAt()
        );
    }
}
