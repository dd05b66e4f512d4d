/*
 * Reads a batch output JSONL file one line at a time and sorts each record, keyed by its
 * custom_id, into successful payloads or failures. Subclasses decide how the success payload is
 * pulled from a parsed line through extractSuccessPayload. process drives the loop and uses parse,
 * which relies on the shared mapper, for each line. A problem with one line is recorded or skipped
 * without stopping the rest, while a failure opening or streaming the file yields a result with
 * empty maps and only an error message.
 */
package com.garravan.irt.ai.application.batch.service;

import com.garravan.irt.ai.application.batch.BatchProcessingResult;
import com.garravan.irt.ai.application.batch.BatchResponseProcessor;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import tools.jackson.databind.JsonNode;

@Slf4j
public abstract class AbstractBatchResponseProcessor implements BatchResponseProcessor {

    private final AiObjectMapper objectMapper;

    protected AbstractBatchResponseProcessor(AiObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public BatchProcessingResult process(
        Path jsonlFilePath,
        String model,
        String agentId,
        String organizationId
    ) {
        log.debug(
            "#process: jsonlFilePath={}, model={}, agentId={}, organizationId={}",
            jsonlFilePath,
            model,
            agentId,
            organizationId
        );

        // LinkedHashMap keeps records in file order; a custom_id seen twice overwrites its earlier
        // entry in the same map and can end up in both maps.
        Map<String, String> successfulPayloads = new LinkedHashMap<>();
        Map<String, String> failedIds = new LinkedHashMap<>();

        // Files.lines reads lazily, so an I/O error while reading surfaces from the iterator in
        // the for header, outside the per-line catch, and reaches the outer catch;
        // try-with-resources closes the file.
        try (Stream<String> lineStream = Files.lines(jsonlFilePath, StandardCharsets.UTF_8)) {
            // Casting the method reference to Iterable lets the stream drive an enhanced for loop,
            // so continue and per-line try/catch can be used.
            for (String jsonLine : (Iterable<String>) lineStream::iterator) {
                // Reset for every line, so a failure before the id is known is recorded under an
                // empty key, and several such failures collapse into one entry.
                String recordId = "";

                try {
                    if (jsonLine.isBlank()) {
                        continue;
                    }
                    JsonNode parsedLineNode = parse(jsonLine);
                    // An unparseable line lands in neither map; it is only logged by parse.
                    if (parsedLineNode == null) {
                        continue;
                    }
                    // path yields a missing node instead of null when the field is absent.
                    String extractedRecordId = parsedLineNode.path("custom_id").asString();
                    if (StringUtils.isBlank(extractedRecordId)) {
                        // Caught just below and recorded under the empty id, since recordId has
                        // not been set yet.
                        throw new IllegalStateException("Batch output line does not contain a valid custom_id");
                    }
                    recordId = extractedRecordId;

                    JsonNode errorNode = parsedLineNode.path("error");
                    // An error field that is absent or JSON null means no error; any other value
                    // fails the record, e.g. {"custom_id":"a","error":{"message":"x"}} puts a
                    // mapped to x in failedIds.
                    if (!errorNode.isMissingNode() && !errorNode.isNull()) {
                        String failureMessage = errorNode.path("message").asString();
                        if (StringUtils.isBlank(failureMessage)) {
                            failureMessage = "Batch output contains error without message";
                        }
                        failedIds.put(recordId, failureMessage);
                        continue;
                    }

                    // A null or blank payload from the subclass marks the record failed rather
                    // than successful.
                    String extractedPayload = extractSuccessPayload(parsedLineNode);
                    if (StringUtils.isBlank(extractedPayload)) {
                        failedIds.put(recordId, "Missing response output");
                        continue;
                    }
                    successfulPayloads.put(recordId, extractedPayload);
                } catch (Exception exception) {
                    String failureMessage = ExceptionUtils.getRootCauseMessage(exception);
                    failedIds.put(recordId, failureMessage);
                    log.error(
                        "errorProcessingBatchOutputRecord id={} path={} errorMessage={}",
                        recordId,
                        jsonlFilePath,
                        failureMessage,
                        exception
                    );
                }
            }

            // Example: 3 successes and 1 failure give fullSuccess false and partialSuccess true;
            // no successes, including an empty file, give both false.
            boolean hasSuccess = !successfulPayloads.isEmpty();
            boolean fullSuccess = hasSuccess && failedIds.isEmpty();
            boolean partialSuccess = hasSuccess && !failedIds.isEmpty();

            return new BatchProcessingResult(
                fullSuccess,
                partialSuccess,
                successfulPayloads,
                failedIds,
                null
            );
        } catch (Exception exception) {
            // Records collected before the file-level failure are discarded here.
            return new BatchProcessingResult(
                false,
                false,
                Map.of(),
                Map.of(),
                ExceptionUtils.getRootCauseMessage(exception)
            );
        }
    }

    /**
     * Called only for lines with a custom_id and no error; an exception thrown here is recorded as
     * that record's failure.
     */
    protected abstract String extractSuccessPayload(JsonNode parsedLineNode);

    /**
     * Returns null instead of throwing, so the caller skips the line.
     */
    private tools.jackson.databind.JsonNode parse(String jsonLine) {
        try {
            return objectMapper.readTree(jsonLine);
        } catch (Exception exception) {
            log.error("error parsing json line", exception);
            return null;
        }
    }

}
