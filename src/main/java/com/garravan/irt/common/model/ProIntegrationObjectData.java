/*
 * Holds one integration object keyed by a message header, with its extra settings kept as a JSON
 * string in additionalData. getDeserializedAdditionalData parses that string into an
 * AdditionalData object on first use and caches it. serializeAdditionalData writes the cached
 * object back into the string, so changes made through the object reach the string field only
 * after that call. The title, compressed header and hash come from the header. Sender module
 * process data is kept both as an object and as Java-serialized bytes, and the two channel check
 * methods decide per channel from a strategy and a name filter.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.integrationobjectanalyzer.IntegrationObjectValidationResult;
import com.garravan.irt.common.model.integrationobjectanalyzer.Severity;
import com.garravan.irt.common.model.integrationobjectanalyzer.ValidationType;
import com.garravan.irt.common.model.scenario.ProPollingOptions;
import com.garravan.irt.common.model.util.MessageMappingObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.annotation.JsonDeserialize;

@Getter
@Setter
@ToString(callSuper = true, of = "header")
public class ProIntegrationObjectData extends IntegrationObjectData {

    /**
     * getIntegrationObjectDataType returns this constant for every instance of this class.
     */
    public static final String TYPE = "ProIntegrationObjectData";

    /**
     * Settings bag that travels as JSON inside additionalData. Lombok generates accessors, and the
     * hand-written getters and setters below replace the generated ones for their fields.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {

        /**
         * The check methods below read this: EXCLUDE_CHANNELS skips channels named in the filter,
         * and INCLUDE_CHANNELS processes only those channels.
         */
        public enum ChannelSelectionStrategy {
            EXCLUDE_CHANNELS, INCLUDE_CHANNELS
        }

        private String trackedObjectId;
        private String integrationFlowTitle;
        private ProcessingType scenarioProcessingType;
        private boolean overrideScenarioType;
        private ProMessagesRetrievingWay proMessagesRetrievingWay;
        /**
         * updateProMessagesRetrievingWayIfAllowed replaces this default and may copy it into
         * proMessagesRetrievingWay.
         */
        private ProMessagesRetrievingWay defaultProMessagesRetrievingWay = ProMessagesRetrievingWay.PI_MESSAGE_LOG;
        private boolean overrideProMessagesRetrievingWay;
        private String scenarioId;
        private List<ReceiverInterfaces> receiverInterfacesList;
        private List<OutboundProcessing> outboundProcessingList;
        private boolean hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings;
        private ChannelInfo senderChannel;
        private Set<ChannelInfo> receiverChannels;
        /**
         * These flags are Boolean wrappers so null can mean "not set".
         * isLoggingConfigurationPresentedInModel relies on that for useGlobalLoggingConfiguration.
         */
        private Boolean useGlobalStagingConfiguration;
        private Boolean useGlobalLoggingConfiguration;
        private String stagingOptions;
        private String loggingOptions;
        private Boolean wildcard;
        private ChannelDirection wildcardSide;
        private Set<String> relatedAgreementIds;
        private String parentScenarioInTheBridge;
        private Set<String> childScenariosInTheBridge;
        private boolean testSeparately;
        private String relatedWildcardIco;
        private Set<String> relatedWildcardIcos;
        /**
         * Initializers apply only on no-arg construction. JSON can still set null, so the getters
         * below fall back to the same defaults.
         */
        private Boolean updateChannelsWithPassword = true;
        private Boolean hasExternalSender = false;
        private ProPollingOptions pollingOptions;
        private ChannelSelectionStrategy channelSelectionStrategy = ChannelSelectionStrategy.EXCLUDE_CHANNELS;
        private Set<String> channelsFilterForModulesUpdate;
        private Set<String> messageInterfacesWhichShouldBePolled;
        private boolean addLogVersionStatusToTheMessagesLookup;
        private List<MessageMappingObject> messageMappingObjects;
        private List<IntegrationObjectValidationResult> validationResults;
        private List<MigrationSettingsItem> migrationSettingsItems;

        /**
         * Writes the default back into the field, so the field stays non-null after the first
         * read. The channel check methods depend on getting exactly one of the two enum values
         * here.
         */
        public ChannelSelectionStrategy getChannelSelectionStrategy() {
            if (channelSelectionStrategy == null) {
                channelSelectionStrategy = ChannelSelectionStrategy.EXCLUDE_CHANNELS;
            }
            return channelSelectionStrategy;
        }

        /**
         * Returns the live set rather than a copy, so callers that add names change this object's
         * filter.
         */
        public Set<String> getChannelsFilterForModulesUpdate() {
            if (channelsFilterForModulesUpdate == null) {
                channelsFilterForModulesUpdate = new HashSet<>();
            }
            return channelsFilterForModulesUpdate;
        }

        /**
         * A missing value is replaced once by the result of ProPollingOptions.createDefault and
         * then reused.
         */
        public ProPollingOptions getPollingOptions() {
            if (pollingOptions == null) {
                pollingOptions = ProPollingOptions.createDefault();
            }
            return pollingOptions;
        }

        public List<IntegrationObjectValidationResult> getValidationResults() {
            if (validationResults == null) {
                validationResults = new ArrayList<>();
            }
            return validationResults;
        }

        public List<MigrationSettingsItem> getMigrationSettingsItems() {
            if (migrationSettingsItems == null) {
                migrationSettingsItems = new ArrayList<>();
            }
            return migrationSettingsItems;
        }

        /**
         * Builds a new list on each call, with the sender first (if any) and then the receivers in
         * set order. For example, no sender and two receivers gives a list of two. Marked ignored
         * so the JSON does not carry a duplicate of the two fields.
         */
        @JsonIgnore
        public List<ChannelInfo> getChannels() {
            List<ChannelInfo> channels = new ArrayList<>();
            if (senderChannel != null) {
                channels.add(senderChannel);
            }
            if (receiverChannels != null) {
                channels.addAll(receiverChannels);
            }
            return channels;
        }

        /**
         * On reading JSON, Jackson builds this property as a SortedSet, so the elements are held
         * in sorted order rather than file order. The same holds for the other setters with this
         * annotation.
         */
        @JsonDeserialize(as = SortedSet.class)
        public void setRelatedAgreementIds(Set<String> relatedAgreementIds) {
            this.relatedAgreementIds = relatedAgreementIds;
        }

        @JsonDeserialize(as = SortedSet.class)
        public void setRelatedWildcardIcos(Set<String> relatedWildcardIcos) {
            this.relatedWildcardIcos = relatedWildcardIcos;
        }

        @JsonDeserialize(as = SortedSet.class)
        public void setChildScenariosInTheBridge(Set<String> childScenariosInTheBridge) {
            this.childScenariosInTheBridge = childScenariosInTheBridge;
        }

        @JsonDeserialize(as = SortedSet.class)
        public void setReceiverChannels(Set<ChannelInfo> receiverChannels) {
            this.receiverChannels = receiverChannels;
        }

        /**
         * Null-safe read: a null from JSON counts as true, matching the field initializer.
         */
        public Boolean getUpdateChannelsWithPassword() {
            return updateChannelsWithPassword != null ? updateChannelsWithPassword : true;
        }

        /**
         * Null-safe read: a null counts as false.
         */
        public Boolean getHasExternalSender() {
            return hasExternalSender != null ? hasExternalSender : false;
        }

        @JsonDeserialize(as = SortedSet.class)
        public void setChannelsFilterForModulesUpdate(Set<String> channelsFilterForModulesUpdate) {
            this.channelsFilterForModulesUpdate = channelsFilterForModulesUpdate;
        }

        @JsonDeserialize(as = SortedSet.class)
        public void setMessageInterfacesWhichShouldBePolled(Set<String> messageInterfacesWhichShouldBePolled) {
            this.messageInterfacesWhichShouldBePolled = messageInterfacesWhichShouldBePolled;
        }

        /**
         * Always records the new default, but replaces the current way only when it is not
         * overridden. For example, with the override set and a current value of X, passing Y
         * leaves X in use while the default becomes Y.
         */
        public void updateProMessagesRetrievingWayIfAllowed(ProMessagesRetrievingWay defaultProMessagesRetrievingWay) {
            this.defaultProMessagesRetrievingWay = defaultProMessagesRetrievingWay;
            if (!overrideProMessagesRetrievingWay) {
                this.proMessagesRetrievingWay = defaultProMessagesRetrievingWay;
            }
        }

        /**
         * Per-agent, per-flow entry that findMigrationSettingsItem matches on agentId and
         * iflowName.
         */
        @Data
        @NoArgsConstructor
        @AllArgsConstructor
        public static class MigrationSettingsItem implements Serializable {

            private String agentId;
            private String iflowName;
            private String migrationConfigId;
        }
    }

    /**
     * Computed value that is still written to JSON as the compressedHeader property.
     */
    @JsonProperty
    public String getCompressedHeader() {
        return getStringifiedHeader(this.header);
    }

    /**
     * Delegates to the header's own hash, so the header must be set before this is called.
     */
    public String getHash() {
        return buildHash(header);
    }

    public static String buildHash(MessageHeaderID header) {
        return header.hash();
    }

    /**
     * Any JacksonException is wrapped in a DataSerializationException whose message includes the
     * object's toString.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException e) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for ProIntegrationObjectData model.", additionalData), e);
        }
    }

    /**
     * A null string yields a fresh AdditionalData with its field defaults rather than null.
     * Malformed JSON raises DataDeserializationException.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (JacksonException e) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for ProIntegrationObjectData model.", serializedAdditionalData), e);
        }
    }

    /**
     * Parses the object's raw string and replaces the cached parse, whatever it held before.
     */
    public static void deserializeAdditionalData(ProIntegrationObjectData proIntegrationObjectData) {
        proIntegrationObjectData.setDeserializedAdditionalData(deserializeAdditionalData(proIntegrationObjectData.additionalData));
    }

    private MessageHeaderID header;

    /**
     * Joins six header fields with "|", turning blank or null values into empty text, so the
     * result always has five separators and fixed positions. For example, party blank, component
     * A, interface I, namespace urn:x, receiver party null and receiver component B give
     * "|A|I|urn:x||B".
     */
    public static String getStringifiedHeader(MessageHeaderID header) {
        StringBuilder headerBuilder = new StringBuilder();
        headerBuilder.append(StringUtils.defaultIfBlank(header.getSenderPartyID(), "")).append("|");
        headerBuilder.append(StringUtils.defaultIfBlank(header.getSenderComponentID(), "")).append("|");
        headerBuilder.append(StringUtils.defaultIfBlank(header.getInterfaceName(), "")).append("|");
        headerBuilder.append(StringUtils.defaultIfBlank(header.getInterfaceNamespace(), "")).append("|");
        headerBuilder.append(StringUtils.defaultIfBlank(header.getReceiverPartyID(), "")).append("|");
        headerBuilder.append(StringUtils.defaultIfBlank(header.getReceiverComponentID(), ""));
        return headerBuilder.toString();
    }

    private String serializedSenderModuleProcessId;
    private boolean hasIrtModules;
    private boolean hasValidationErrors;
    private boolean hasValidationWarnings;
    private String scenarioId;
    private String processingTypeShortName;
    private AdapterType senderChannelAdapterType;
    private String senderChannelMessageProtocol;
    /**
     * Raw JSON of AdditionalData. The setter clears the cached parse whenever this changes.
     */
    private String additionalData;

    /**
     * Cache filled by getDeserializedAdditionalData. It is kept out of JSON so only the string
     * form is written.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;
    /**
     * Java-serialized form of deserializedSenderModuleProcess. It is excluded from JSON and
     * converted back by deserializeSenderModuleProcess.
     */
    @JsonIgnore
    private byte[] serializedSenderModuleProcess;
    @JsonIgnore
    private ModuleProcess deserializedSenderModuleProcess;
    private TrackedObject trackedObject;
    private String relatedObjectsFieldName;
    private List<IntegrationObject> relatedObjects;

    @Override
    public String getIntegrationObjectDataType() {
        return TYPE;
    }

    @Override
    public String getTitle() {
        // The title is the same pipe-joined header text as the compressedHeader property.
        return getCompressedHeader();
    }

    /**
     * Builds an id map once and then looks up each object's tracked object id in it. An id with no
     * match sets the tracked object to null. Each lookup also forces that object's additional data
     * to be parsed.
     */
    public static void fillTrackedObjects(List<ProIntegrationObjectData> proIntegrationObjectDataList, List<TrackedObject> trackedObjects) {
        Map<String, TrackedObject> idToTrackedObjectMap = Utils.buildIdToObjectMap(
            trackedObjects,
            AbstractEntity::getId
        );
        for (ProIntegrationObjectData objectData : proIntegrationObjectDataList) {
            objectData.setTrackedObject(
                idToTrackedObjectMap.get(objectData.getDeserializedAdditionalData().getTrackedObjectId())
            );
        }
    }

    // Lazily parses the additional data JSON on first access
    public AdditionalData getDeserializedAdditionalData() {
        // A null cache means either a first read or a call to setAdditionalData since the last
        // parse, so a new string is always picked up here.
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    /**
     * For a non-null process, stores both the object and its serialized bytes so the two stay in
     * step. For null, only the object field is changed.
     */
    public void serializeAndSetSenderModuleProcess(ModuleProcess moduleProcess) {
        this.deserializedSenderModuleProcess = moduleProcess;
        if (deserializedSenderModuleProcess != null) {
            this.serializedSenderModuleProcess = SerializationUtils.serialize(moduleProcess);
        }
    }

    /**
     * Restores the object from its stored bytes. It does nothing when no bytes are held, so any
     * object already set stays in place.
     */
    public void deserializeSenderModuleProcess() {
        if (serializedSenderModuleProcess != null) {
            this.deserializedSenderModuleProcess = SerializationUtils.deserialize(serializedSenderModuleProcess);
        }
    }

    public void setAdditionalData(String additionalData) {
        // Dropping the cache matters: without it, reads would return the old parse, and
        // serializeAdditionalData would write that old parse over the new string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Must be called after any change made through getDeserializedAdditionalData, or the
        // change is lost when only the string is persisted.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    public boolean isPartOfTheBridgeScenario() {
        // An object belongs to a bridge when it has a parent scenario or a non-empty set of child
        // scenarios.
        return getDeserializedAdditionalData().getParentScenarioInTheBridge() != null || CollectionUtils.isNotEmpty(getDeserializedAdditionalData().getChildScenariosInTheBridge());
    }

    public boolean isAsyncSyncBridge() {
        AdditionalData additionalData = getDeserializedAdditionalData();
        // Both the EO and EOIO variants count as an async-sync bridge.
        return ProcessingType.ASYNC_SYNC_BRIDGE_EO.equals(additionalData.getScenarioProcessingType())
            || ProcessingType.ASYNC_SYNC_BRIDGE_EOIO.equals(additionalData.getScenarioProcessingType());
    }

    public boolean isSyncAsyncBridge() {
        AdditionalData additionalData = getDeserializedAdditionalData();
        return ProcessingType.SYNC_ASYNC_BRIDGE.equals(additionalData.getScenarioProcessingType());
    }

    public boolean isChildScenarioOfAsyncSyncBridge() {
        AdditionalData additionalData = getDeserializedAdditionalData();
        // A child is an async-sync bridge object that also names a parent scenario.
        return isAsyncSyncBridge() && additionalData.getParentScenarioInTheBridge() != null;
    }

    @JsonIgnore
    public boolean isDefaultAdapterModulesValidationFailed() {
        // True when any validation result is a DEFAULT_ADAPTER_MODULES error. An empty list gives
        // false, because the getter supplies an empty list instead of null.
        return getDeserializedAdditionalData().getValidationResults().stream()
            .anyMatch(
                validationResult -> ValidationType.DEFAULT_ADAPTER_MODULES.equals(validationResult.getValidationType())
                    && Severity.ERROR.equals(validationResult.getSeverity())
            );
    }

    @JsonIgnore
    public boolean isLoggingConfigurationPresentedInModel() {
        return getDeserializedAdditionalData().getUseGlobalLoggingConfiguration() != null;
    }

    public void updateScenarioProcessingTypeIfAllowed(ProcessingType scenarioProcessingType) {
        // When the scenario type is overridden, nothing changes. Otherwise a null type clears the
        // stored scenario type but keeps the previous processingTypeShortName.
        if (!getDeserializedAdditionalData().isOverrideScenarioType()) {
            if (scenarioProcessingType != null) {
                this.processingTypeShortName = scenarioProcessingType.getShortName();
            }
            getDeserializedAdditionalData().setScenarioProcessingType(scenarioProcessingType);
        }
    }

    public AdditionalData.MigrationSettingsItem findMigrationSettingsItem(String cpiAgentId, String iflowName) {
        // Linear scan that returns the first item matching both agent id and flow name, or null if
        // none matches.
        for (AdditionalData.MigrationSettingsItem migrationSettingsItem : getDeserializedAdditionalData().getMigrationSettingsItems()) {
            if (migrationSettingsItem.getAgentId().equals(cpiAgentId) && migrationSettingsItem.getIflowName().equals(iflowName)) {
                return migrationSettingsItem;
            }
        }
        return null;
    }

    public boolean checkIfNeedToStopProcessingOfTheChannel(CommunicationChannelID channelID) {
        AdditionalData.ChannelSelectionStrategy channelSelectionStrategy = getDeserializedAdditionalData().getChannelSelectionStrategy();
        Set<String> channelsFilterForModulesUpdate = getDeserializedAdditionalData().getChannelsFilterForModulesUpdate();
        String trackedObjectName = TrackedObject.extractName(channelID);
        // Example with filter {X}: EXCLUDE_CHANNELS stops channel X and lets Y through, while
        // INCLUDE_CHANNELS lets X through and stops Y. INCLUDE_CHANNELS with an empty filter stops
        // every channel.
        return AdditionalData.ChannelSelectionStrategy.EXCLUDE_CHANNELS.equals(channelSelectionStrategy) && channelsFilterForModulesUpdate.contains(trackedObjectName) ||
            AdditionalData.ChannelSelectionStrategy.INCLUDE_CHANNELS.equals(channelSelectionStrategy) && !channelsFilterForModulesUpdate.contains(trackedObjectName);
    }

    public boolean checkIfNeedToContinueProcessingOfTheChannel(CommunicationChannelID channelID) {
        AdditionalData.ChannelSelectionStrategy channelSelectionStrategy = getDeserializedAdditionalData().getChannelSelectionStrategy();
        Set<String> channelsFilterForModulesUpdate = getDeserializedAdditionalData().getChannelsFilterForModulesUpdate();
        String trackedObjectName = TrackedObject.extractName(channelID);
        // The getter always returns one of the two strategies, so this result is always the
        // negation of checkIfNeedToStopProcessingOfTheChannel for the same channel.
        return AdditionalData.ChannelSelectionStrategy.EXCLUDE_CHANNELS.equals(channelSelectionStrategy) && !channelsFilterForModulesUpdate.contains(trackedObjectName) ||
            AdditionalData.ChannelSelectionStrategy.INCLUDE_CHANNELS.equals(channelSelectionStrategy) && channelsFilterForModulesUpdate.contains(trackedObjectName);
    }
}
