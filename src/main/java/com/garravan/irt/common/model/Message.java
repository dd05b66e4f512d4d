/*
 * Represents one recorded message with its group, direction, stage, payload references and a JSON
 * string of further metadata. That JSON string in additionalData is the stored form.
 * getDeserializedAdditionalData() parses it once into a cached AdditionalData, setAdditionalData()
 * drops the cache, and serializeAdditionalData() writes edits to the cached object back to the
 * string. Message properties are parsed on demand from strings inside AdditionalData, and the
 * source platform decides whether they come from dynamic configuration or trace message
 * properties. Static helpers number and regenerate group ids, build grouping hashes and display
 * titles, and split or sort message lists by group and remote processing date.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.util.CompoundPropertyParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;

/**
 * Lombok generates getters and setters for every field except those written by hand below, which
 * are the additional data getter and setter and the two property list getters; toString skips
 * every field marked ToString.Exclude.
 */
@Getter
@Setter
@ToString
public class Message extends AbstractEntity {

    private String testCaseId;

    private String recordingRequestId;

    private String groupId;

    private String outboundGroupId;

    private String orderNumber;

    private IntegrationObjectType objectType;

    private Direction direction;

    private MessageProcessingStage stage;

    private ProcessingType processingType;

    @ToString.Exclude
    private FileType messageType;

    private Date creationDate;

    @ToString.Exclude
    private String createdBy;

    private Date remoteProcessingDate;

    private String payloadId;

    private String remotePayloadId;

    @ToString.Exclude
    private boolean tempMessage;

    private String externalId;

    @ToString.Exclude
    private boolean hasConfidentialData;

    private boolean testWithAggregator;

    private boolean mplAttachment;

    /**
     * Kept out of JSON, so a message read from JSON has no organization id until one is set;
     * copyMessage carries it over directly.
     */
    @ToString.Exclude
    @JsonIgnore
    private String organizationId;

    /**
     * Stored JSON form of AdditionalData and the value that is persisted; a null value parses to a
     * fresh AdditionalData with its defaults.
     */
    @ToString.Exclude
    private String additionalData;

    @ToString.Exclude
    private String messageDataId;

    /**
     * Parse cache of additionalData, excluded from JSON; edits made to it differ from the string
     * until serializeAdditionalData() is called.
     */
    @ToString.Exclude
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * Sequence number assigned by calcMessageGroupIdIntegerRepresentation; it stays null until
     * that runs over a list containing this message.
     */
    @ToString.Exclude
    private Integer groupIdInt;
    /**
     * Numbers outbound messages by outboundGroupId within their group, restarting at 1 in each
     * group; inbound messages keep whatever value they had.
     */
    @ToString.Exclude
    private Integer outboundGroupIdInt;

    @ToString.Exclude
    private BlobStoreEntry payloadEntry;

    /**
     * Parsed form of the dynamic configuration string in AdditionalData;
     * extractMessagePropertiesAsMap treats null here as not yet parsed.
     */
    @ToString.Exclude
    private List<DynamicProperty> dynamicConfiguration;

    @ToString.Exclude
    private List<RunStepProperty> traceMessageProperties;

    /**
     * The title is derived from additional data, so calling this also parses and caches that data
     * as a side effect.
     */
    @Override
    public String getEntityTitle() {
        return getTitle();
    }

    /**
     * Parses lazily on first access; invalid JSON throws DataDeserializationException on every
     * call, because nothing gets cached after a failure.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    /**
     * Clears the cache first so the next getDeserializedAdditionalData() re-parses the new string
     * instead of returning data from the old one.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the cached object back; when nothing was cached it parses first, so a null string
     * becomes the JSON of a default AdditionalData.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Jackson failures are rethrown as DataSerializationException, with the object's toString
     * embedded in the message.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                    String.format("Error occurred while serializing additional data %s for Message model.", additionalData),
                    ex
            );
        }
    }

    /**
     * Null input yields a new AdditionalData whose platform defaults to PRO, so messages without
     * metadata follow the PRO branches in every platform switch below.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null ?
                    jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                    String.format("Error occurred while deserializing additional data %s for Message model.", serializedAdditionalData),
                    ex
            );
        }
    }

    /**
     * Never returns null; the empty list it creates also counts as already parsed for
     * extractMessagePropertiesAsMap.
     */
    public List<DynamicProperty> getDynamicConfiguration() {
        if (dynamicConfiguration == null) {
            dynamicConfiguration = new ArrayList<>();
        }
        return dynamicConfiguration;
    }

