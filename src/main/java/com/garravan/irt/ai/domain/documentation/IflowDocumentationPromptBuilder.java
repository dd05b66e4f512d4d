package com.garravan.irt.ai.domain.documentation;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the prompt that asks the model to document an iFlow from its content, answering with a
 * JSON object of the {@link IflowDocumentationJson} shape.
 */
public final class IflowDocumentationPromptBuilder {

    private static final String INSTRUCTIONS = """
            You are an SAP Cloud Integration expert. Document the integration flow (iFlow) given below.
            Answer with one JSON object only, without markdown fences or any text around it, of this shape:
            {
              "purpose": "one or two sentences on what the iFlow is for",
              "flowOverview": ["the main steps of the flow in order"],
              "externalSystems": ["the sender and receiver systems with their adapters"],
              "processingLogicAndTransformations": ["mappings, scripts, routers, splitters and other processing"],
              "errorHandling": ["exception subprocesses, retries and error paths"]
            }
            Use an empty list for a section the iFlow gives no information on. Do not invent systems or steps.
            """;

    private IflowDocumentationPromptBuilder() {
    }

    /**
     * The instructions followed by the iFlow content; blank content gives the instructions with an
     * empty content section.
     */
    public static String buildPrompt(String iflowContent) {
        return INSTRUCTIONS
                + "\niFlow content:\n"
                + StringUtils.defaultString(iflowContent);
    }
}
