/*
 * Public v1 endpoints for an event mesh: publishing a message to a topic, publishing to a queue,
 * and peeking at queued messages. The publish handlers take routing values from request headers
 * and the raw body as a String (JSON or plain text), add the caller's organization id from
 * UserSearchService, and hand everything to EventMeshPublisher. The peek handler forwards its
 * request DTO to EventMeshController and returns that controller's response unchanged. Publishing
 * needs 'event-mesh:send' and peeking needs 'event-mesh:read'.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.EventMeshController;
import com.garravan.irt.rest.publicapi.v1.dto.eventMesh.EventMeshBrowseRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.eventMesh.EventMeshBrowseResponseV1;
import com.garravan.irt.testing.eventmesh.infrastructure.publisher.EventMeshPublisher;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Tag(name = "event-mesh")
@RequestMapping(path = "/api/v1/event-mesh")
@AllArgsConstructor
@Slf4j
public class EventMeshControllerV1 {

    /**
     * Used only by peekMessages; the publish paths go straight to eventMeshPublisher.
     */
    private final EventMeshController eventMeshController;
    private final EventMeshPublisher eventMeshPublisher;
    /**
     * Supplies the organization id that each publish call sends along with the message.
     */
    private final UserSearchService userSearchService;

    /**
     * The Swagger RequestBody is imported, so Spring's RequestBody is written fully qualified on
     * the parameters to avoid the name clash. The body binds as a String for both declared media
     * types.
     */
    @Operation(summary = "Publish message to event mesh topic", requestBody = @RequestBody(
        content = {
            @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, examples = @ExampleObject(name = "JSON Example", value = "{ \"key\": \"value\" }")),
            @Content(mediaType = "text/plain", schema = @Schema(type = "string"), examples = @ExampleObject(name = "Text Example", value = "plain text example"))
        }
    ))
    @PreAuthorize("hasAuthority('event-mesh:send')")
    @PostMapping(value = "/publish-to-topic", produces = MediaType.APPLICATION_JSON_VALUE, consumes = {
        MediaType.APPLICATION_JSON_VALUE,
        MediaType.TEXT_PLAIN_VALUE
    })
    @ResponseStatus(HttpStatus.OK)
    public void publishMessageToTopic(
        @RequestHeader("Topic") String topic,
        @RequestHeader("Agent-System-Id") String agentSystemId,
        @RequestHeader(value = "Correlation-Id", required = false) String correlationId,
        @RequestHeader(defaultValue = "true") boolean useSapCorrelationId,
        @org.springframework.web.bind.annotation.RequestBody String content) {
        // Logs the full message content at debug level, along with the headers.
        log.debug(
            "POST /api/v1/event-mesh/publish-to-topic, " +
                "topic: {}, agentSystemId: {}, correlationId: {}, useSapCorrelationId={}, content: {}",
            topic,
            agentSystemId,
            correlationId,
            useSapCorrelationId,
            content
        );
        // Correlation-Id is optional and arrives as null when absent. The useSapCorrelationId
        // header takes its name from the parameter and defaults to true. The argument order is not
        // the same as in sendMessageToQueue: here null is passed third and agentSystemId sixth, so
        // keep each call's positions as they are.
        eventMeshPublisher.sendMessageToTopic(topic, content, null, correlationId, useSapCorrelationId, agentSystemId, userSearchService.retrieveOrganizationId());
    }

    @Operation(summary = "Publish message to event mesh queue", requestBody = @RequestBody(
        content = {
            @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, examples = @ExampleObject(name = "JSON Example", value = "{ \"key\": \"value\" }")),
            @Content(mediaType = "text/plain", schema = @Schema(type = "string"), examples = @ExampleObject(name = "Text Example", value = "plain text example"))
        }
    ))
    @PreAuthorize("hasAuthority('event-mesh:send')")
    @PostMapping(value = "/publish-to-queue", produces = MediaType.APPLICATION_JSON_VALUE, consumes = {
        MediaType.APPLICATION_JSON_VALUE,
        MediaType.TEXT_PLAIN_VALUE
    })
    @ResponseStatus(HttpStatus.OK)
    public void publishMessageToQueue(
        @RequestHeader("Queue") String queue,
        @RequestHeader("Agent-System-Id") String agentSystemId,
        @RequestHeader(value = "Correlation-Id", required = false) String correlationId,
        @RequestHeader(defaultValue = "true") boolean useSapCorrelationId,
        @org.springframework.web.bind.annotation.RequestBody String content) {
        log.debug(
            "POST /api/v1/event-mesh/publish-to-queue," +
                " queue: {}, agentSystemId: {}, correlationId: {}, useSapCorrelationId={}, content: {}",
            queue,
            agentSystemId,
            correlationId,
            useSapCorrelationId,
            content
        );
        // In the queue variant agentSystemId is the third argument, followed by the correlation
        // values and then the organization id.
        eventMeshPublisher.sendMessageToQueue(queue, content, agentSystemId, correlationId, useSapCorrelationId, userSearchService.retrieveOrganizationId());
    }

    @Operation(summary = "Peek messages from event mesh queue")
    @PreAuthorize("hasAuthority('event-mesh:read')")
    @PostMapping("/peek-messages")
    @ResponseStatus(HttpStatus.OK)
    public EventMeshBrowseResponseV1 peekMessages(@org.springframework.web.bind.annotation.RequestBody EventMeshBrowseRequestV1 eventMeshBrowseRequestV1) {
        log.debug("POST /api/v1/event-mesh/peek-messages, Request body: {}", eventMeshBrowseRequestV1);

        // Only the authority check and logging happen here; the request DTO and the response pass
        // through unchanged.
        return eventMeshController.peekMessages(eventMeshBrowseRequestV1);
    }
}
