/*
 * Holds the search criteria for listing an organization's integration objects and turns them into
 * query-ready values. A caller fills the fields through either constructor or the generated
 * setters. It may then call initMappedSapUserNames while deployedBy still holds the raw input.
 * Next it calls wrapParams, which trims the textual flags, converts them to Boolean fields,
 * resolves object and adapter types from partial text, and passes each free-text field through one
 * of two inherited wrapping helpers. eraseRedundantSortsAndAddDefaultSortsIfNecessary keeps only
 * the caller's sorts on columns valid for the given platform, appends ascending defaults, and
 * replaces the inherited sortEntities. The two static column lists drive that filtering and also
 * getPossibleColumnNames.
 */
package com.garravan.irt.common.dto.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import static java.util.Objects.nonNull;

/**
 * Lombok generates a getter and a setter for every field, including the Boolean and list fields
 * that wrapParams derives, so a value set through a setter after wrapParams stays as set; toString
 * also prints the inherited AbstractFilter state.
 */
@Slf4j
@Setter
@Getter
@ToString(callSuper = true)
public class IntegrationObjectFilter extends AbstractFilter {

    /**
     * Columns a caller may sort on when the platform argument is PRO; any sort on another column
     * is dropped. Every PRO default sort column (SENDER_PARTY, SENDER_COMPONENT, INT_NAME, INT_NS,
     * REC_PARTY, REC_COMPONENT, SYSTEM_ID) is listed here, so a caller's own sort on one of them
     * survives filtering instead of being added a second time. Arrays.asList gives a fixed-size
     * list, so add or remove would throw.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES_FOR_PRO_SYSTEM = Arrays.asList(
        "SYSTEM_ID",
        "OBJECT_TYPE",
        "DELETED",
        "SENDER_PARTY",
        "SENDER_COMPONENT",
        "INT_NAME",
        "INT_NS",
        "REC_PARTY",
        "REC_COMPONENT",
        "LAST_SYNC_DATE",
        "PROCESSING_TYPE_SHORT_NAME",
        "SENDER_CHANNEL_ADAPTER_TYPE",
        "SENDER_CHANNEL_MESSAGE_PROTOCOL",
        "HAS_IRT_MODULES",
        "HAS_VALIDATION_ERRORS",
        "HAS_VALIDATION_WARNINGS",
        "RECORDING_REQUESTS_COUNT",
        "AGENT_TEST_CASES_COUNT",
        "LINKED_TEST_CASES_COUNT"
    );

    /**
     * Columns a caller may sort on when the platform is CPI or API_MANAGEMENT; both platforms
     * share this one list. The defaults PACKAGE_NAME, TECHNICAL_NAME and SYSTEM_ID are all listed.
     * SYSTEM_ID, OBJECT_TYPE, DELETED, LAST_SYNC_DATE, RECORDING_REQUESTS_COUNT,
     * AGENT_TEST_CASES_COUNT and LINKED_TEST_CASES_COUNT also appear in the PRO list, which is why
     * getPossibleColumnNames returns them twice.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES_FOR_CPI_SYSTEM = Arrays.asList(
        "SYSTEM_ID",
        "OBJECT_TYPE",
        "DELETED",
        "PACKAGE_NAME",
        "TECHNICAL_NAME",
        "DISPLAYED_NAME",
        "VERSION",
        "DEPLOYED_BY",
        "STATUS",
        "DEPLOYED",
        "DEPLOYMENT_DATE",
        "LAST_SYNC_DATE",
        "MODIFICATION_DATE",
        "HAS_GARRAVAN_POLICIES",
        "RECORDING_REQUESTS_COUNT",
        "AGENT_TEST_CASES_COUNT",
        "LINKED_TEST_CASES_COUNT",
        "B2B_SCENARIO_NAME",
        "AGREEMENT_NAME",
        "AGREEMENT_ACTIVE_VERSION",
        "AGREEMENT_LATEST_VERSION",
        "AGREEMENT_LATEST_VERSION_OCCURRENCE",
        "AGREEMENT_LATEST_VERSION_OCCURRENCE_NOTES",
        "AGREEMENT_TEMPLATE_VERSION",
        "AGREEMENT_TEMPLATE_NAME",
        "TRADING_PARTNER_NAME",
        "TRADING_PARTNER_COUNTRY",
        "COMMUNICATION_PARTNER_NAME",
        "COMMUNICATION_PARTNER_COUNTRY",
        "COMPANY_OR_SUBSIDIARY_NAME",
        "COMPANY_OR_SUBSIDIARY_COUNTRY",
        "RELATED_TO_SUBSIDIARY",
        "DIRECTION",
        "INITIATOR",
        "INITIATOR_SENDER_ID",
        "INITIATOR_SENDER_QUALIFIER",
        "INITIATOR_RECEIVER_ID",
        "INITIATOR_RECEIVER_QUALIFIER",
        "REACTOR",
        "REACTOR_SENDER_ID",
        "REACTOR_SENDER_QUALIFIER",
        "REACTOR_RECEIVER_ID",
        "REACTOR_RECEIVER_QUALIFIER",
        "SENDER_COMMUNICATION_CHANNEL_NAME",
        "SENDER_COMMUNICATION_CHANNEL_ALIAS",
        "SENDER_SYSTEM_PURPOSE",
        "SENDER_ADAPTER_TYPE",
        "SENDER_TYPE_SYSTEM",
        "SENDER_TYPE_SYSTEM_VERSION",
        "SENDER_DOCUMENT_STANDARD",
        "SENDER_MESSAGE_TYPE",
        "SENDER_MESSAGE_VERSION",
        "SENDER_PAYLOAD_ARCHIVED",
        "RECEIVER_COMMUNICATION_CHANNEL_NAME",
        "RECEIVER_COMMUNICATION_CHANNEL_ALIAS",
        "RECEIVER_SYSTEM_PURPOSE",
        "RECEIVER_ADAPTER_TYPE",
        "RECEIVER_TYPE_SYSTEM",
        "RECEIVER_TYPE_SYSTEM_VERSION",
        "RECEIVER_DOCUMENT_STANDARD",
        "RECEIVER_MESSAGE_TYPE",
        "RECEIVER_MESSAGE_VERSION",
        "RECEIVER_PAYLOAD_ARCHIVED",
        "SENDER_MIG_NAME",
        "SENDER_MIG_NEWEST_DESIGN_STATUS",
        "SENDER_MIG_ASSIGNED_STATUS",
        "SENDER_MIG_NEWEST_DESIGN_VERSION",
        "SENDER_MIG_ASSIGNED_VERSION",
        "RECEIVER_MIG_NAME",
        "RECEIVER_MIG_NEWEST_DESIGN_STATUS",
        "RECEIVER_MIG_ASSIGNED_STATUS",
        "RECEIVER_MIG_NEWEST_DESIGN_VERSION",
        "RECEIVER_MIG_ASSIGNED_VERSION",
        "MAG_NAME",
        "MAG_USAGE",
        "MAG_MAPPING_TYPE",
        "MAG_NEWEST_DESIGN_STATUS",
        "MAG_ASSIGNED_STATUS",
        "MAG_NEWEST_DESIGN_VERSION",
        "MAG_ASSIGNED_VERSION",
        "MAIN_IFLOW_TECHNICAL_NAME",
        "MAIN_IFLOW_RUNTIME_STATUS",
        "MAIN_IFLOW_RUNTIME_VERSION",
        "MAIN_IFLOW_DESIGN_VERSION",
        "PRE_IFLOW_TECHNICAL_NAME",
        "PRE_IFLOW_RUNTIME_STATUS",
        "PRE_IFLOW_RUNTIME_VERSION",
        "PRE_IFLOW_DESIGN_VERSION",
        "POST_IFLOW_TECHNICAL_NAME",
        "POST_IFLOW_RUNTIME_STATUS",
        "POST_IFLOW_RUNTIME_VERSION",
        "POST_IFLOW_DESIGN_VERSION",
        "ACTIVATED",
        "UPDATE_STATUS",
        "PD_PARTNER"
    );

    /**
     * Agent whose objects are listed; together with the organization id, it is the only criterion
     * the short constructor sets.
     */
    private String agentId;

