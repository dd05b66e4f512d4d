/*
 * Each entry's blob payload is converted to text, passed to the prompt builder, and wrapped in a
 * request line whose custom_id is the entry id and whose body carries the given model and a fixed
 * metadata type. Lines are joined into one UTF-8 byte array. Any failure while building a line
 * aborts the whole batch as an ApplicationException instead of returning partial content.
 */
package com.garravan.irt.ai.infrastructure.documentation;

import com.garravan.irt.ai.domain.documentation.IflowDocumentationPromptBuilder;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Builds the JSONL bytes of a batch request for documentation generation.
 * Each line corresponds to one iflow documentation entry and uses the
 * "POST /v1/responses" endpoint. Entries without a payload are skipped.
 */
@Slf4j
@Component
public class IflowDocumentationBatchJsonlGenerator {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public byte[] generateJsonlBytesForDocumentation(List<IflowDocumentation> entries, String model) {
        log.debug("#generateJsonlBytesForDocumentation={}", entries.size());
        try {
            StringBuilder jsonlBuilder = new StringBuilder();
            for (IflowDocumentation iflowDocumentation : entries) {
                BlobStoreEntry blobStoreEntry = iflowDocumentation.getBlobStoreEntry();
                if (blobStoreEntry == null || blobStoreEntry.getPayload() == null) {
                    log.warn("#generateJsonlBytesForDocumentation: skipping documentationId={} — BlobStoreEntry or payload is null",
                            iflowDocumentation.getId());
                    continue;
                }
                // Called for its effect on the entry before the stringified payload is read on the
                // next line; its return value is not used.
                blobStoreEntry.stringifyPayload();
                String promptText = IflowDocumentationPromptBuilder.buildPrompt(blobStoreEntry.getStringifiedPayload());

                ObjectNode requestNode = OBJECT_MAPPER.createObjectNode();
                // The entry id is the only value on each line that ties a batch result back to its
                // documentation entry.
                requestNode.put("custom_id", iflowDocumentation.getId());
                requestNode.put("method", "POST");
                requestNode.put("url", "/v1/responses");

                ObjectNode bodyNode = OBJECT_MAPPER.createObjectNode();
                bodyNode.put("model", model);
                bodyNode.put("input", promptText);
                ObjectNode metadataNode = OBJECT_MAPPER.createObjectNode();
                metadataNode.put("type", "IFLOW_DOCUMENTATION");
                bodyNode.set("metadata", metadataNode);
                requestNode.set("body", bodyNode);

                // Each request is serialized as compact single-line JSON and ends with '\n', so
                // the output always ends with a newline; an empty list, or one where every entry
                // is skipped, yields zero bytes.
                jsonlBuilder.append(OBJECT_MAPPER.writeValueAsString(requestNode)).append('\n');
            }
            return jsonlBuilder.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // Every exception raised inside the loop, including one from the prompt builder, ends
            // up here.
            throw new ApplicationException("Failed to generate batch jsonl content", ex, false);
        }
    }
}
