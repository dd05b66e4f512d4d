/*
 * Mutable record of one B2B scenario: its agreement, trading and communication partners, sender
 * and receiver channel and message settings, main, pre and post iflow status, and MIG and MAG
 * design metadata. Lombok generates the getters, setters and toString for every field. Four
 * derived getters turn the message type and version fields and the initiator and reactor strings
 * into display strings. They only read fields, so they should be called after the setters have
 * filled them, and they hold no state of their own.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.CommunicationChannelTemplateMetadata;
import com.garravan.integration.tpm.entity.MagMetadata;
import com.garravan.integration.tpm.entity.MigMetadata;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Setter
@Getter
@ToString
@SuppressWarnings({"java:S1192", "java:S6539"})
public class B2BScenarioObjectData extends AbstractEntity {

    private String cpiIntegrationObjectDataId;
    private String agreementTemplateId;
    private String agreementTemplateVersionId;
    private String agreementTemplateVersion;
    private String agreementTemplateName;
    private String agreementId;
    private String agreementName;
    private String agreementVersionId;
    private String agreementActiveVersion;
    private String agreementActiveVersionId;
    private String agreementLatestVersion;
    private String agreementLatestVersionOccurrence;
    private String agreementLatestVersionOccurrenceNotes;

    private String tradingPartnerId;
    private String tradingPartnerName;
    private String tradingPartnerCountry;

    private String communicationPartnerId;
    private String communicationPartnerName;
    private String communicationPartnerCountry;

    private String companyOrSubsidiaryId;
    private String companyOrSubsidiaryName;
    private String companyOrSubsidiaryCountry;
    private boolean relatedToSubsidiary;

    private String b2bScenarioName;
    private String b2bScenarioActiveVersionId;
    // Chooses which identifier pair getPartnerForInboundDirection uses: OUTBOUND takes the reactor
    // sender and receiver ids, and any other value, including null, takes the initiator ids.
    private B2BScenarioMetadata.Direction direction;
    // Read as a name, optionally followed by "|" and more text; the derived getters keep only the
    // part before the first "|".
    private String initiator;
    private String reactor;

    private CommunicationChannelTemplateMetadata senderCommunicationChannel;
    private String senderSystemPurpose;
    private String senderAdapterType;
    private String senderTypeSystem;
    private String senderTypeSystemVersion;
    private String senderDocumentStandard;
    private String senderMessageType;
    private String senderMessageVersion;
    private boolean senderPayloadArchived;
    private String initiatorSenderId;
    private String initiatorSenderQualifier;
    private String initiatorReceiverId;
    private String initiatorReceiverQualifier;
    private String reactorSenderId;
    private String reactorSenderQualifier;
    private String reactorReceiverId;
    private String reactorReceiverQualifier;

    private CommunicationChannelTemplateMetadata receiverCommunicationChannel;
    private String receiverSystemPurpose;
    private String receiverAdapterType;
    private String receiverTypeSystem;
    private String receiverTypeSystemVersion;
    private String receiverDocumentStandard;
    private String receiverMessageType;
    private String receiverMessageVersion;
    private boolean receiverPayloadArchived;

    private String mainIflowTechnicalName;
    private String mainIflowRuntimeStatus;
    private String mainIflowRuntimeVersion;
    private String mainIflowDesignVersion;

    private String preIflowTechnicalName;
    private String preIflowRuntimeStatus;
    private String preIflowRuntimeVersion;
    private String preIflowDesignVersion;

    private String postIflowTechnicalName;
    private String postIflowRuntimeStatus;
    private String postIflowRuntimeVersion;
    private String postIflowDesignVersion;

    private String senderMigNewestDesignStatus;
    private String senderMigNewestDesignVersion;
    private MigMetadata senderMig;

    private String receiverMigNewestDesignStatus;
    private String receiverMigNewestDesignVersion;
    private MigMetadata receiverMig;

    private String magNewestDesignStatus;
    private String magNewestDesignVersion;
    private MagMetadata mag;
    private String magUsage;
    private String magMappingType;

    private boolean activated;
    private String updateStatus;
    private String pdPartner;

    // JsonIgnore keeps this derived getter from being serialized by Jackson as an extra property
    // next to the real fields.
    @JsonIgnore
    public String getMessageForInboundDirection() {
        // The result is empty only when both halves are empty; if just one is set, both halves are
        // still formatted, so the other shows up as empty or as "null".
        if (StringUtils.isEmpty(senderMessageType) && StringUtils.isEmpty(senderMessageVersion)) {
            return "";
        }
        // For example, type "ORDERS" and version "D96A" give "ORDERS-D96A".
        return String.format("%s-%s", senderMessageType, senderMessageVersion);
    }

    // Formats as "initiator|senderId-reactor|receiverId"; for outbound direction the ids come from the reactor side
    @JsonIgnore
    public String getPartnerForInboundDirection() {
        // A blank initiator short-circuits to an empty string, so no partial "|-|" text is ever
        // produced; a blank reactor does not, and only empties the reactor part.
        if (StringUtils.isBlank(initiator)) {
            return "";
        }
        // substringBefore returns the whole string when no "|" is present and null for a null
        // input; defaultIfBlank turns null or blank into "".
        String initiatorName = StringUtils.defaultIfBlank(
                StringUtils.substringBefore(initiator, "|"),
                ""
        );
        String reactorName = StringUtils.defaultIfBlank(
                StringUtils.substringBefore(reactor, "|"),
                ""
        );
        String senderId = initiatorSenderId;
        String receiverId = initiatorReceiverId;
        // For example, initiator "ACME|1" and reactor "BETA|2" with initiator ids "111" and "222"
        // give "ACME|111-BETA|222"; with OUTBOUND and reactor ids "333" and "444" the result is
        // "ACME|333-BETA|444".
        if (direction == B2BScenarioMetadata.Direction.OUTBOUND) {
            senderId = reactorSenderId;
            receiverId = reactorReceiverId;
        }
        return "%s|%s-%s|%s".formatted(
                initiatorName,
                StringUtils.defaultIfBlank(
                        senderId,
                        ""
                ),
                reactorName,
                StringUtils.defaultIfBlank(
                        receiverId,
                        ""
                )
        );
    }

    // Receiver-side counterpart of getMessageForInboundDirection, with the same empty rule and
    // "type-version" format.
    @JsonIgnore
    public String getMessageForOutboundDirection() {
        if (StringUtils.isEmpty(receiverMessageType) && StringUtils.isEmpty(receiverMessageVersion)) {
            return "";
        }
        return String.format("%s-%s", receiverMessageType, receiverMessageVersion);
    }

    // Unlike the inbound variant, this returns only the reactor name, with no identifiers. A null
    // or blank reactor gives "", and "BETA|2" gives "BETA".
    @JsonIgnore
    public String getPartnerForOutboundDirection() {
        return StringUtils.defaultIfBlank(
                StringUtils.substringBefore(reactor, "|"),
                ""
        );
    }

}