    /**
     * Carried as a query criterion only; the sort method below takes its own Platform argument and
     * never reads this field.
     */
    private Platform platform;

    /**
     * deleted, excludeVirtualAgents and excludeNotSecuredAgents are left untouched by wrapParams
     * and reach the query exactly as set.
     */
    private Boolean deleted;

    private Boolean excludeVirtualAgents;

    private Boolean excludeNotSecuredAgents;

    /**
     * Wrapped in wrapParams by the helper ending in IgnoringNullAndEmptyString, the same helper
     * used for the PRO interface fields below (senderParty through senderChannelMessageProtocol,
     * except senderChannelAdapterTypeName).
     */
    private String agentSystemId;

    /**
     * Partial object type title; after trimming, wrapParams resolves it through
     * IntegrationObjectType.convertFromPartOfShortTitle and uses the result to narrow or fill
     * objectTypes.
     */
    private String objectTypeShortTitle;

    /**
     * The PRO sender, interface and receiver fields are reassigned by wrapParams with the
     * IgnoringNullAndEmptyString helper. The CPI fields from intPackageDisplayedName onward use
     * the helper ending in IgnoringNull instead.
     */
    private String senderParty;
    private String senderComponent;

    private String interfaceName;
    private String interfaceNamespace;

    private String receiverParty;
    private String receiverComponent;

    private String processingTypeShortName;

    /**
     * Partial adapter type text; wrapParams trims it and then always overwrites
     * senderChannelAdapterTypes with the list resolved from it, so a list assigned directly is
     * discarded.
     */
    private String senderChannelAdapterTypeName;
    private String senderChannelMessageProtocol;

    /**
     * Textual forms of Boolean flags as received. wrapParams trims each one and stores
     * convertStringToBoolean of it in the matching Boolean field, for example hasIrtModulesString
     * into hasIrtModules.
     */
    private String hasIrtModulesString;
    private String hasValidationErrorsString;
    private String hasValidationWarningsString;

    /**
     * CPI package and artifact criteria, each reassigned by the IgnoringNull helper in wrapParams.
     * deployedBy is also read by initMappedSapUserNames, which needs its unwrapped value.
     */
    private String intPackageDisplayedName;
    private String technicalName;
    private String displayedName;
    private String version;
    private String deployedBy;
    private String status;
    /**
     * Converted by wrapParams into deployed and hasGarravanPolicies respectively.
     */
    private String deployedString;
    private String hasGarravanPoliciesString;

