package com.garravan.integration.tpm.entity;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * B2B scenario metadata.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class B2BScenarioMetadata extends TpmObjectMetadata {

    private String agreementVersionId;
    private String b2bScenarioDetailsId;
    private String agreementId;
    private String customMappingIFlowUrl;
    private String preIFlowUrl;
    private String postIFlowUrl;
    private MigMetadata senderMigMetadata;
    private MigMetadata receiverMigMetadata;
    private MagMetadata magMetadata;
    private CommunicationChannelTemplateMetadata senderCommunicationChannelMetadata;
    private CommunicationChannelTemplateMetadata receiverCommunicationChannelMetadata;
    private String senderSystemPurpose;
    private String receiverSystemPurpose;
    private boolean senderPayloadArchived;
    private boolean receiverPayloadArchived;
    private Direction direction;
    private String initiator;
    private String reactor;
    private boolean activated;
    private String updateStatus;
    private String senderInterchangeTypeSystem;
    private String senderInterchangeTypeSystemVersion;
    private String receiverInterchangeTypeSystem;
    private String receiverInterchangeTypeSystemVersion;

    /**
     * Direction of a B2B scenario, seen from the company (INBOUND: from the trading partner).
     */
    public enum Direction {
        INBOUND,
        OUTBOUND;

        /**
         * Reads the direction case-insensitively ("Inbound", "INBOUND"); unknown values give null.
         */
        @JsonCreator
        public static Direction fromValue(String value) {
            for (Direction direction : values()) {
                if (direction.name().equalsIgnoreCase(value)) {
                    return direction;
                }
            }
            return null;
        }
    }
}
