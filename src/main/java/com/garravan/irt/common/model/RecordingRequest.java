/*
 * Models a recording request whose extra settings live in a JSON string, `additionalData`, which
 * is parsed lazily into a cached `AdditionalData` object. Instance logic reads that cache to
 * choose a time bound for fetching messages, to count received message groups per message and
 * partner, and to decide whether recording is complete. Static `fill*` helpers join batches of
 * requests with their agent objects, templates, messages and counters by id.
 * `fillAllPayloadsLoaded` reads the inbound and outbound counts, so it must run after
 * `fillInboundCount` and `fillOutboundCount`.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.HistoricLookupPeriod;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.projection.Counter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

import tools.jackson.core.JacksonException;

/**
 * Lombok writes accessors for every field except those coded by hand below (`setAdditionalData`,
 * `getDeserializedAdditionalData`), because Lombok skips a method that already exists.
 */
@Getter
@Setter
public class RecordingRequest extends AbstractEntity {

    private String agentObjectId;

    private String testingTemplateId;

    private String testRunId;

    private Date creationDate;

    private String createdBy;

    private int messageCount;

    /**
     * New instances start in STARTED until a setter changes the state.
     */
    private RecordingStatus state = RecordingStatus.STARTED;

    private boolean hasConfidentialData;

    private String organizationId;

    /**
     * The raw JSON is what gets persisted; the parsed object below is only a cache of it.
     */
    private String additionalData;

    /**
     * Kept out of JSON output; edits made to this object reach `additionalData` only after
     * `serializeAdditionalData()` is called.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * Filled by `fillAgentObjects`, `fillTestingTemplates` and `fillMessages` rather than by the
     * id fields themselves.
     */
    private IntegrationObject agentObject;

    private TestingTemplate testingTemplate;

    private List<Message> messages;

    private boolean allPayloadsLoaded;

    private int receivedInboundCount;

    private int receivedOutboundCount;

    /**
     * Keys come from `createMessageAndPartnerKey`; the map stays null until
     * `fillReceivedMessageGroupsPerMessageAndPartner` runs, which the per-combination check needs
     * first.
     */
    private Map<String, Integer> receivedMessageGroupsCountPerMessageAndPartner;

    /**
     * The order of checks matters: chosen message groups have no time bound (null), and a receiver
     * determination agent uses the dual stack period even under HISTORIC_MESSAGES. Plain historic
     * fetching uses its own period, and every other policy starts at the creation date.
     */
    public Date calculateLeftBoundDate(Date currentDate) {
        AdditionalData deserializedAdditionalData = getDeserializedAdditionalData();
        if (FetchPolicyType.FETCH_CHOSEN_MESSAGE_GROUPS.equals(deserializedAdditionalData.getFetchPolicy())) {
            return null;
        }
        if (isDualStackObject()) {
            // Unlike the historic period, the dual stack period gets no default here, so it must
            // be set for receiver determination agents.
            return deserializedAdditionalData.getDualStackHistoricLookupPeriod().getDateAtTheLeftBoundOfPeriod(currentDate);
        }
        if (FetchPolicyType.HISTORIC_MESSAGES.equals(deserializedAdditionalData.getFetchPolicy())) {
            if (deserializedAdditionalData.getHistoricLookupPeriod() == null) {
                // The default is written into the cached object, so later calls see ONE_HOUR, and
                // a later `serializeAdditionalData()` persists it.
                deserializedAdditionalData.setHistoricLookupPeriod(HistoricLookupPeriod.ONE_HOUR);
            }
            return deserializedAdditionalData.getHistoricLookupPeriod().getDateAtTheLeftBoundOfPeriod(currentDate);
        } else {
            return creationDate;
        }
    }

    /**
     * Kept out of JSON so Jackson does not serialize the object through a reference to itself.
     */
    @JsonIgnore
    public RecordingRequest getSelf() {
        return this;
    }

    /**
     * Triggers lazy parsing of the additional data if it has not happened yet.
     */
    public boolean isDualStackObject() {
        return IntegrationObjectType.RECEIVER_DETERMINATION.equals(getDeserializedAdditionalData().getAgentObjectType());
    }

    /**
     * Example: messageCount 10 with 4 inbound received gives 6; the result goes negative once more
     * than messageCount have arrived.
     */
    public int getCountOfNeededMessages() {
        return messageCount - receivedInboundCount;
    }