    /**
     * Object types to include. wrapParams either intersects this list with the types resolved from
     * objectTypeShortTitle or replaces it with them, depending on whether it is empty.
     */
    private List<IntegrationObjectType> objectTypes;
    /**
     * No method in this class reads or changes it; it reaches the query as set.
     */
    private List<IntegrationObjectType> excludedObjectTypes;
    /**
     * Derived list, always recomputed from senderChannelAdapterTypeName by wrapParams.
     */
    private List<AdapterType> senderChannelAdapterTypes;
    /**
     * Derived flags: wrapParams recomputes hasIrtModules, hasValidationErrors and
     * hasValidationWarnings from their string forms, replacing any value given earlier through the
     * constructor or a setter.
     */
    private Boolean hasIrtModules;
    private Boolean hasValidationErrors;
    private Boolean hasValidationWarnings;

    /**
     * Likewise recomputed from deployedString and hasGarravanPoliciesString.
     */
    private Boolean deployed;
    private Boolean hasGarravanPolicies;

    /**
     * B2B agreement, partner and direction criteria, each reassigned by the IgnoringNull helper in
     * wrapParams.
     */
    private String b2bScenarioName;
    private String agreementName;
    private String agreementActiveVersion;
    private String agreementLatestVersion;
    private String agreementLatestVersionOccurrence;
    private String agreementLatestVersionOccurrenceNotes;
    private String agreementTemplateName;
    private String agreementTemplateVersion;
    private String tradingPartnerName;
    private String tradingPartnerCountry;
    private String communicationPartnerName;
    private String communicationPartnerCountry;
    private String companyOrSubsidiaryName;
    private String companyOrSubsidiaryCountry;
    /**
     * A string/Boolean pair: wrapParams trims the string and derives the Boolean from it.
     * activatedString/activated, senderPayloadArchivedString/senderPayloadArchived and
     * receiverPayloadArchivedString/receiverPayloadArchived follow the same pattern.
     */
    private String relatedToSubsidiaryString;
    private Boolean relatedToSubsidiary;
    private String direction;
    private String initiator;
    private String reactor;
    private String updateStatus;
    private String pdPartner;
    private String activatedString;
    private Boolean activated;

    /**
     * Sender and receiver channel, identifier, MIG, MAG and iFlow criteria below are each
     * reassigned by the IgnoringNull helper in wrapParams.
     */
    private String senderCommunicationChannelName;
    private String senderCommunicationChannelAlias;
    private String senderSystemPurpose;
    private String senderAdapterType;
    private String senderTypeSystem;
    private String senderTypeSystemVersion;
    private String senderDocumentStandard;
    private String senderMessageType;
    private String senderMessageVersion;
    private String senderPayloadArchivedString;
    private Boolean senderPayloadArchived;

    private String initiatorSenderId;
    private String initiatorSenderQualifier;

    private String initiatorReceiverId;
    private String initiatorReceiverQualifier;

    private String reactorSenderId;
    private String reactorSenderQualifier;

    private String reactorReceiverId;
    private String reactorReceiverQualifier;

    private String receiverCommunicationChannelName;
    private String receiverCommunicationChannelAlias;
    private String receiverSystemPurpose;
    private String receiverAdapterType;
    private String receiverTypeSystem;
    private String receiverTypeSystemVersion;
    private String receiverDocumentStandard;
    private String receiverMessageType;
    private String receiverMessageVersion;
    private String receiverPayloadArchivedString;
    private Boolean receiverPayloadArchived;

    private String senderMigName;
    private String senderMigNewestDesignStatus;
    private String senderMigAssignedStatus;
    private String senderMigNewestDesignVersion;
    private String senderMigAssignedVersion;
    private String receiverMigName;
    private String receiverMigNewestDesignStatus;
    private String receiverMigAssignedStatus;
    private String receiverMigNewestDesignVersion;
    private String receiverMigAssignedVersion;

    private String magName;
    private String magUsage;
    private String magMappingType;
    private String magNewestDesignStatus;
    private String magAssignedStatus;
    private String magNewestDesignVersion;
    private String magAssignedVersion;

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

    @JsonIgnore
    private List<String> mappedSapUserNames = new ArrayList<>();

    /**
     * Minimal form: the organization id goes to the superclass and the agent id is stored. Every
     * other criterion stays null, and mappedSapUserNames starts empty.
     */
    public IntegrationObjectFilter(String organizationId, String agentId) {
        super(organizationId);
        this.agentId = agentId;
    }

