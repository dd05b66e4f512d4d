/*
 * Carries a filter for integration objects from JSON into an IntegrationObjectFilter. Jackson
 * fills the fields through the setters Lombok generates, using the uppercase keys set by
 * @JsonProperty or, where a field has none, the field's own name. toIntegrationObjectFilter then
 * adds an organization id supplied by the caller and passes every field, in one fixed positional
 * order, to the filter's constructor. Fields marked @JsonIgnore are not read from JSON, so they
 * reach the filter only if some caller sets them through their setters before converting.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class IntegrationObjectFilterRequest {

    private List<SortEntity> sortEntities;
    /**
     * A primitive int, so an absent key leaves 0 rather than null. For example, a body with only
     * "SYSTEM_ID" converts with countOfObjectsOnPage 0 and countOfSkippedObjects 0.
     */
    private int countOfObjectsOnPage;
    /**
     * Also a primitive int that defaults to 0. It is forwarded right after countOfObjectsOnPage,
     * and both are ints, so swapping the two arguments would still compile.
     */
    private int countOfSkippedObjects;
    /**
     * Binds under "agentId". It is separate from agentSystemId, which is read from "SYSTEM_ID".
     */
    private String agentId;
    /**
     * An enum, so Jackson must map the JSON value onto one of Platform's constants.
     */
    private Platform platform;
    /**
     * Boxed Boolean, like the two exclude flags below, so an absent key gives null rather than
     * false. The filter therefore receives three states: true, false or not given.
     */
    private Boolean deleted;
    private Boolean excludeVirtualAgents;
    private Boolean excludeNotSecuredAgents;

    @JsonProperty(value = "SYSTEM_ID")
    private String agentSystemId;
    @JsonProperty(value = "OBJECT_TYPE")
    private String objectTypeShortTitle;
    @JsonProperty(value = "SENDER_PARTY")
    private String senderParty;
    @JsonProperty(value = "SENDER_COMPONENT")
    private String senderComponent;
    @JsonProperty(value = "INT_NAME")
    private String interfaceName;
    @JsonProperty(value = "INT_NS")
    private String interfaceNamespace;
    @JsonProperty(value = "REC_PARTY")
    private String receiverParty;
    @JsonProperty(value = "REC_COMPONENT")
    private String receiverComponent;
    @JsonProperty(value = "PROCESSING_TYPE_SHORT_NAME")
    private String processingTypeShortName;
    @JsonProperty(value = "SENDER_CHANNEL_ADAPTER_TYPE")
    private String senderChannelAdapterTypeName;
    @JsonProperty(value = "SENDER_CHANNEL_MESSAGE_PROTOCOL")
    private String senderChannelMessageProtocol;
    /**
     * The three "...String" fields in this group hold the flag exactly as the JSON text gives it.
     * Their Boolean counterparts, such as hasIrtModules, are ignored by Jackson. Both forms are
     * passed to the filter as separate arguments.
     */
    @JsonProperty(value = "HAS_IRT_MODULES")
    private String hasIrtModulesString;
    @JsonProperty(value = "HAS_VALIDATION_ERRORS")
    private String hasValidationErrorsString;
    @JsonProperty(value = "HAS_VALIDATION_WARNINGS")
    private String hasValidationWarningsString;

    /**
     * Keys for package-level attributes. deployedString and hasGarravanPoliciesString are again
     * raw text, paired with the ignored Boolean fields deployed and hasGarravanPolicies.
     */
    @JsonProperty(value = "PACKAGE_NAME")
    private String packageName;
    @JsonProperty(value = "TECHNICAL_NAME")
    private String technicalName;
    @JsonProperty(value = "DISPLAYED_NAME")
    private String displayedName;
    @JsonProperty(value = "VERSION")
    private String version;
    @JsonProperty(value = "DEPLOYED_BY")
    private String deployedBy;
    @JsonProperty(value = "STATUS")
    private String status;
    @JsonProperty(value = "DEPLOYED")
    private String deployedString;
    @JsonProperty(value = "HAS_GARRAVAN_POLICIES")
    private String hasGarravanPoliciesString;

    /**
     * Keys for B2B scenario, agreement and partner attributes. relatedToSubsidiaryString and
     * activatedString are raw text, paired with the ignored Booleans relatedToSubsidiary and
     * activated. Those two Booleans are passed near the end of the constructor call, not beside
     * their strings.
     */
    @JsonProperty(value = "B2B_SCENARIO_NAME")
    private String b2bScenarioName;
    @JsonProperty(value = "AGREEMENT_NAME")
    private String agreementName;
    @JsonProperty(value = "AGREEMENT_ACTIVE_VERSION")
    private String agreementActiveVersion;
    @JsonProperty(value = "AGREEMENT_LATEST_VERSION")
    private String agreementLatestVersion;
    @JsonProperty(value = "AGREEMENT_LATEST_VERSION_OCCURRENCE")
    private String agreementLatestVersionOccurrence;
    @JsonProperty(value = "AGREEMENT_LATEST_VERSION_OCCURRENCE_NOTES")
    private String agreementLatestVersionOccurrenceNotes;
    @JsonProperty(value = "AGREEMENT_TEMPLATE_NAME")
    private String agreementTemplateName;
    @JsonProperty(value = "AGREEMENT_TEMPLATE_VERSION")
    private String agreementTemplateVersion;
    @JsonProperty(value = "TRADING_PARTNER_NAME")
    private String tradingPartnerName;
    @JsonProperty(value = "TRADING_PARTNER_COUNTRY")
    private String tradingPartnerCountry;
    @JsonProperty(value = "COMMUNICATION_PARTNER_NAME")
    private String communicationPartnerName;
    @JsonProperty(value = "COMMUNICATION_PARTNER_COUNTRY")
    private String communicationPartnerCountry;
    @JsonProperty(value = "COMPANY_OR_SUBSIDIARY_NAME")
    private String companyOrSubsidiaryName;
    @JsonProperty(value = "COMPANY_OR_SUBSIDIARY_COUNTRY")
    private String companyOrSubsidiaryCountry;
    @JsonProperty(value = "RELATED_TO_SUBSIDIARY")
    private String relatedToSubsidiaryString;
    @JsonProperty(value = "DIRECTION")
    private String direction;
    @JsonProperty(value = "INITIATOR")
    private String initiator;
    @JsonProperty(value = "REACTOR")
    private String reactor;
    @JsonProperty(value = "UPDATE_STATUS")
    private String updateStatus;
    @JsonProperty(value = "PD_PARTNER")
    private String pdPartner;
    @JsonProperty(value = "ACTIVATED")
    private String activatedString;

    /**
     * Sender channel keys. senderPayloadArchivedString is the raw text form of the ignored Boolean
     * senderPayloadArchived.
     */
    @JsonProperty(value = "SENDER_COMMUNICATION_CHANNEL_NAME")
    private String senderCommunicationChannelName;
    @JsonProperty(value = "SENDER_COMMUNICATION_CHANNEL_ALIAS")
    private String senderCommunicationChannelAlias;
    @JsonProperty(value = "SENDER_SYSTEM_PURPOSE")
    private String senderSystemPurpose;
    @JsonProperty(value = "SENDER_ADAPTER_TYPE")
    private String senderAdapterType;
    @JsonProperty(value = "SENDER_TYPE_SYSTEM")
    private String senderTypeSystem;
    @JsonProperty(value = "SENDER_TYPE_SYSTEM_VERSION")
    private String senderTypeSystemVersion;
    @JsonProperty(value = "SENDER_DOCUMENT_STANDARD")
    private String senderDocumentStandard;
    @JsonProperty(value = "SENDER_MESSAGE_TYPE")
    private String senderMessageType;
    @JsonProperty(value = "SENDER_MESSAGE_VERSION")
    private String senderMessageVersion;
    @JsonProperty(value = "SENDER_PAYLOAD_ARCHIVED")
    private String senderPayloadArchivedString;

    /**
     * Identifier and qualifier pairs on the initiator side. The four reactor keys below follow the
     * same sender/receiver id-and-qualifier layout.
     */
    @JsonProperty(value = "INITIATOR_SENDER_ID")
    private String initiatorSenderId;
    @JsonProperty(value = "INITIATOR_SENDER_QUALIFIER")
    private String initiatorSenderQualifier;
    @JsonProperty(value = "INITIATOR_RECEIVER_ID")
    private String initiatorReceiverId;
    @JsonProperty(value = "INITIATOR_RECEIVER_QUALIFIER")
    private String initiatorReceiverQualifier;

    @JsonProperty(value = "REACTOR_SENDER_ID")
    private String reactorSenderId;
    @JsonProperty(value = "REACTOR_SENDER_QUALIFIER")
    private String reactorSenderQualifier;
    @JsonProperty(value = "REACTOR_RECEIVER_ID")
    private String reactorReceiverId;
    @JsonProperty(value = "REACTOR_RECEIVER_QUALIFIER")
    private String reactorReceiverQualifier;

    /**
     * Receiver channel keys, mirroring the sender block field for field. The constructor call
     * takes them in the same relative order.
     */
    @JsonProperty(value = "RECEIVER_COMMUNICATION_CHANNEL_NAME")
    private String receiverCommunicationChannelName;
    @JsonProperty(value = "RECEIVER_COMMUNICATION_CHANNEL_ALIAS")
    private String receiverCommunicationChannelAlias;
    @JsonProperty(value = "RECEIVER_SYSTEM_PURPOSE")
    private String receiverSystemPurpose;
    @JsonProperty(value = "RECEIVER_ADAPTER_TYPE")
    private String receiverAdapterType;
    @JsonProperty(value = "RECEIVER_TYPE_SYSTEM")
    private String receiverTypeSystem;
    @JsonProperty(value = "RECEIVER_TYPE_SYSTEM_VERSION")
    private String receiverTypeSystemVersion;
    @JsonProperty(value = "RECEIVER_DOCUMENT_STANDARD")
    private String receiverDocumentStandard;
    @JsonProperty(value = "RECEIVER_MESSAGE_TYPE")
    private String receiverMessageType;
    @JsonProperty(value = "RECEIVER_MESSAGE_VERSION")
    private String receiverMessageVersion;
    @JsonProperty(value = "RECEIVER_PAYLOAD_ARCHIVED")
    private String receiverPayloadArchivedString;

    /**
     * Sender MIG keys, each split into a newest-design and an assigned status and version. The
     * receiver MIG and MAG groups below use the same split.
     */
    @JsonProperty(value = "SENDER_MIG_NAME")
    private String senderMigName;
    @JsonProperty(value = "SENDER_MIG_NEWEST_DESIGN_STATUS")
    private String senderMigNewestDesignStatus;
    @JsonProperty(value = "SENDER_MIG_ASSIGNED_STATUS")
    private String senderMigAssignedStatus;
    @JsonProperty(value = "SENDER_MIG_NEWEST_DESIGN_VERSION")
    private String senderMigNewestDesignVersion;
    @JsonProperty(value = "SENDER_MIG_ASSIGNED_VERSION")
    private String senderMigAssignedVersion;

    @JsonProperty(value = "RECEIVER_MIG_NAME")
    private String receiverMigName;
    @JsonProperty(value = "RECEIVER_MIG_NEWEST_DESIGN_STATUS")
    private String receiverMigNewestDesignStatus;
    @JsonProperty(value = "RECEIVER_MIG_ASSIGNED_STATUS")
    private String receiverMigAssignedStatus;
    @JsonProperty(value = "RECEIVER_MIG_NEWEST_DESIGN_VERSION")
    private String receiverMigNewestDesignVersion;
    @JsonProperty(value = "RECEIVER_MIG_ASSIGNED_VERSION")
    private String receiverMigAssignedVersion;

    /**
     * MAG keys. Besides the status and version pairs, MAG adds usage and mapping type.
     */
    @JsonProperty(value = "MAG_NAME")
    private String magName;
    @JsonProperty(value = "MAG_USAGE")
    private String magUsage;
    @JsonProperty(value = "MAG_MAPPING_TYPE")
    private String magMappingType;
    @JsonProperty(value = "MAG_NEWEST_DESIGN_STATUS")
    private String magNewestDesignStatus;
    @JsonProperty(value = "MAG_ASSIGNED_STATUS")
    private String magAssignedStatus;
    @JsonProperty(value = "MAG_NEWEST_DESIGN_VERSION")
    private String magNewestDesignVersion;
    @JsonProperty(value = "MAG_ASSIGNED_VERSION")
    private String magAssignedVersion;


    /**
     * Main, pre and post iflow keys, each with a technical name, a runtime status, a runtime
     * version and a design version.
     */
    @JsonProperty(value = "MAIN_IFLOW_TECHNICAL_NAME")
    private String mainIflowTechnicalName;
    @JsonProperty(value = "MAIN_IFLOW_RUNTIME_STATUS")
    private String mainIflowRuntimeStatus;
    @JsonProperty(value = "MAIN_IFLOW_RUNTIME_VERSION")
    private String mainIflowRuntimeVersion;
    @JsonProperty(value = "MAIN_IFLOW_DESIGN_VERSION")
    private String mainIflowDesignVersion;

    @JsonProperty(value = "PRE_IFLOW_TECHNICAL_NAME")
    private String preIflowTechnicalName;
    @JsonProperty(value = "PRE_IFLOW_RUNTIME_STATUS")
    private String preIflowRuntimeStatus;
    @JsonProperty(value = "PRE_IFLOW_RUNTIME_VERSION")
    private String preIflowRuntimeVersion;
    @JsonProperty(value = "PRE_IFLOW_DESIGN_VERSION")
    private String preIflowDesignVersion;

    @JsonProperty(value = "POST_IFLOW_TECHNICAL_NAME")
    private String postIflowTechnicalName;
    @JsonProperty(value = "POST_IFLOW_RUNTIME_STATUS")
    private String postIflowRuntimeStatus;
    @JsonProperty(value = "POST_IFLOW_RUNTIME_VERSION")
    private String postIflowRuntimeVersion;
    @JsonProperty(value = "POST_IFLOW_DESIGN_VERSION")
    private String postIflowDesignVersion;

    @JsonIgnore
    private List<IntegrationObjectType> objectTypes;
    @JsonIgnore
    private List<AdapterType> senderChannelAdapterTypes;
    /**
     * Typed flags that sit beside the raw "...String" fields above. Nothing in this class derives
     * them from those strings; each one is forwarded only as it was set.
     */
    @JsonIgnore
    private Boolean hasIrtModules;
    @JsonIgnore
    private Boolean hasValidationErrors;
    @JsonIgnore
    private Boolean hasValidationWarnings;
    @JsonIgnore
    private Boolean deployed;
    @JsonIgnore
    private Boolean hasGarravanPolicies;
    @JsonIgnore
    private Boolean relatedToSubsidiary;
    @JsonIgnore
    private Boolean activated;
    @JsonIgnore
    private Boolean senderPayloadArchived;
    @JsonIgnore
    private Boolean receiverPayloadArchived;

    private List<IntegrationObjectType> excludedObjectTypes;

    /**
     * organizationId is not a field and cannot come from the JSON body; the caller supplies it,
     * and it becomes the first constructor argument. Every other argument is read straight from
     * the fields, unchanged.
     */
    public IntegrationObjectFilter toIntegrationObjectFilter(String organizationId) {
        // Arguments are positional and must follow the constructor's parameter order, not the
        // order of the field declarations here. For example, objectTypes, excludedObjectTypes and
        // senderChannelAdapterTypes come right after hasGarravanPoliciesString, and the last four
        // Booleans come at the very end. Most arguments are Strings, so passing two in the wrong
        // order still compiles but moves a value into the wrong criterion. A new field needs its
        // argument added at the matching position.
        return new IntegrationObjectFilter(
                organizationId,
                sortEntities,
                countOfObjectsOnPage,
                countOfSkippedObjects,
                agentId,
                platform,
                deleted,
                excludeVirtualAgents,
                excludeNotSecuredAgents,
                agentSystemId,
                objectTypeShortTitle,
                senderParty,
                senderComponent,
                interfaceName,
                interfaceNamespace,
                receiverParty,
                receiverComponent,
                processingTypeShortName,
                senderChannelAdapterTypeName,
                senderChannelMessageProtocol,
                hasIrtModulesString,
                hasValidationErrorsString,
                hasValidationWarningsString,
                packageName,
                technicalName,
                displayedName,
                version,
                deployedBy,
                status,
                deployedString,
                hasGarravanPoliciesString,
                objectTypes,
                excludedObjectTypes,
                senderChannelAdapterTypes,
                hasIrtModules,
                hasValidationErrors,
                hasValidationWarnings,
                deployed,
                hasGarravanPolicies,
                b2bScenarioName,
                agreementName,
                agreementActiveVersion,
                agreementLatestVersion,
                agreementLatestVersionOccurrence,
                agreementLatestVersionOccurrenceNotes,
                agreementTemplateName,
                agreementTemplateVersion,
                tradingPartnerName,
                tradingPartnerCountry,
                communicationPartnerName,
                communicationPartnerCountry,
                companyOrSubsidiaryName,
                companyOrSubsidiaryCountry,
                relatedToSubsidiaryString,
                direction,
                initiator,
                reactor,
                updateStatus,
                pdPartner,
                activatedString,
                senderCommunicationChannelName,
                senderCommunicationChannelAlias,
                senderSystemPurpose,
                senderAdapterType,
                senderTypeSystem,
                senderTypeSystemVersion,
                senderDocumentStandard,
                senderMessageType,
                senderMessageVersion,
                senderPayloadArchivedString,
                initiatorSenderId,
                initiatorSenderQualifier,
                initiatorReceiverId,
                initiatorReceiverQualifier,
                reactorSenderId,
                reactorSenderQualifier,
                reactorReceiverId,
                reactorReceiverQualifier,
                receiverCommunicationChannelName,
                receiverCommunicationChannelAlias,
                receiverSystemPurpose,
                receiverAdapterType,
                receiverTypeSystem,
                receiverTypeSystemVersion,
                receiverDocumentStandard,
                receiverMessageType,
                receiverMessageVersion,
                receiverPayloadArchivedString,
                senderMigName,
                senderMigNewestDesignStatus,
                senderMigAssignedStatus,
                senderMigNewestDesignVersion,
                senderMigAssignedVersion,
                receiverMigName,
                receiverMigNewestDesignStatus,
                receiverMigAssignedStatus,
                receiverMigNewestDesignVersion,
                receiverMigAssignedVersion,
                magName,
                magUsage,
                magMappingType,
                magNewestDesignStatus,
                magAssignedStatus,
                magNewestDesignVersion,
                magAssignedVersion,
                mainIflowTechnicalName,
                mainIflowRuntimeStatus,
                mainIflowRuntimeVersion,
                mainIflowDesignVersion,
                preIflowTechnicalName,
                preIflowRuntimeStatus,
                preIflowRuntimeVersion,
                preIflowDesignVersion,
                postIflowTechnicalName,
                postIflowRuntimeStatus,
                postIflowRuntimeVersion,
                postIflowDesignVersion,
                relatedToSubsidiary,
                activated,
                senderPayloadArchived,
                receiverPayloadArchived
        );
    }
}
