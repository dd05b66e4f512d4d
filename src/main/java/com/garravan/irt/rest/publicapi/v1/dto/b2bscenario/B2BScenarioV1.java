/*
 * Defines the version-one public API representation of a B2B scenario as a flat set of string and
 * boolean properties, each with a Swagger schema description for the API documentation. The static
 * factory reads the CPI data attached to an integration object and lets the struct mapper turn its
 * B2B scenario object data into a new instance. It then fills in the identifiers held on the
 * integration object itself and on the CPI data's deserialized additional data. Lombok supplies
 * the accessors and toString, so the factory's setters are the only writes shown here.
 */
package com.garravan.irt.rest.publicapi.v1.dto.b2bscenario;

import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok generates a getter and a setter for every field, plus a toString covering all of them.
 * For the primitive boolean fields the getters take the is prefix, such as isActivated. The class
 * declares no constructor, so only the implicit no-argument one exists, and every field starts as
 * null or false until something sets it.
 */
@Getter
@Setter
@ToString
@Schema(description = "B2B scenario")
public class B2BScenarioV1 {

    /**
     * Filled by fromIntegrationObject from the integration object's own group id after mapping, so
     * it overrides any value the mapper may have written.
     */
    @Schema(description = "Id of the tracked object group the B2B scenario belongs to")
    private String trackedObjectGroupId;

    /**
     * Unlike the other identifiers set by the factory, this one comes from the CPI data's
     * deserialized additional data rather than from the integration object.
     */
    @Schema(description = "Id of the latest CLOUD_B2B_SCENARIO tracked object version for this group")
    private String trackedObjectId;

    /**
     * Set by fromIntegrationObject to the integration object's own id, which is why the lookup
     * endpoint expects this value and none of the other ids.
     */
    @Schema(description = "Id of the integration object representing the B2B scenario. Use this value as the {id} path variable for GET /api/v1/b2b-scenario/{id} (not trackedObjectId, trackedObjectGroupId, b2bScenarioObjectDataId, or cpiIntegrationObjectDataId).")
    private String integrationObjectId;

    /**
     * The factory never assigns this field or the CPI data id directly. Both hold whatever the
     * struct mapper produces from the B2B scenario object data, and they stay null if the mapper
     * leaves them unset.
     */
    @Schema(description = "Id of the B2BScenarioObjectData entity")
    private String b2bScenarioObjectDataId;

    @Schema(description = "Id of the CpiIntegrationObjectData entity")
    private String cpiIntegrationObjectDataId;

    /**
     * Copied from the integration object together with agentSystemId in the factory, after the
     * mapper has run.
     */
    @Schema(description = "Id of the agent")
    private String agentId;

    @Schema(description = "System id of the agent")
    private String agentSystemId;

    @Schema(description = "Id of the agreement template")
    private String agreementTemplateId;

    @Schema(description = "Id of the agreement template version")
    private String agreementTemplateVersionId;

    @Schema(description = "Agreement template version")
    private String agreementTemplateVersion;

    @Schema(description = "Agreement template name")
    private String agreementTemplateName;

    @Schema(description = "Id of the agreement")
    private String agreementId;

    @Schema(description = "Agreement name")
    private String agreementName;

    @Schema(description = "Id of the trading partner")
    private String tradingPartnerId;

    @Schema(description = "Name of the trading partner")
    private String tradingPartnerName;

    @Schema(description = "Country of the trading partner")
    private String tradingPartnerCountry;

    @Schema(description = "Id of the communication partner")
    private String communicationPartnerId;

    @Schema(description = "Name of the communication partner")
    private String communicationPartnerName;

    @Schema(description = "Country of the communication partner")
    private String communicationPartnerCountry;

    @Schema(description = "Id of the company or subsidiary")
    private String companyOrSubsidiaryId;

    @Schema(description = "Name of the company or subsidiary")
    private String companyOrSubsidiaryName;

    @Schema(description = "Country of the company or subsidiary")
    private String companyOrSubsidiaryCountry;

    /**
     * Primitive boolean, so a scenario with no mapped value reports false rather than null. The
     * same holds for the two payload-archived flags and for activated.
     */
    @Schema(description = "Whether the scenario is related to a subsidiary")
    private boolean relatedToSubsidiary;

    @Schema(description = "B2B scenario name")
    private String b2bScenarioName;

    @Schema(description = "Direction of the B2B scenario")
    private String direction;

    @Schema(description = "Initiator")
    private String initiator;

    @Schema(description = "Reactor")
    private String reactor;

