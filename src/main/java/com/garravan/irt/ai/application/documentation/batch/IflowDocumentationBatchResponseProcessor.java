/*
 * Turns one successful line of documentation batch output into plain text. It walks
 * response.body.output and the content array of each output item, keeping only the non-blank
 * output_text parts. The line arrives already parsed as a JsonNode.
 */
package com.garravan.irt.ai.application.documentation.batch;

import com.garravan.irt.ai.application.batch.service.AbstractBatchResponseProcessor;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;

/**
 * Processor for OpenAI batch output lines of IFlow documentation jobs.
 * <p>Extracts the joined {@code output_text} contents of a successful response line.</p>
 */
@Slf4j
@Service
public class IflowDocumentationBatchResponseProcessor extends AbstractBatchResponseProcessor {

    public IflowDocumentationBatchResponseProcessor(AiObjectMapper objectMapper) {
        super(objectMapper);
    }

    @Override
    public BatchType getSupportedBatchType() {
        log.debug("#getSupportedBatchType");
        return BatchType.DOCUMENTATION;
    }

    @Override
    protected String extractSuccessPayload(JsonNode parsedLineNode) {
        // path returns a missing node instead of null, so absent response or body keys fall
        // through to the array check without exceptions.
        JsonNode responseBodyNode = parsedLineNode.path("response").path("body");

        JsonNode outputArrayNode = responseBodyNode.path("output");
        // A missing or non-array output yields an empty string rather than null.
        if (!outputArrayNode.isArray()) {
            return "";
        }

        StringBuilder responseTextBuilder = new StringBuilder();

        for (JsonNode outputItemNode : outputArrayNode) {
            JsonNode contentArrayNode = outputItemNode.path("content");
            if (!contentArrayNode.isArray()) {
                continue;
            }

            for (JsonNode contentItemNode : contentArrayNode) {
                String contentType = contentItemNode.path("type").asString();
                if (!"output_text".equals(contentType)) {
                    continue;
                }

                String outputText = contentItemNode.path("text").asString();
                if (StringUtils.isBlank(outputText)) {
                    continue;
                }

                // Non-blank texts are joined with a newline between parts, and the result is
                // trimmed; example: output_text parts "A", "  " and "B" give A, a newline, then B.
                if (!responseTextBuilder.isEmpty()) {
                    responseTextBuilder.append("\n");
                }
                responseTextBuilder.append(outputText);
            }
        }

        return responseTextBuilder.toString().trim();
    }

}
