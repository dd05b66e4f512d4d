/*
 * Builds newline-delimited JSON bytes for a batch of embedding requests, one line per
 * documentation entry, each posted to the embeddings endpoint with the entry id as custom_id.
 * Unlike the documentation generator, it skips no entries and adds no metadata. It also embeds the
 * rendered documentation text rather than a prompt built from a blob payload.
 */
package com.garravan.irt.ai.infrastructure.documentation;

import com.garravan.irt.ai.domain.documentation.IflowDocumentationRenderer;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

@Slf4j
public class IflowDocumentationEmbeddingBatchJsonlGenerator {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public byte[] generateJsonlBytes(List<IflowDocumentation> entries, String model) {
        log.debug("#generateJsonlBytes entriesSize={}", entries.size());
        try {
            StringBuilder jsonlBuilder = new StringBuilder();
            for (IflowDocumentation doc : entries) {
                ObjectNode requestNode = OBJECT_MAPPER.createObjectNode();
                requestNode.put("custom_id", doc.getId());
                requestNode.put("method", "POST");
                requestNode.put("url", "/v1/embeddings");

                ObjectNode bodyNode = OBJECT_MAPPER.createObjectNode();
                bodyNode.put("model", model);
                // The renderer's plain-text form, not the stored documentation text itself, is
                // what gets embedded.
                String plainText = IflowDocumentationRenderer.toPlainText(doc.getDocumentationText());
                bodyNode.put("input", plainText);
                requestNode.set("body", bodyNode);

                // One line per entry, each ending in '\n'; an empty list gives an empty array.
                jsonlBuilder.append(OBJECT_MAPPER.writeValueAsString(requestNode)).append('\n');
            }
            return jsonlBuilder.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw new ApplicationException("Failed to generate embedding batch JSONL content", ex, false);
        }
    }
}