    /**
     * Jackson failures are rethrown as DataSerializationException, with the object's `toString` in
     * the message.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for RecordingRequest model.", additionalData), ex);
        }
    }

    /**
     * Parse failures become DataDeserializationException, and the raw JSON is included in the
     * message.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData)  {
        try {
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (JacksonException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for RecordingRequest model.", serializedAdditionalData), ex);
        }
    }

    /**
     * A null or blank string yields an empty AdditionalData instead of a parse. The result is
     * cached, so changes to the returned object persist across calls until `setAdditionalData`
     * clears it.
     */
    public AdditionalData getDeserializedAdditionalData()  {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = StringUtils.isNotBlank(additionalData) ? deserializeAdditionalData(additionalData) : new AdditionalData();
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache first makes the next read parse the new JSON; without it the stale
        // parsed object would still be returned.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Must be called after changing the object from `getDeserializedAdditionalData()`, or those
     * changes never reach the stored string.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * A request whose `agentObjectId` has no match in the list gets a null agent object.
     */
    public static void fillAgentObjects(List<RecordingRequest> recordingRequests, List<IntegrationObject> integrationObjects) {
        Map<String, IntegrationObject> idToIntegrationObjectMap = Utils.buildIdToObjectMap(integrationObjects, AbstractEntity::getId);
        for (RecordingRequest recordingRequest : recordingRequests) {
            recordingRequest.setAgentObject(idToIntegrationObjectMap.get(recordingRequest.getAgentObjectId()));
        }
    }

    public static void fillTestingTemplates(List<RecordingRequest> recordingRequests, List<TestingTemplate> testingTemplates) {
        Map<String, TestingTemplate> idToTestingTemplateMap = Utils.buildIdToObjectMap(testingTemplates, AbstractEntity::getId);
        for (RecordingRequest recordingRequest : recordingRequests) {
            recordingRequest.setTestingTemplate(idToTestingTemplateMap.get(recordingRequest.getTestingTemplateId()));
        }
    }

    /**
     * Messages are appended to any existing list, so calling this twice with the same messages
     * duplicates them; messages for requests not in the list are skipped.
     */
    public static void fillMessages(List<RecordingRequest> recordingRequests, List<Message> messages) {
        Map<String, RecordingRequest> idToRecordingRequestMap = Utils.buildIdToObjectMap(recordingRequests, AbstractEntity::getId);
        for (Message message: messages) {
            if (idToRecordingRequestMap.containsKey(message.getRecordingRequestId())) {
                if (idToRecordingRequestMap.get(message.getRecordingRequestId()).getMessages() == null) {
                    idToRecordingRequestMap.get(message.getRecordingRequestId()).setMessages(new ArrayList<>());
                }
                idToRecordingRequestMap.get(message.getRecordingRequestId()).getMessages().add(message);
            }
        }
    }

    /**
     * Counters for unknown ids are ignored, and requests without a counter keep their current
     * count (0 unless set earlier).
     */
    public static void fillInboundCount(List<RecordingRequest> recordingRequests, List<Counter> inboundCounters) {
        Map<String, RecordingRequest> idToRecordingRequestMap = Utils.buildIdToObjectMap(recordingRequests, AbstractEntity::getId);
        for (Counter counter: inboundCounters) {
            if (idToRecordingRequestMap.containsKey(counter.getEntityId())) {
                idToRecordingRequestMap.get(counter.getEntityId()).setReceivedInboundCount(counter.getCount());
            }
        }
    }

    public static void fillOutboundCount(List<RecordingRequest> recordingRequests, List<Counter> outboundCounters) {
        Map<String, RecordingRequest> idToRecordingRequestMap = Utils.buildIdToObjectMap(recordingRequests, AbstractEntity::getId);
        for (Counter counter: outboundCounters) {
            if (idToRecordingRequestMap.containsKey(counter.getEntityId())) {
                idToRecordingRequestMap.get(counter.getEntityId()).setReceivedOutboundCount(counter.getCount());
            }
        }
    }

    /**
     * A request with no inbound and no outbound messages counts as not loaded. Otherwise it is
     * loaded if it has no remote counter or its counter is 0. Example: 3 inbound and a remote
     * count of 2 gives false.
     */
    public static void fillAllPayloadsLoaded(List<RecordingRequest> recordingRequests, List<Counter> storedRemotelyCounters) {
        Map<String, Integer> entityIdToCountMap = Counter.toMap(storedRemotelyCounters);
        for (RecordingRequest recordingRequest : recordingRequests) {
            if (recordingRequest.getReceivedInboundCount() == 0 && recordingRequest.getReceivedOutboundCount() == 0) {
                recordingRequest.setAllPayloadsLoaded(false);
            } else if (entityIdToCountMap.containsKey(recordingRequest.getId())) {
                recordingRequest.setAllPayloadsLoaded(entityIdToCountMap.get(recordingRequest.getId()) == 0);
            } else {
                recordingRequest.setAllPayloadsLoaded(true);
            }
        }
    }

    /**
     * Rebuilds the map on each call and counts each distinct group id once, keyed by the message
     * and partner of the first message seen in that group. Example: groups g1(M,P), g1(M,P),
     * g2(M,P), g3(N,P) give M|P=2 and N|P=1.
     */
    public void fillReceivedMessageGroupsPerMessageAndPartner(List<Message> inboundMessages) {
        receivedMessageGroupsCountPerMessageAndPartner = new HashMap<>();
        Set<String> processedMessageGroups = new HashSet<>();

        for (Message inboundMessage : inboundMessages) {
            if (processedMessageGroups.contains(inboundMessage.getGroupId())) {
                continue;
            }
            processedMessageGroups.add(inboundMessage.getGroupId());
            String key = createMessageAndPartnerKey(inboundMessage.getDeserializedAdditionalData().getMessage(), inboundMessage.getDeserializedAdditionalData().getPartner());
            // The key starts at 0 so the increment below always finds a value.
            receivedMessageGroupsCountPerMessageAndPartner.putIfAbsent(key, 0);
            receivedMessageGroupsCountPerMessageAndPartner.put(key, receivedMessageGroupsCountPerMessageAndPartner.get(key) + 1);
        }
    }

    /**
     * With the per-combination strategy, each combination seen so far needs at least messageCount
     * groups, and an empty map means not done. FUTURE_MESSAGES also requires the recording period
     * to have passed. Otherwise only the inbound total is compared with messageCount.
     */
    public boolean checkIfAllRequiredMessagesRecorded() {
        IntegrationObject.RecordingConfiguration usedRecordingConfiguration = getDeserializedAdditionalData().getUsedRecordingConfiguration();
        if (usedRecordingConfiguration.isEnablePerMessageAndPartnerCombinationStrategy()) {
            boolean allRequiredMessagesAreRecorded = !getReceivedMessageGroupsCountPerMessageAndPartner().isEmpty();
            for (Map.Entry<String, Integer> messageAndPartnerToCountOfReceivedMessageGroupsMapEntry : getReceivedMessageGroupsCountPerMessageAndPartner().entrySet()) {
                if (messageAndPartnerToCountOfReceivedMessageGroupsMapEntry.getValue() < messageCount) {
                    allRequiredMessagesAreRecorded = false;
                    break;
                }
            }
            boolean recordingTimoutIsReachedOrNotConfigured = true;
            if (FetchPolicyType.FUTURE_MESSAGES.equals(getDeserializedAdditionalData().getFetchPolicy())) {
                // Example: created at 10:00 with a period of 2 hours, the timeout counts as
                // reached only once the current time is after 12:00.
                if (!DateUtils.addHours(creationDate, usedRecordingConfiguration.getRecordingPeriod()).before(new Date())) {
                    recordingTimoutIsReachedOrNotConfigured = false;
                }
            }
            return recordingTimoutIsReachedOrNotConfigured && allRequiredMessagesAreRecorded;
        } else {
            return receivedInboundCount >= messageCount;
        }
    }

    /**
     * Joins both values with a pipe; a null value is rendered as the text "null".
     */
    public static String createMessageAndPartnerKey(String message, String partner) {
        return String.format("%s|%s", message, partner);
    }

    /**
     * Reads the agent id stored in the additional data, not the `agentObjectId` field, and is kept
     * out of JSON.
     */
    @JsonIgnore
    public String getAgentId() {
        return getDeserializedAdditionalData().getAgentId();
    }

    /**
     * Prints only identity, agent id, date, state and the confidentiality flag, leaving out the
     * JSON and message lists.
     */
    @Override
    public String toString() {
        return "RecordingRequest(super=" + super.toString() +
               ", agentObjectId=" + getAgentObjectId() +
               ", creationDate=" + getCreationDate() +
               ", state=" + getState() +
               ", hasConfidentialData=" + isHasConfidentialData() +
               ")";
    }

    /**
     * Stored as the JSON in `additionalData`; Lombok supplies constructors, value equality and
     * `toString`.
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @EqualsAndHashCode
    @ToString
    @Getter
    @Setter
    public static class AdditionalData implements Serializable {

        private String agentId;

        private IntegrationObject.RecordingConfiguration usedRecordingConfiguration;

        private boolean updateChannelsWithPassword;

        private IntegrationObjectType agentObjectType;

        /**
         * Not read anywhere in this class.
         */
        @Deprecated
        private boolean useRecordingRequestCreationDateAsLeftDateBound = false;

        private FetchPolicyType fetchPolicy;

        private HistoricLookupPeriod historicLookupPeriod;

        private HistoricLookupPeriod dualStackHistoricLookupPeriod;

        private ProMessagesRetrievingWay proMessagesRetrievingWay;

        private boolean jmsIntegrationEnabled;

        private ProMessagesDownloadingWay proMessagesDownloadingWay;

        private List<String> rootMessageIds;

        private List<String> messageProcessingLogIds;

        private boolean atLeastOnePollingWasCompleted;

        private String runtimeLocationId;

        /**
         * Creating the list on first access lets callers add ids without a null check, and the
         * field keeps that list afterwards.
         */
        public List<String> getRootMessageIds() {
            if (rootMessageIds == null) {
                rootMessageIds = new ArrayList<>();
            }
            return rootMessageIds;
        }

        public List<String> getMessageProcessingLogIds() {
            if (messageProcessingLogIds == null) {
                messageProcessingLogIds = new ArrayList<>();
            }
            return messageProcessingLogIds;
        }
    }
}