    /**
     * Stores each argument unchanged. The Boolean arguments that have a string twin
     * (hasIrtModules, hasValidationErrors, hasValidationWarnings, deployed, hasGarravanPolicies,
     * relatedToSubsidiary, activated, senderPayloadArchived, receiverPayloadArchived) last only
     * until wrapParams recomputes them from the strings, and senderChannelAdapterTypes is likewise
     * replaced.
     */
    public IntegrationObjectFilter(String organizationId,
                                   List<SortEntity> sortEntities,
                                   int countOfObjectsOnPage,
                                   int countOfSkippedObjects,
                                   String agentId,
                                   Platform platform,
                                   Boolean deleted,
                                   Boolean excludeVirtualAgents,
                                   Boolean excludeNotSecuredAgents,
                                   String agentSystemId,
                                   String objectTypeShortTitle,
                                   String senderParty,
                                   String senderComponent,
                                   String interfaceName,
                                   String interfaceNamespace,
                                   String receiverParty,
                                   String receiverComponent,
                                   String processingTypeShortName,
                                   String senderChannelAdapterTypeName,
                                   String senderChannelMessageProtocol,
                                   String hasIrtModulesString,
                                   String hasValidationErrorsString,
                                   String hasValidationWarningsString,
                                   String intPackageDisplayedName,
                                   String technicalName,
                                   String displayedName,
                                   String version,
                                   String deployedBy,
                                   String status,
                                   String deployedString,
                                   String hasGarravanPoliciesString,
                                   List<IntegrationObjectType> objectTypes,
                                   List<IntegrationObjectType> excludedObjectTypes,
                                   List<AdapterType> senderChannelAdapterTypes,
                                   Boolean hasIrtModules,
                                   Boolean hasValidationErrors,
                                   Boolean hasValidationWarnings,
                                   Boolean deployed,
                                   Boolean hasGarravanPolicies,
                                   String b2bScenarioName,
                                   String agreementName,
                                   String agreementActiveVersion,
                                   String agreementLatestVersion,
                                   String agreementLatestVersionOccurrence,
                                   String agreementLatestVersionOccurrenceNotes,
                                   String agreementTemplateName,
                                   String agreementTemplateVersion,
                                   String tradingPartnerName,
                                   String tradingPartnerCountry,
                                   String communicationPartnerName,
                                   String communicationPartnerCountry,
                                   String companyOrSubsidiaryName,
                                   String companyOrSubsidiaryCountry,
                                   String relatedToSubsidiaryString,
                                   String direction,
                                   String initiator,
                                   String reactor,
                                   String updateStatus,
                                   String pdPartner,
                                   String activatedString,
                                   String senderCommunicationChannelName,
                                   String senderCommunicationChannelAlias,
                                   String senderSystemPurpose,
                                   String senderAdapterType,
                                   String senderTypeSystem,
                                   String senderTypeSystemVersion,
                                   String senderDocumentStandard,
                                   String senderMessageType,
                                   String senderMessageVersion,
                                   String senderPayloadArchivedString,
                                   String initiatorSenderId,
                                   String initiatorSenderQualifier,
                                   String initiatorReceiverId,
                                   String initiatorReceiverQualifier,
                                   String reactorSenderId,
                                   String reactorSenderQualifier,
                                   String reactorReceiverId,
                                   String reactorReceiverQualifier,
                                   String receiverCommunicationChannelName,
                                   String receiverCommunicationChannelAlias,
                                   String receiverSystemPurpose,
                                   String receiverAdapterType,
                                   String receiverTypeSystem,
                                   String receiverTypeSystemVersion,
                                   String receiverDocumentStandard,
                                   String receiverMessageType,
                                   String receiverMessageVersion,
                                   String receiverPayloadArchivedString,
                                   String senderMigName,
                                   String senderMigNewestDesignStatus,
                                   String senderMigAssignedStatus,
                                   String senderMigNewestDesignVersion,
                                   String senderMigAssignedVersion,
                                   String receiverMigName,
                                   String receiverMigNewestDesignStatus,
                                   String receiverMigAssignedStatus,
                                   String receiverMigNewestDesignVersion,
                                   String receiverMigAssignedVersion,
                                   String magName,
                                   String magUsage,
                                   String magMappingType,
                                   String magNewestDesignStatus,
                                   String magAssignedStatus,
                                   String magNewestDesignVersion,
                                   String magAssignedVersion,
                                   String mainIflowTechnicalName,
                                   String mainIflowRuntimeStatus,
                                   String mainIflowRuntimeVersion,
                                   String mainIflowDesignVersion,
                                   String preIflowTechnicalName,
                                   String preIflowRuntimeStatus,
                                   String preIflowRuntimeVersion,
                                   String preIflowDesignVersion,
                                   String postIflowTechnicalName,
                                   String postIflowRuntimeStatus,
                                   String postIflowRuntimeVersion,
                                   String postIflowDesignVersion,
                                   Boolean relatedToSubsidiary,
                                   Boolean activated,
                                   Boolean senderPayloadArchived,
                                   Boolean receiverPayloadArchived
    ) {
        // The superclass receives the organization, the sort list and the paging counts; the sort
        // list is later replaced by eraseRedundantSortsAndAddDefaultSortsIfNecessary.
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.agentId = agentId;
        this.platform = platform;
        this.deleted = deleted;
        this.excludeVirtualAgents = excludeVirtualAgents;
        this.excludeNotSecuredAgents = excludeNotSecuredAgents;
        this.agentSystemId = agentSystemId;
        this.objectTypeShortTitle = objectTypeShortTitle;
        this.senderParty = senderParty;
        this.senderComponent = senderComponent;
        this.interfaceName = interfaceName;
        this.interfaceNamespace = interfaceNamespace;
        this.receiverParty = receiverParty;
        this.receiverComponent = receiverComponent;
        this.processingTypeShortName = processingTypeShortName;
        this.senderChannelAdapterTypeName = senderChannelAdapterTypeName;
        this.senderChannelMessageProtocol = senderChannelMessageProtocol;
        this.hasIrtModulesString = hasIrtModulesString;
        this.hasValidationErrorsString = hasValidationErrorsString;
        this.hasValidationWarningsString = hasValidationWarningsString;
        this.intPackageDisplayedName = intPackageDisplayedName;
        this.technicalName = technicalName;
        this.displayedName = displayedName;
        this.version = version;
        this.deployedBy = deployedBy;
        this.status = status;
        this.deployedString = deployedString;
        this.hasGarravanPoliciesString = hasGarravanPoliciesString;
        this.objectTypes = objectTypes;
        this.excludedObjectTypes = excludedObjectTypes;
        this.senderChannelAdapterTypes = senderChannelAdapterTypes;
        this.hasIrtModules = hasIrtModules;
        this.hasValidationErrors = hasValidationErrors;
        this.hasValidationWarnings = hasValidationWarnings;
        this.deployed = deployed;
        this.hasGarravanPolicies = hasGarravanPolicies;
        this.b2bScenarioName = b2bScenarioName;
        this.agreementName = agreementName;
        this.agreementActiveVersion = agreementActiveVersion;
        this.agreementLatestVersion = agreementLatestVersion;
        this.agreementLatestVersionOccurrence = agreementLatestVersionOccurrence;
        this.agreementLatestVersionOccurrenceNotes = agreementLatestVersionOccurrenceNotes;
        this.agreementTemplateName = agreementTemplateName;
        this.agreementTemplateVersion = agreementTemplateVersion;
        this.tradingPartnerName = tradingPartnerName;
        this.tradingPartnerCountry = tradingPartnerCountry;
        this.communicationPartnerName = communicationPartnerName;
        this.communicationPartnerCountry = communicationPartnerCountry;
        this.companyOrSubsidiaryName = companyOrSubsidiaryName;
        this.companyOrSubsidiaryCountry = companyOrSubsidiaryCountry;
        this.relatedToSubsidiaryString = relatedToSubsidiaryString;
        this.direction = direction;
        this.initiator = initiator;
        this.reactor = reactor;
        this.updateStatus = updateStatus;
        this.pdPartner = pdPartner;
        this.activatedString = activatedString;
        this.senderCommunicationChannelName = senderCommunicationChannelName;
        this.senderCommunicationChannelAlias = senderCommunicationChannelAlias;
        this.senderSystemPurpose = senderSystemPurpose;
        this.senderAdapterType = senderAdapterType;
        this.senderTypeSystem = senderTypeSystem;
        this.senderTypeSystemVersion = senderTypeSystemVersion;
        this.senderDocumentStandard = senderDocumentStandard;
        this.senderMessageType = senderMessageType;
        this.senderMessageVersion = senderMessageVersion;
        this.senderPayloadArchivedString = senderPayloadArchivedString;
        this.initiatorSenderId = initiatorSenderId;
        this.initiatorSenderQualifier = initiatorSenderQualifier;
        this.initiatorReceiverId = initiatorReceiverId;
        this.initiatorReceiverQualifier = initiatorReceiverQualifier;
        this.reactorSenderId = reactorSenderId;
        this.reactorSenderQualifier = reactorSenderQualifier;
        this.reactorReceiverId = reactorReceiverId;
        this.reactorReceiverQualifier = reactorReceiverQualifier;
        this.receiverCommunicationChannelName = receiverCommunicationChannelName;
        this.receiverCommunicationChannelAlias = receiverCommunicationChannelAlias;
        this.receiverSystemPurpose = receiverSystemPurpose;
        this.receiverAdapterType = receiverAdapterType;
        this.receiverTypeSystem = receiverTypeSystem;
        this.receiverTypeSystemVersion = receiverTypeSystemVersion;
        this.receiverDocumentStandard = receiverDocumentStandard;
        this.receiverMessageType = receiverMessageType;
        this.receiverMessageVersion = receiverMessageVersion;
        this.receiverPayloadArchivedString = receiverPayloadArchivedString;
        this.senderMigName = senderMigName;
        this.senderMigNewestDesignStatus = senderMigNewestDesignStatus;
        this.senderMigAssignedStatus = senderMigAssignedStatus;
        this.senderMigNewestDesignVersion = senderMigNewestDesignVersion;
        this.senderMigAssignedVersion = senderMigAssignedVersion;
        this.receiverMigName = receiverMigName;
        this.receiverMigNewestDesignStatus = receiverMigNewestDesignStatus;
        this.receiverMigAssignedStatus = receiverMigAssignedStatus;
        this.receiverMigNewestDesignVersion = receiverMigNewestDesignVersion;
        this.receiverMigAssignedVersion = receiverMigAssignedVersion;
        this.magName = magName;
        this.magUsage = magUsage;
        this.magMappingType = magMappingType;
        this.magNewestDesignStatus = magNewestDesignStatus;
        this.magAssignedStatus = magAssignedStatus;
        this.magNewestDesignVersion = magNewestDesignVersion;
        this.magAssignedVersion = magAssignedVersion;
        this.mainIflowTechnicalName = mainIflowTechnicalName;
        this.mainIflowRuntimeStatus = mainIflowRuntimeStatus;
        this.mainIflowRuntimeVersion = mainIflowRuntimeVersion;
        this.mainIflowDesignVersion = mainIflowDesignVersion;
        this.preIflowTechnicalName = preIflowTechnicalName;
        this.preIflowRuntimeStatus = preIflowRuntimeStatus;
        this.preIflowRuntimeVersion = preIflowRuntimeVersion;
        this.preIflowDesignVersion = preIflowDesignVersion;
        this.postIflowTechnicalName = postIflowTechnicalName;
        this.postIflowRuntimeStatus = postIflowRuntimeStatus;
        this.postIflowRuntimeVersion = postIflowRuntimeVersion;
        this.postIflowDesignVersion = postIflowDesignVersion;
        this.relatedToSubsidiary = relatedToSubsidiary;
        this.activated = activated;
        this.senderPayloadArchived = senderPayloadArchived;
        this.receiverPayloadArchived = receiverPayloadArchived;
    }