    /**
     * Re-parses on every call, replacing the list and discarding changes made to the previous one;
     * returns this for chaining.
     */
    public Message parseDynamicConfiguration() {
        String serializedDynamicConfiguration = getDeserializedAdditionalData().serializedDynamicConfiguration;
        dynamicConfiguration = CompoundPropertyParser.parseDynamicConfigurationFully(serializedDynamicConfiguration);
        return this;
    }

    public List<RunStepProperty> getTraceMessageProperties() {
        if (traceMessageProperties == null) {
            traceMessageProperties = new ArrayList<>();
        }
        return traceMessageProperties;
    }

    /**
     * Re-parses on every call through AdditionalData's Jackson reader; a null string gives an
     * empty list, and the previous list is replaced.
     */
    public Message parseTraceMessageProperties() {
        String serializedTraceMessageProperties = getDeserializedAdditionalData().serializedTraceMessageProperties;
        traceMessageProperties = AdditionalData.deserializeTraceMessageProperties(serializedTraceMessageProperties);
        return this;
    }

    /**
     * Returns the list already held, without parsing: PRO yields dynamic configuration, CPI yields
     * trace properties, and any other platform, API_MANAGEMENT included, gets a new empty list.
     */
    public List<? extends AbstractMessageProperty> getMessageProperties() {
        Platform platform = getDeserializedAdditionalData().getSourceSystemPlatform();
        if (platform == Platform.PRO) {
            return getDynamicConfiguration();
        } else if (platform == Platform.CPI) {
            return getTraceMessageProperties();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Parses the list that belongs to the source platform; API_MANAGEMENT shares the
     * trace-property path with CPI, and other platforms leave both lists untouched.
     */
    public Message parseMessageProperties() {
        Platform sourcePlatform = getDeserializedAdditionalData().getSourceSystemPlatform();
        if (sourcePlatform == Platform.PRO) {
            return parseDynamicConfiguration();
        } else if (sourcePlatform == Platform.CPI || sourcePlatform == Platform.API_MANAGEMENT) {
            return parseTraceMessageProperties();
        } else {
            return this;
        }
    }

    /**
     * Parses first, so headers reflect the current additional data. Only trace properties typed
     * TRACE_MESSAGE_HEADER are kept, and a later property with the same name overwrites an earlier
     * one. For PRO the parse fills dynamic configuration, and the trace list is read as it already
     * stands.
     */
    public Map<String, String> extractTraceMessageHeaderPropertiesAsMap() {
        parseMessageProperties();
        Map<String, String> traceMessageHeaderProperties = new HashMap<>();
        for (RunStepProperty traceMessageProperty : getTraceMessageProperties()) {
            if (PropertyType.TRACE_MESSAGE_HEADER.equals(traceMessageProperty.getPropertyType())) {
                traceMessageHeaderProperties.put(traceMessageProperty.getName(), traceMessageProperty.getValue());
            }
        }
        return traceMessageHeaderProperties;
    }

    /**
     * Parses only while the matching field is still null, so an existing list, including an empty
     * one made by its getter, is used as is; map keys are the qualified names.
     */
    public Map<String, String> extractMessagePropertiesAsMap() {
        Platform sourcePlatform = getDeserializedAdditionalData().getSourceSystemPlatform();
        if (sourcePlatform == Platform.PRO) {
            if (dynamicConfiguration == null) {
                parseDynamicConfiguration();
            }
            return Utils.buildMapFromList(dynamicConfiguration, DynamicProperty::getQualifiedName, DynamicProperty::getValue);
        } else if (sourcePlatform == Platform.CPI || sourcePlatform == Platform.API_MANAGEMENT) {
            if (traceMessageProperties == null) {
                parseTraceMessageProperties();
            }
            return Utils.buildMapFromList(traceMessageProperties, RunStepProperty::getQualifiedName, RunStepProperty::getValue);
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Kept out of JSON because Jackson would otherwise see a property whose value is the message
     * itself.
     */
    @JsonIgnore
    public Message getSelf() {
        return this;
    }

    /**
     * Dates are shared rather than cloned. The JSON string is copied without the cache, so the
     * copy parses its own AdditionalData. tempMessage, externalId, messageDataId, both integer
     * group ids, payloadEntry and both parsed property lists are not copied.
     */
    public static Message copyMessage(Message messageToCopy) {
        Message copiedMessage = new Message();
        copiedMessage.organizationId = messageToCopy.organizationId;
        copiedMessage.testCaseId = messageToCopy.testCaseId;
        copiedMessage.recordingRequestId = messageToCopy.recordingRequestId;
        copiedMessage.groupId = messageToCopy.groupId;
        copiedMessage.outboundGroupId = messageToCopy.outboundGroupId;
        copiedMessage.orderNumber = messageToCopy.orderNumber;
        copiedMessage.objectType = messageToCopy.objectType;
        copiedMessage.direction = messageToCopy.direction;
        copiedMessage.stage = messageToCopy.stage;
        copiedMessage.processingType = messageToCopy.processingType;
        copiedMessage.messageType = messageToCopy.messageType;
        copiedMessage.creationDate = messageToCopy.creationDate;
        copiedMessage.createdBy = messageToCopy.createdBy;
        copiedMessage.payloadId = messageToCopy.payloadId;
        copiedMessage.remoteProcessingDate = messageToCopy.remoteProcessingDate;
        copiedMessage.remotePayloadId = messageToCopy.remotePayloadId;
        copiedMessage.hasConfidentialData = messageToCopy.hasConfidentialData;
        copiedMessage.testWithAggregator = messageToCopy.testWithAggregator;
        copiedMessage.mplAttachment = messageToCopy.mplAttachment;
        copiedMessage.additionalData = messageToCopy.additionalData;
        return copiedMessage;
    }

    /**
     * Example: groupIds A, B, A give groupIdInt 1, 2, 1; inside group A, outbound messages with
     * outboundGroupIds X, Y, X then get 1, 2, 1. A null groupId is a valid HashMap key, so all
     * messages without a group form one group.
     */
    public static void calcMessageGroupIdIntegerRepresentation(List<Message> messages) {
        Map<String, Integer> idMap = new HashMap<>();
        Map<String, List<Message>> groupedMessages = new LinkedHashMap<>();
        // Counter for the list-wide numbering; idMap remembers each group id's number so repeats
        // reuse it.
        Integer intId = 1;
        for (Message message : messages) {
            if (!idMap.containsKey(message.getGroupId())) {
                idMap.put(message.getGroupId(), intId++);
            }
            message.setGroupIdInt(idMap.get(message.getGroupId()));
            if (!groupedMessages.containsKey(message.getGroupId())) {
                groupedMessages.put(message.getGroupId(), new ArrayList<>());
            }
            groupedMessages.get(message.getGroupId()).add(message);
        }

        // Second pass restarts the counter and map for each group, so outbound numbers are local
        // to a group; LinkedHashMap keeps groups in first-seen order.
        for (Map.Entry<String, List<Message>> messagesGroup : groupedMessages.entrySet()) {
            intId = 1;
            idMap = new HashMap<>();
            for (Message message : messagesGroup.getValue()) {
                // Only outbound messages receive a number here; messages with other directions are
                // skipped in the count.
                if (message.getDirection().equals(Direction.OUTBOUND)) {
                    if (!idMap.containsKey(message.getOutboundGroupId())) {
                        idMap.put(message.getOutboundGroupId(), intId++);
                    }
                    message.setOutboundGroupIdInt(idMap.get(message.getOutboundGroupId()));
                }
            }
        }
    }

    /**
     * Each distinct non-empty group id is replaced by one fresh random UUID, reused for repeats,
     * so messages that shared a group still do. Example: A, A, B become u1, u1, u2. Null and empty
     * ids stay as they are.
     */
    public static void recalculateGroupIds(List<Message> messages) {
        Map<String, String> uuidMapping = new HashMap<>();

        for (Message message : messages) {
            String originalGroupId = message.getGroupId();
            if (originalGroupId != null && !originalGroupId.isEmpty()) {
                String newGroupId = uuidMapping.computeIfAbsent(originalGroupId, key -> UUID.randomUUID().toString());
                message.setGroupId(newGroupId);
            }
        }
    }

    public String getTitle() {
        AdditionalData additionalData = getDeserializedAdditionalData();
        return buildTitleFromAdditionalData(additionalData);
    }

    /**
     * Builds the key used to match messages. PRO hashes six sender, interface and receiver
     * identifiers. API_MANAGEMENT gets the literal "<empty>", so all such messages share one key.
     * Platforms outside these three throw ApplicationModelException.
     */
    public static String buildHashFromAdditionalData(AdditionalData additionalData) {
        String hash;
        switch (additionalData.getSourceSystemPlatform()) {
            case PRO:
                hash = buildHashForPro(additionalData.from, additionalData.interfaceInfo, additionalData.to);
                break;
            case CPI:
                // The B2B check comes before the topic check, so a B2B CPI message gets the
                // literal "<empty>" even when it has a topic name.
                if (additionalData.isRelatedToB2bScenario()) {
                    hash = "<empty>";
                } else {
                    // A non-blank topic name is the whole key; otherwise step, activity, the four
                    // indexes and the iflow name are hashed, with nulls turned into empty strings.
                    if (StringUtils.isNotBlank(additionalData.getTopicName())) {
                        hash = HashBuilder.init()
                                .append(additionalData.topicName)
                                .build();
                    } else {
                        hash = HashBuilder.init()
                                .append(additionalData.modelStepId)
                                .append(additionalData.activity)
                                .append(additionalData.splitIndex != null ? additionalData.splitIndex.toString() : "")
                                .append(additionalData.multicastIndex != null ? additionalData.multicastIndex.toString() : "")
                                .append(additionalData.garravanSplitIndex != null ? additionalData.garravanSplitIndex : "")
                                .append(additionalData.garravanMulticastIndex != null ? additionalData.garravanMulticastIndex : "")
                                .append(additionalData.iflowTechnicalName != null ? additionalData.iflowTechnicalName : "")
                                .build();
                    }
                }
                break;
            case API_MANAGEMENT:
                hash = "<empty>";
                break;
            default:
                throw new ApplicationModelException("Unexpected platform: " + additionalData.getSourceSystemPlatform().name());
        }
        return hash;
    }

    /**
     * Null components contribute empty strings, so a missing sender hashes the same as one whose
     * party and component ids are both empty.
     */
    public static String buildHashForPro(
            CommunicationComponentID from,
            DesignObjectID interfaceInfo,
            CommunicationComponentID to
    ) {
        return HashBuilder.init()
                .append(from != null ? from.getPartyID() : "")
                .append(from != null ? from.getComponentID() : "")
                .append(interfaceInfo != null ? interfaceInfo.getName() : "")
                .append(interfaceInfo != null ? interfaceInfo.getNamespace() : "")
                .append(to != null ? to.getPartyID() : "")
                .append(to != null ? to.getComponentID() : "")
                .build();
    }


    public static String buildHash(Message message) {
        return buildHashFromAdditionalData(message.getDeserializedAdditionalData());
    }

    /**
     * Example: hash "h" and a stage whose number is 3 give "h-3", which separates the same
     * interface at different stages.
     */
    public static String buildHashAndStage(Message message) {
        String hash = buildHashFromAdditionalData(message.getDeserializedAdditionalData());
        return String.format("%s-%s", hash, message.getStage().getStageNumber());
    }


    /**
     * Readable counterpart of the hash. For PRO, parties P1 and P2, components C1 and C2,
     * interface I1 and namespace N1 give "P1|C1|I1|N1|P2|C2", and empty fields leave adjacent
     * separators. Unlike the hash, CPI ignores the B2B flag, and API_MANAGEMENT yields an empty
     * title.
     */
    public static String buildTitleFromAdditionalData(AdditionalData additionalData) {
        String title;
        switch (additionalData.getSourceSystemPlatform()) {
            case PRO:
                title = StringUtils.join(Arrays.asList(
                        additionalData.from != null ? additionalData.from.getPartyID() : "",
                        additionalData.from != null ? additionalData.from.getComponentID() : "",
                        additionalData.interfaceInfo != null ? additionalData.interfaceInfo.getName() : "",
                        additionalData.interfaceInfo != null ? additionalData.interfaceInfo.getNamespace() : "",
                        additionalData.to != null ? additionalData.to.getPartyID() : "",
                        additionalData.to != null ? additionalData.to.getComponentID() : ""
                ), "|");
                break;
            case CPI:
                // StringUtils.join renders null elements as empty strings, so the unguarded
                // modelStepId and activity also come out empty when null.
                title = StringUtils.isNotBlank(additionalData.getTopicName()) ?
                        additionalData.getTopicName() :
                        StringUtils.join(Arrays.asList(
                                additionalData.getModelStepId(),
                                additionalData.getActivity(),
                                additionalData.getSplitIndex() != null ? additionalData.getSplitIndex() : "",
                                additionalData.getMulticastIndex() != null ? additionalData.getMulticastIndex() : "",
                                additionalData.getGarravanSplitIndex() != null ? additionalData.getGarravanSplitIndex() : "",
                                additionalData.getGarravanMulticastIndex() != null ? additionalData.getGarravanMulticastIndex() : "",
                                additionalData.getIflowTechnicalName() != null ? additionalData.getIflowTechnicalName() : ""
                        ), "|");
                break;
            case API_MANAGEMENT:
                title = "";
                break;
            default:
                throw new ApplicationModelException("Unexpected platform: " + additionalData.getSourceSystemPlatform().name());
        }
        return title;
    }

    /**
     * Sorts the caller's list in place when it is non-empty, then groups by groupId in order of
     * each group's earliest message. The left list holds INBOUND messages and the right holds all
     * others, including messages with no direction.
     */
    public static Map<String, MutablePair<List<Message>, List<Message>>> splitMessagesByGroup(List<Message> recordedMessages) {
        if (CollectionUtils.isNotEmpty(recordedMessages)) {
            sortMessagesByRemoteProcessingDate(recordedMessages);
        }
        Map<String, MutablePair<List<Message>, List<Message>>> messagesByGroup = new LinkedHashMap<>();
        for (Message recordedMessage : recordedMessages) {
            if (!messagesByGroup.containsKey(recordedMessage.getGroupId())) {
                messagesByGroup.put(recordedMessage.getGroupId(), new MutablePair<>(new ArrayList<>(), new ArrayList<>()));
            }
            if (Direction.INBOUND.equals(recordedMessage.getDirection())) {
                messagesByGroup.get(recordedMessage.getGroupId()).getLeft().add(recordedMessage);
            } else {
                messagesByGroup.get(recordedMessage.getGroupId()).getRight().add(recordedMessage);
            }
        }
        return messagesByGroup;
    }

    /**
     * Nulls come first, then dates ascend. List.sort is stable, so messages with equal or missing
     * dates keep their relative order. Example: [d2, null, d1] with d1 before d2 becomes [null,
     * d1, d2].
     */
    public static void sortMessagesByRemoteProcessingDate(List<Message> messages) {
        messages.sort((o1, o2) -> {
            if (o1.getRemoteProcessingDate() == null && o2.getRemoteProcessingDate() == null) {
                return 0;
            }
            if (o1.getRemoteProcessingDate() == null) {
                return -1;
            }
            if (o2.getRemoteProcessingDate() == null) {
                return 1;
            }
            return o1.getRemoteProcessingDate().compareTo(o2.getRemoteProcessingDate());
        });
    }

    /**
     * Direction picks the pair of B2B values, and anything other than INBOUND, null included,
     * takes the outbound pair. Only the cached AdditionalData changes, so
     * serializeAdditionalData() must follow to keep the values in the stored string.
     */
    public static void initMessageAndPartnerByB2BScenarioObjectData(
            Message message,
            B2BScenarioObjectData b2BScenarioObjectData
    ) {
        if (message.getDirection() == Direction.INBOUND) {
            message.getDeserializedAdditionalData().setMessage(b2BScenarioObjectData.getMessageForInboundDirection());
            message.getDeserializedAdditionalData().setPartner(b2BScenarioObjectData.getPartnerForInboundDirection());
        } else {
            message.getDeserializedAdditionalData().setMessage(b2BScenarioObjectData.getMessageForOutboundDirection());
            message.getDeserializedAdditionalData().setPartner(b2BScenarioObjectData.getPartnerForOutboundDirection());
        }
    }

    /**
     * Metadata serialized into Message.additionalData; Lombok Data adds accessors, equals,
     * hashCode and toString. The field defaults are platform PRO, relatesToFirstMpl true and
     * groupCanHaveMplAttachments false, and they hold after the no-argument constructor and for
     * properties absent from the JSON.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {

        // Placeholder marking metadata that is resolved during the first run
        public static final String DYNAMIC_INTERFACE_DETERMINATION_LABEL = "${determineDuringFirstRun}";

        // Placeholder marking an interface that has to be mapped by hand
        public static final String MANUAL_MAPPING_INTERFACE_DETERMINATION_LABEL = "${shouldBeMappedManually}";

        /**
         * Captures List<RunStepProperty> as a generic type so Jackson builds RunStepProperty
         * elements rather than maps; one instance is reused for every read.
         */
        private static final TypeReference<List<RunStepProperty>> RUN_STEP_PROPERTY_LIST_TYPE_REFERENCE = new TypeReference<>() {};

        /**
         * Sender message platform.
         */
        private Platform sourceSystemPlatform = Platform.PRO;

        private String externalId;

        private String message;

        private String partner;

        private String contentType;

        private String refToMessageId;

        private String correlationId;

        private CommunicationComponentID from;

        private CommunicationComponentID to;

        private DesignObjectID interfaceInfo;

        private String operationMapping;

        /**
         * Raw dynamic configuration text that parseDynamicConfiguration hands to
         * CompoundPropertyParser.
         */
        private String serializedDynamicConfiguration;

        private boolean senderMetadataNeedsToBeUpdated;

        private String afdStatus;

        private String messageProcessingLogId;

        private String runId;

        private String modelStepId;

        private String stepName;

        private Integer childCount;

        private String branchId;

        private String activity;

        private Integer splitIndex;

        private Integer multicastIndex;

        private String garravanSplitIndex;

        private String garravanMulticastIndex;

        private String iflowTechnicalName;

        /**
         * JSON list of RunStepProperty, written by serializeTraceMessageProperties and read by
         * deserializeTraceMessageProperties.
         */
        private String serializedTraceMessageProperties;

        private String firstModelStepIdOfSenderScenario;

        private boolean relatesToFirstMpl = true;

        private boolean groupCanHaveMplAttachments = false;

        private String errorMessage;

        private String messageKey;

        private Set<String> externalMessageIds;

        private String comparisonError;

        private String topicName;

        private String sapApplicationId;

        private boolean relatedToB2bScenario;

        /**
         * Inverse of deserializeTraceMessageProperties; Jackson failures become
         * DataSerializationException with the list's toString in the message.
         */
        public static String serializeTraceMessageProperties(List<RunStepProperty> traceMessageProperties) {
            try {
                return jsonMapper.writeValueAsString(traceMessageProperties);
            } catch (JacksonException ex) {
                throw new DataSerializationException(
                        String.format("Error occurred while serializing traceMessageProperties %s for Message.AdditionalData model.", traceMessageProperties),
                        ex
                );
            }
        }

        public static List<RunStepProperty> deserializeTraceMessageProperties(String serializedTraceMessageProperties) {
            try {
                return serializedTraceMessageProperties != null ?
                        jsonMapper.readValue(serializedTraceMessageProperties, RUN_STEP_PROPERTY_LIST_TYPE_REFERENCE) : new ArrayList<>();
            } catch (JacksonException ex) {
                throw new DataDeserializationException(
                        String.format("Error occurred while deserializing serializedTraceMessageProperties %s for Message.AdditionalData model.", serializedTraceMessageProperties),
                        ex
                );
            }
        }

        /**
         * Sender, receiver and interface values are set only when their object exists, leaving
         * MessageData's own values otherwise; the remaining fields are copied as they are, nulls
         * included.
         */
        public MessageData buildMessageData() {
            MessageData messageData = new MessageData();
            if (this.from != null) {
                messageData.setFromParty(this.from.getPartyID());
                messageData.setFromComponent(this.from.getComponentID());
            }
            if (this.to != null) {
                messageData.setToParty(this.to.getPartyID());
                messageData.setToComponent(this.to.getComponentID());
            }
            if (this.interfaceInfo != null) {
                messageData.setInterfaceName(this.interfaceInfo.getName());
                messageData.setInterfaceNamespace(this.interfaceInfo.getNamespace());
            }

            messageData.setModelStepId(this.modelStepId);
            messageData.setStepName(this.stepName);
            messageData.setChildCount(this.childCount);
            messageData.setBranchId(this.branchId);
            messageData.setActivity(this.activity);
            messageData.setMessage(this.message);
            messageData.setPartner(this.partner);
            messageData.setSplitIndex(this.splitIndex);
            messageData.setMulticastIndex(this.multicastIndex);
            messageData.setGarravanSplitIndex(this.garravanSplitIndex);
            messageData.setGarravanMulticastIndex(this.garravanMulticastIndex);
            messageData.setIflowTechnicalName(this.iflowTechnicalName);
            messageData.setRelatesToFirstMpl(this.relatesToFirstMpl);

            return messageData;
        }

        /**
         * True when an identifying field holds the first-run placeholder: the six PRO identifiers,
         * or modelStepId, branchId and activity for CPI; every other platform returns false.
         * contains compares with equals, so the placeholder must be the whole value, not part of
         * one.
         */
        public boolean requiresMetadataInitializationDuringTheFirstRun() {
            switch (sourceSystemPlatform) {
                case PRO:
                    return Arrays.asList(
                            from.getPartyID(),
                            from.getComponentID(),
                            interfaceInfo.getName(),
                            interfaceInfo.getNamespace(),
                            to.getPartyID(),
                            to.getComponentID()
                    ).contains(DYNAMIC_INTERFACE_DETERMINATION_LABEL);
                case CPI:
                    return Arrays.asList(modelStepId, branchId, activity).contains(DYNAMIC_INTERFACE_DETERMINATION_LABEL);
                default:
                    return false;
            }
        }

        /**
         * Exposed as the JSON property interfaceShouldBeMappedManually although no field backs it;
         * it is true only for CPI when modelStepId, branchId or activity equals the manual-mapping
         * placeholder exactly.
         */
        @JsonProperty
        public boolean isInterfaceShouldBeMappedManually() {
            if (!Platform.CPI.equals(sourceSystemPlatform)) {
                return false;
            }
            return Arrays.asList(modelStepId, branchId, activity).contains(MANUAL_MAPPING_INTERFACE_DETERMINATION_LABEL);
        }
    }
}
