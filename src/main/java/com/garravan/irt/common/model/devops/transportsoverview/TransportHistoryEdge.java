/*
 * Models a directed link from a source ticket and transport to a target ticket and transport, with
 * a link time, a correlation id and a list of further edges, so edges can form a chain or tree.
 * Extra details are stored as a JSON string in additionalData and converted to and from
 * AdditionalData by the two static helpers, which wrap Jackson failures in the model's own
 * exceptions.
 */
package com.garravan.irt.common.model.devops.transportsoverview;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import tools.jackson.core.JacksonException;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString
public class TransportHistoryEdge extends AbstractEntity {

    private int relId;
    private String correlationId;

    private String sourceTicketId;
    private String sourceTransportId;
    private String targetTicketId;
    private String targetTransportId;

    private Date linkedAt;

    /**
     * Lombok's generated equals, hashCode and toString include this list, so they walk every
     * nested edge below this one.
     */
    private List<TransportHistoryEdge> nextTicketCreationEdges;

    // JSON form of AdditionalData
    private String additionalData;

    /**
     * Produces the string to put in additionalData; on failure the exception message embeds the
     * object's toString output.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException e) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for TransportHistoryEdge model.", additionalData),
                e
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null input yields a new, empty AdditionalData instead of null, so callers get an
            // object whose map is still null.
            return serializedAdditionalData != null ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (JacksonException e) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for TransportHistoryEdge model.", serializedAdditionalData),
                e
            );
        }
    }

    @Data
    public static class AdditionalData implements Serializable {

        private Map<String, TransportWithTicketAndLandscapeInformation> transportIdToTransportWithTicketAndLandscapeInformation;
    }
}