    /**
     * The sender-side channel, system, type-system, document, message and archiving fields mirror
     * the receiver-side group one for one, eleven properties on each side.
     */
    @Schema(description = "Id of the sender communication channel")
    private String senderCommunicationChannelId;

    @Schema(description = "Alias of the sender communication channel")
    private String senderCommunicationChannelAlias;

    @Schema(description = "Name of the sender communication channel")
    private String senderCommunicationChannelName;

    @Schema(description = "Sender system purpose")
    private String senderSystemPurpose;

    @Schema(description = "Sender adapter type")
    private String senderAdapterType;

    @Schema(description = "Sender type system")
    private String senderTypeSystem;

    @Schema(description = "Sender type system version")
    private String senderTypeSystemVersion;

    @Schema(description = "Sender document standard")
    private String senderDocumentStandard;

    @Schema(description = "Sender message type")
    private String senderMessageType;

    @Schema(description = "Sender message version")
    private String senderMessageVersion;

    @Schema(description = "Whether the sender payload is archived")
    private boolean senderPayloadArchived;

    /**
     * Four identifier and qualifier pairs: sender and receiver for the initiator, then the same
     * two for the reactor.
     */
    @Schema(description = "Initiator sender id")
    private String initiatorSenderId;

    @Schema(description = "Initiator sender qualifier")
    private String initiatorSenderQualifier;

    @Schema(description = "Initiator receiver id")
    private String initiatorReceiverId;

    @Schema(description = "Initiator receiver qualifier")
    private String initiatorReceiverQualifier;

    @Schema(description = "Reactor sender id")
    private String reactorSenderId;

    @Schema(description = "Reactor sender qualifier")
    private String reactorSenderQualifier;

    @Schema(description = "Reactor receiver id")
    private String reactorReceiverId;

    @Schema(description = "Reactor receiver qualifier")
    private String reactorReceiverQualifier;

    @Schema(description = "Id of the receiver communication channel")
    private String receiverCommunicationChannelId;

    @Schema(description = "Alias of the receiver communication channel")
    private String receiverCommunicationChannelAlias;

    @Schema(description = "Name of the receiver communication channel")
    private String receiverCommunicationChannelName;

    @Schema(description = "Receiver system purpose")
    private String receiverSystemPurpose;

    @Schema(description = "Receiver adapter type")
    private String receiverAdapterType;

    @Schema(description = "Receiver type system")
    private String receiverTypeSystem;

    @Schema(description = "Receiver type system version")
    private String receiverTypeSystemVersion;

    @Schema(description = "Receiver document standard")
    private String receiverDocumentStandard;

    @Schema(description = "Receiver message type")
    private String receiverMessageType;

    @Schema(description = "Receiver message version")
    private String receiverMessageVersion;

    @Schema(description = "Whether the receiver payload is archived")
    private boolean receiverPayloadArchived;

    /**
     * The main, pre and post iflows each carry the same four properties: technical name, runtime
     * status, runtime version and design version.
     */
    @Schema(description = "Technical name of the main iflow")
    private String mainIflowTechnicalName;

    @Schema(description = "Runtime status of the main iflow")
    private String mainIflowRuntimeStatus;

    @Schema(description = "Runtime version of the main iflow")
    private String mainIflowRuntimeVersion;

    @Schema(description = "Design version of the main iflow")
    private String mainIflowDesignVersion;

    @Schema(description = "Technical name of the pre iflow")
    private String preIflowTechnicalName;

    @Schema(description = "Runtime status of the pre iflow")
    private String preIflowRuntimeStatus;

    @Schema(description = "Runtime version of the pre iflow")
    private String preIflowRuntimeVersion;

    @Schema(description = "Design version of the pre iflow")
    private String preIflowDesignVersion;

    @Schema(description = "Technical name of the post iflow")
    private String postIflowTechnicalName;

    @Schema(description = "Runtime status of the post iflow")
    private String postIflowRuntimeStatus;

    @Schema(description = "Runtime version of the post iflow")
    private String postIflowRuntimeVersion;

    @Schema(description = "Design version of the post iflow")
    private String postIflowDesignVersion;

    /**
     * The sender MIG, receiver MIG and MAG groups share nine properties: name, newest design
     * status and version, guid, assigned status and version, object guid, and external correlation
     * id and version id. The MAG group adds magUsage and magMappingType on top of these.
     */
    @Schema(description = "Sender MIG name")
    private String senderMigName;