    /**
     * Collects every SAP user name whose mapped IRT user name contains deployedBy, ignoring case.
     * Example: with deployedBy "admin" and the map {"X1" to "TeamAdmin", "X2" to "Viewer"}, only
     * "X1" is added. It reads deployedBy as it stands, so calling it after wrapParams would match
     * against the value wrapParams assigned instead of the raw input. Entries are appended and
     * never cleared, so a second call adds the same names again.
     */
    public void initMappedSapUserNames(Map<String, String> sapUserNameToIrtUserName) {
        // StringUtils.isEmpty treats both null and "" as empty, and MapUtils.isEmpty treats both
        // null and an empty map as empty; in any of these cases the list is left unchanged.
        if (StringUtils.isEmpty(deployedBy) || MapUtils.isEmpty(sapUserNameToIrtUserName)) {
            return;
        }
        for (Map.Entry<String, String> entry : sapUserNameToIrtUserName.entrySet()) {
            String sapUserName = entry.getKey();
            String irtUserName = entry.getValue();
            // containsIgnoreCase returns false when irtUserName is null, so entries with a null
            // value are skipped rather than failing.
            if (StringUtils.containsIgnoreCase(irtUserName, deployedBy)) {
                mappedSapUserNames.add(sapUserName);
            }
        }
    }

