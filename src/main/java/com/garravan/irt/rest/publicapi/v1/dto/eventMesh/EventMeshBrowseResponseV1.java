package com.garravan.irt.rest.publicapi.v1.dto.eventMesh;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Messages found in an Event Mesh queue without consuming them.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class EventMeshBrowseResponseV1 implements Serializable {

    @Schema(description = "Name of the browsed queue")
    private String queueName;

    @Schema(description = "Messages currently in the queue")
    private List<EventMeshMessageV1> eventMeshMessages = new ArrayList<>();

    /**
     * One message of the queue; the body as text.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class EventMeshMessageV1 implements Serializable {

        @Schema(description = "Id of the message")
        private String messageId;
        @Schema(description = "Correlation id of the message")
        private String correlationId;
        @Schema(description = "Message properties and headers")
        private Map<String, Object> properties = new LinkedHashMap<>();
        @Schema(description = "Body of the message as text")
        private String stringBody;
    }
}
