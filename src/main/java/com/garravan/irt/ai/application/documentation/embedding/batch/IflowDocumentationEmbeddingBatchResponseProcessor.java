package com.garravan.irt.ai.application.documentation.embedding.batch;

import com.garravan.irt.ai.application.batch.service.AbstractBatchResponseProcessor;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;

/**
 * Embedding-specific batch response processor.
 *
 * Reads the embedding from {@code response.body.data[0].embedding} and
 * renders it as a comma-separated list of floats; returns an empty string
 * when no embedding is present.
 */
@Slf4j
@Service
public class IflowDocumentationEmbeddingBatchResponseProcessor extends AbstractBatchResponseProcessor {

    public IflowDocumentationEmbeddingBatchResponseProcessor(AiObjectMapper objectMapper) {
        super(objectMapper);
    }

    /**
     * Returns the supported batch type.
     *
     * @return documentation embedding batch type
     */
    @Override
    public BatchType getSupportedBatchType() {
        log.debug("#getSupportedBatchType");
        return BatchType.DOCUMENTATION_EMBEDDING;
    }

    @Override
    protected String extractSuccessPayload(JsonNode parsedLineNode) {
        // path() yields missing nodes instead of null, so absent response or body fields fall
        // through to the empty-array check.
        JsonNode body = parsedLineNode.path("response").path("body");
        JsonNode data = body.path("data");
        if (!data.isArray() || data.isEmpty()) {
            return "";
        }
        // Only the first data element is read; each request line is expected to carry a single
        // input.
        JsonNode embeddingArray = data.get(0).path("embedding");
        if (!embeddingArray.isArray() || embeddingArray.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < embeddingArray.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Values are narrowed to float, so the string matches the float[] vectors stored on
            // the inline path; e.g. [0.1, -0.25] becomes "0.1,-0.25".
            sb.append(embeddingArray.get(i).floatValue());
        }
        return sb.toString();
    }
}