    /**
     * Normalizes the criteria in place, in a fixed order: trim the text that feeds resolution and
     * conversion, resolve object and adapter types, convert the string flags to Booleans, then
     * wrap the free-text fields. Fields not mentioned here (agentId, platform, deleted, the
     * exclude flags, excludedObjectTypes) pass through untouched.
     */
    public void wrapParams() {
        // Trimming comes first because the resolution and conversion calls below read these
        // fields; without it, " true " would reach convertStringToBoolean with its spaces. A null
        // value stays null.
        objectTypeShortTitle = nonNull(objectTypeShortTitle) ? objectTypeShortTitle.trim() : null;
        senderChannelAdapterTypeName = nonNull(senderChannelAdapterTypeName) ? senderChannelAdapterTypeName.trim() : null;
        hasIrtModulesString = nonNull(hasIrtModulesString) ? hasIrtModulesString.trim() : null;
        hasValidationErrorsString = nonNull(hasValidationErrorsString) ? hasValidationErrorsString.trim() : null;
        hasValidationWarningsString = nonNull(hasValidationWarningsString) ? hasValidationWarningsString.trim() : null;
        deployedString = nonNull(deployedString) ? deployedString.trim() : null;
        hasGarravanPoliciesString = nonNull(hasGarravanPoliciesString) ? hasGarravanPoliciesString.trim() : null;
        activatedString = nonNull(activatedString) ? activatedString.trim() : null;
        relatedToSubsidiaryString = nonNull(relatedToSubsidiaryString) ? relatedToSubsidiaryString.trim() : null;
        senderPayloadArchivedString = nonNull(senderPayloadArchivedString) ? senderPayloadArchivedString.trim() : null;
        receiverPayloadArchivedString = nonNull(receiverPayloadArchivedString) ? receiverPayloadArchivedString.trim() : null;
        // The resolver may return null, and the branches below treat a null result differently
        // from an empty list.
        List<IntegrationObjectType> resolvedIntegrationObjectTypes = IntegrationObjectType.convertFromPartOfShortTitle(objectTypeShortTitle);
        // The cases: with objectTypes [X, Y] and resolved [Y, Z], the result is [Y]. With
        // objectTypes non-empty and resolved null, objectTypes is kept unchanged. With objectTypes
        // non-empty and resolved an empty list, the intersection is an empty list.
        if (CollectionUtils.isNotEmpty(objectTypes) && resolvedIntegrationObjectTypes != null) {
            objectTypes = ListUtils.intersection(objectTypes, resolvedIntegrationObjectTypes);
        } else if (CollectionUtils.isEmpty(objectTypes)) {
            // Reached when objectTypes is null or empty; it takes the resolved list as is, which
            // may itself be null.
            objectTypes = resolvedIntegrationObjectTypes;
        }
        // Unlike objectTypes, this list is replaced without regard to its previous value.
        senderChannelAdapterTypes = AdapterType.convertFromPartOfAdapterType(senderChannelAdapterTypeName);
        // Each Boolean is overwritten with whatever convertStringToBoolean returns for the trimmed
        // string, including when the string is null.
        hasIrtModules = convertStringToBoolean(hasIrtModulesString);
        hasValidationErrors = convertStringToBoolean(hasValidationErrorsString);
        hasValidationWarnings = convertStringToBoolean(hasValidationWarningsString);
        deployed = convertStringToBoolean(deployedString);
        hasGarravanPolicies = convertStringToBoolean(hasGarravanPoliciesString);
        activated = convertStringToBoolean(activatedString);
        relatedToSubsidiary = convertStringToBoolean(relatedToSubsidiaryString);
        senderPayloadArchived = convertStringToBoolean(senderPayloadArchivedString);
        receiverPayloadArchived = convertStringToBoolean(receiverPayloadArchivedString);
        // agentSystemId and the PRO interface fields go through the IgnoringNullAndEmptyString
        // helper; each result replaces the original field value.
        agentSystemId = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(agentSystemId);
        senderParty = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(senderParty);
        senderComponent = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(senderComponent);
        interfaceName = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(interfaceName);
        interfaceNamespace = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(interfaceNamespace);
        receiverParty = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(receiverParty);
        receiverComponent = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(receiverComponent);
        processingTypeShortName = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(processingTypeShortName);
        senderChannelMessageProtocol = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(senderChannelMessageProtocol);

        // From here on, the helper ending in IgnoringNull is used. Because deployedBy is
        // reassigned here, initMappedSapUserNames must run before this method if it is to see the
        // raw text.
        intPackageDisplayedName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(intPackageDisplayedName);
        technicalName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(technicalName);
        displayedName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(displayedName);
        version = wrapParamForLikeStatementIfNeedsWithIgnoringNull(version);
        deployedBy = wrapParamForLikeStatementIfNeedsWithIgnoringNull(deployedBy);
        status = wrapParamForLikeStatementIfNeedsWithIgnoringNull(status);

        // The B2B agreement and partner fields use the same IgnoringNull helper.
        b2bScenarioName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(b2bScenarioName);
        agreementName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(agreementName);
        agreementActiveVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(agreementActiveVersion);
        agreementLatestVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(agreementLatestVersion);
        agreementLatestVersionOccurrence = wrapParamForLikeStatementIfNeedsWithIgnoringNull(agreementLatestVersionOccurrence);
        agreementLatestVersionOccurrenceNotes = wrapParamForLikeStatementIfNeedsWithIgnoringNull(agreementLatestVersionOccurrenceNotes);
        agreementTemplateName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(agreementTemplateName);
        agreementTemplateVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(agreementTemplateVersion);
        tradingPartnerName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(tradingPartnerName);
        tradingPartnerCountry = wrapParamForLikeStatementIfNeedsWithIgnoringNull(tradingPartnerCountry);
        communicationPartnerName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(communicationPartnerName);
        communicationPartnerCountry = wrapParamForLikeStatementIfNeedsWithIgnoringNull(communicationPartnerCountry);
        companyOrSubsidiaryName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(companyOrSubsidiaryName);
        companyOrSubsidiaryCountry = wrapParamForLikeStatementIfNeedsWithIgnoringNull(companyOrSubsidiaryCountry);
        direction = wrapParamForLikeStatementIfNeedsWithIgnoringNull(direction);
        initiator = wrapParamForLikeStatementIfNeedsWithIgnoringNull(initiator);
        reactor = wrapParamForLikeStatementIfNeedsWithIgnoringNull(reactor);
        updateStatus = wrapParamForLikeStatementIfNeedsWithIgnoringNull(updateStatus);
        pdPartner = wrapParamForLikeStatementIfNeedsWithIgnoringNull(pdPartner);
        // Sender channel and message fields use the same helper.
        senderCommunicationChannelName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderCommunicationChannelName);
        senderCommunicationChannelAlias = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderCommunicationChannelAlias);
        senderSystemPurpose = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderSystemPurpose);
        senderAdapterType = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderAdapterType);
        senderTypeSystem = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderTypeSystem);
        senderTypeSystemVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderTypeSystemVersion);
        senderDocumentStandard = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderDocumentStandard);
        senderMessageType = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderMessageType);
        senderMessageVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderMessageVersion);

        // The initiator and reactor identifiers and qualifiers are wrapped the same way.
        initiatorSenderId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(initiatorSenderId);
        initiatorSenderQualifier = wrapParamForLikeStatementIfNeedsWithIgnoringNull(initiatorSenderQualifier);

        initiatorReceiverId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(initiatorReceiverId);
        initiatorReceiverQualifier = wrapParamForLikeStatementIfNeedsWithIgnoringNull(initiatorReceiverQualifier);

        reactorSenderId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(reactorSenderId);
        reactorSenderQualifier = wrapParamForLikeStatementIfNeedsWithIgnoringNull(reactorSenderQualifier);

        reactorReceiverId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(reactorReceiverId);
        reactorReceiverQualifier = wrapParamForLikeStatementIfNeedsWithIgnoringNull(reactorReceiverQualifier);

        // Receiver channel and message fields use the same helper.
        receiverCommunicationChannelName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverCommunicationChannelName);
        receiverCommunicationChannelAlias = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverCommunicationChannelAlias);
        receiverSystemPurpose = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverSystemPurpose);
        receiverAdapterType = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverAdapterType);
        receiverTypeSystem = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverTypeSystem);
        receiverTypeSystemVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverTypeSystemVersion);
        receiverDocumentStandard = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverDocumentStandard);
        receiverMessageType = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverMessageType);
        receiverMessageVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverMessageVersion);
        // MIG, MAG and iFlow fields use the same helper; this is the last group handled.
        senderMigName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderMigName);
        senderMigNewestDesignStatus = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderMigNewestDesignStatus);
        senderMigAssignedStatus = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderMigAssignedStatus);
        senderMigNewestDesignVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderMigNewestDesignVersion);
        senderMigAssignedVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(senderMigAssignedVersion);
        receiverMigName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverMigName);
        receiverMigNewestDesignStatus = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverMigNewestDesignStatus);
        receiverMigAssignedStatus = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverMigAssignedStatus);
        receiverMigNewestDesignVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverMigNewestDesignVersion);
        receiverMigAssignedVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(receiverMigAssignedVersion);
        magName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(magName);
        magUsage = wrapParamForLikeStatementIfNeedsWithIgnoringNull(magUsage);
        magMappingType = wrapParamForLikeStatementIfNeedsWithIgnoringNull(magMappingType);
        magNewestDesignStatus = wrapParamForLikeStatementIfNeedsWithIgnoringNull(magNewestDesignStatus);
        magAssignedStatus = wrapParamForLikeStatementIfNeedsWithIgnoringNull(magAssignedStatus);
        magNewestDesignVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(magNewestDesignVersion);
        magAssignedVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(magAssignedVersion);
        mainIflowTechnicalName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(mainIflowTechnicalName);
        mainIflowRuntimeStatus = wrapParamForLikeStatementIfNeedsWithIgnoringNull(mainIflowRuntimeStatus);
        mainIflowRuntimeVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(mainIflowRuntimeVersion);
        mainIflowDesignVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(mainIflowDesignVersion);
        preIflowTechnicalName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(preIflowTechnicalName);
        preIflowRuntimeStatus = wrapParamForLikeStatementIfNeedsWithIgnoringNull(preIflowRuntimeStatus);
        preIflowRuntimeVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(preIflowRuntimeVersion);
        preIflowDesignVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(preIflowDesignVersion);
        postIflowTechnicalName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(postIflowTechnicalName);
        postIflowRuntimeStatus = wrapParamForLikeStatementIfNeedsWithIgnoringNull(postIflowRuntimeStatus);
        postIflowRuntimeVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(postIflowRuntimeVersion);
        postIflowDesignVersion = wrapParamForLikeStatementIfNeedsWithIgnoringNull(postIflowDesignVersion);
    }

    /**
     * CollectionUtils.collate builds a new list by repeatedly taking the smaller head of the two
     * lists in String natural order, and it keeps duplicates. Names present in both lists, such as
     * SYSTEM_ID, therefore appear twice. The static lists themselves are not returned, so callers
     * cannot modify them through this result.
     */
    public List<String> getPossibleColumnNames() {
        return CollectionUtils.collate(POSSIBLE_COLUMN_NAMES_FOR_PRO_SYSTEM, POSSIBLE_COLUMN_NAMES_FOR_CPI_SYSTEM);
    }

    /**
     * Replaces sortEntities with a new list. It first keeps the caller's sorts whose column is
     * valid for the platform argument, in their original order, then appends an ascending sort for
     * each platform default column the caller did not sort on. Example for PRO: [INT_NAME DESC,
     * PACKAGE_NAME ASC] becomes [INT_NAME DESC, SENDER_PARTY ASC, SENDER_COMPONENT ASC, INT_NS
     * ASC, REC_PARTY ASC, REC_COMPONENT ASC, SYSTEM_ID ASC]. The parameter shadows the platform
     * field.
     */
    public void eraseRedundantSortsAndAddDefaultSortsIfNecessary(Platform platform) {
        List<SortEntity> filteredSortEntities = new ArrayList<>();
        // The map is built from the caller's unfiltered sorts, so it answers whether the caller
        // sorted on a column at all. A caller's sort on a default column is never dropped by
        // filtering, because every default is in its platform's list; so this check alone prevents
        // duplicates.
        Map<String, SortEntity> filteredSortEntitiesMap = Utils.buildIdToObjectMap(sortEntities, SortEntity::getColumnName);
        // Calling equals on the constant rather than on the argument means a null platform does
        // not fail here but falls through to the exception branch.
        if (Platform.PRO.equals(platform)) {
            // Filtering keeps the caller's direction and relative order for each allowed column.
            for (SortEntity sortEntity : sortEntities) {
                if (POSSIBLE_COLUMN_NAMES_FOR_PRO_SYSTEM.contains(sortEntity.getColumnName())) {
                    filteredSortEntities.add(sortEntity);
                }
            }
            // Defaults are appended after the caller's sorts, in this fixed order, with SYSTEM_ID
            // last.
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "SENDER_PARTY");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "SENDER_COMPONENT");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "INT_NAME");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "INT_NS");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "REC_PARTY");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "REC_COMPONENT");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "SYSTEM_ID");
        } else if (Platform.CPI.equals(platform) || Platform.API_MANAGEMENT.equals(platform)) {
            // CPI and API_MANAGEMENT share the CPI column list and the same three defaults.
            for (SortEntity sortEntity : sortEntities) {
                if (POSSIBLE_COLUMN_NAMES_FOR_CPI_SYSTEM.contains(sortEntity.getColumnName())) {
                    filteredSortEntities.add(sortEntity);
                }
            }
            // Example for CPI: [TECHNICAL_NAME DESC, INT_NAME ASC] drops INT_NAME, because it is
            // not a CPI column, and yields [TECHNICAL_NAME DESC, PACKAGE_NAME ASC, SYSTEM_ID ASC].
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "PACKAGE_NAME");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "TECHNICAL_NAME");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "SYSTEM_ID");
        } else {
            // Any other platform value, including null (printed as "null" in the message), throws
            // before sortEntities is reassigned, so the caller's original sorts stay in place.
            throw new ApplicationDaoException("Unexpected Agent Platform type: " + platform);
        }
        // The inherited sort list is replaced only after all filtering and defaults are done.
        sortEntities = filteredSortEntities;
    }

    /**
     * Appends an ascending sort for columnName unless the caller's original sorts already contain
     * that column.
     */
    private void addSortEntityIfNecessary(List<SortEntity> filteredSortEntities,
                                          Map<String, SortEntity> filteredSortEntitiesMap,
                                          String columnName) {
        // The check uses the map of original sorts, not the growing filtered list. This is enough
        // because the default column names passed in a single call are all distinct.
        if (!filteredSortEntitiesMap.containsKey(columnName)) {
            // Defaults are always ascending, whatever directions the caller used elsewhere.
            filteredSortEntities.add(new SortEntity(columnName, SortEntity.SortDirection.ASC));
        }
    }
}