    @Schema(description = "Sender MIG newest design status")
    private String senderMigNewestDesignStatus;

    @Schema(description = "Sender MIG newest design version")
    private String senderMigNewestDesignVersion;

    @Schema(description = "Sender MIG guid")
    private String senderMigGuid;

    @Schema(description = "Sender MIG assigned status")
    private String senderMigAssignedStatus;

    @Schema(description = "Sender MIG assigned version")
    private String senderMigAssignedVersion;

    @Schema(description = "Sender MIG object guid")
    private String senderMigObjectGuid;

    @Schema(description = "Sender MIG external correlation id")
    private String senderMigExternalCorrelationId;

    @Schema(description = "Sender MIG external correlation version id")
    private String senderMigExternalCorrelationVersionId;

    @Schema(description = "Receiver MIG name")
    private String receiverMigName;

    @Schema(description = "Receiver MIG newest design status")
    private String receiverMigNewestDesignStatus;

    @Schema(description = "Receiver MIG newest design version")
    private String receiverMigNewestDesignVersion;

    @Schema(description = "Receiver MIG guid")
    private String receiverMigGuid;

    @Schema(description = "Receiver MIG assigned status")
    private String receiverMigAssignedStatus;

    @Schema(description = "Receiver MIG assigned version")
    private String receiverMigAssignedVersion;

    @Schema(description = "Receiver MIG object guid")
    private String receiverMigObjectGuid;

    @Schema(description = "Receiver MIG external correlation id")
    private String receiverMigExternalCorrelationId;

    @Schema(description = "Receiver MIG external correlation version id")
    private String receiverMigExternalCorrelationVersionId;

    @Schema(description = "MAG name")
    private String magName;

    @Schema(description = "MAG usage (overlay role of the referenced MAG version): Initial Standard, Base or Overlay")
    private String magUsage;

    @Schema(description = "MAG mapping type, e.g. GraphicalMapping or XsltMapping")
    private String magMappingType;

    @Schema(description = "MAG newest design status")
    private String magNewestDesignStatus;

    @Schema(description = "MAG newest design version")
    private String magNewestDesignVersion;

    @Schema(description = "MAG guid")
    private String magGuid;

    @Schema(description = "MAG assigned status")
    private String magAssignedStatus;

    @Schema(description = "MAG assigned version")
    private String magAssignedVersion;

    @Schema(description = "MAG object guid")
    private String magObjectGuid;

    @Schema(description = "MAG external correlation id")
    private String magExternalCorrelationId;

    @Schema(description = "MAG external correlation version id")
    private String magExternalCorrelationVersionId;

    @Schema(description = "Whether the scenario is activated (true when any version of the scenario is the active one, not only the latest version)")
    private boolean activated;

    /**
     * updateStatus and pdPartner are not touched by the factory, so their content depends only on
     * how the B2B scenario object data is mapped.
     */
    @Schema(description = "Update status")
    private String updateStatus;

    @Schema(description = "PD partner")
    private String pdPartner;

    /**
     * Builds the DTO in a fixed order: read the CPI data, map its B2B scenario object data into a
     * new instance, then set the identifiers. The integration object, its CPI data and the CPI
     * data's deserialized additional data must all be non-null. Nothing is checked, so a missing
     * one ends in a NullPointerException.
     */
    public static B2BScenarioV1 fromIntegrationObject(IntegrationObject integrationObject) {
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();
        // The mapper creates the returned instance. The setters that follow run afterwards, so for
        // those fields the integration object's values win over the mapped ones.
        B2BScenarioV1 b2BScenarioV1 = B2BScenarioStructMapperV1.INSTANCE.toB2BScenarioV1(cpiIntegrationObjectData.getB2BScenarioObjectData());
        b2BScenarioV1.setTrackedObjectGroupId(integrationObject.getTrackedObjectGroupId());
        b2BScenarioV1.setAgentId(integrationObject.getAgentId());
        b2BScenarioV1.setAgentSystemId(integrationObject.getAgentSystemId());
        // Example: an integration object with id "io-1" and group id "g-1" yields
        // integrationObjectId "io-1" and trackedObjectGroupId "g-1", whatever the mapped data held
        // for those fields.
        b2BScenarioV1.setIntegrationObjectId(integrationObject.getId());

        // set the latest B2B scenario tracked object id
        b2BScenarioV1.setTrackedObjectId(cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId());

        // Returns the same instance the mapper created, now carrying the mapped scenario fields
        // and the five identifiers set above.
        return b2BScenarioV1;
    }

}
