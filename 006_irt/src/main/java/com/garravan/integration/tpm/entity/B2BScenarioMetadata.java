package com.garravan.integration.tpm.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * B2 b scenario metadata.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class B2BScenarioMetadata {

    private List<TpmObjectReference> tpmObjectReferences;
    private String agreementVersionId;
    private String objectId;
    private String b2bScenarioDetailsId;
    private String agreementId;
    private String customMappingIFlowUrl;
    private String preIFlowUrl;
    private String postIFlowUrl;
    private String senderMigMetadata;
    private String receiverMigMetadata;
    private MagMetadata magMetadata;
    private String senderCommunicationChannelMetadata;
    private String receiverCommunicationChannelMetadata;
    private String senderSystemPurpose;
    private String receiverSystemPurpose;
    private boolean senderPayloadArchived;
    private boolean receiverPayloadArchived;
    private String direction;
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
        OUTBOUND
    }
}
