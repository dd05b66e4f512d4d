/*
 * Models a tracked integration object together with two JSON-backed configuration types nested in
 * it: TestConfiguration for comparison and test-run settings, and RecordingConfiguration for
 * recording settings. Static helpers turn those configurations into JSON text and back through
 * jsonMapper. The fill methods attach agents and stored configurations to a batch of objects by
 * matching agentId, testConfigurationId or recordingConfigurationId against entry ids. The
 * objectType field decides the platform through getPlatform, and the PRO checks read wildcard and
 * bridge flags from the additional data of objectData, which must then be
 * ProIntegrationObjectData. TestConfiguration can also copy its comparison fields to and from a
 * ComparisonSettingsData, and RecordingConfiguration splits expressions of the form
 * value{{direction}} into their two parts.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingSide;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.annotation.JsonDeserialize;

@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
@Slf4j
public class IntegrationObject extends AbstractEntity {

    @ToString.Include
    private String agentId;

    @ToString.Include
    private String hcpObjectDataId;

    @ToString.Include
    private String proObjectDataId;

    private String hash;

    private String title;

    @ToString.Include
    private String trackedObjectGroupId;

    /**
     * Drives getPlatform and the checkIfProObject methods. checkIfProObjectIsSecondary and
     * checkIfProObjectIsBridgeChild call objectType.equals directly, so they need it to be
     * non-null.
     */
    private IntegrationObjectType objectType;

    private Date lastSynchronizationDate;

    private Date testConfigurationModificationDate;

    private String testConfigurationModifiedBy;

    private String recordingConfigurationId;

    private String testConfigurationId;

    private boolean deleted;

    @JsonIgnore
    private String organizationId;

    /**
     * Resolved from agentId by fillAgent. throwExceptionIfQueuesAreMissedInEventMeshIntegration
     * dereferences it for non-CPI objects.
     */
    private Agent agent;

    private String agentSystemId;

    private boolean agentIsSecuredTestSystem;

    /**
     * The typed accessors below cast this value, so its runtime class has to match the platform
     * implied by objectType or those casts fail.
     */
    private IntegrationObjectData objectData;

    /**
     * Filled by fillRecordingConfiguration from the stored entry whose id equals
     * recordingConfigurationId. It is left as it was when no entry matches.
     */
    private RecordingConfiguration recordingConfiguration;

    /**
     * Filled by fillTestConfiguration from the stored entry whose id equals testConfigurationId.
     * It is left as it was when no entry matches.
     */
    private TestConfiguration testConfiguration;

    private List<TestCase> testCases;

    private List<TestCase> linkedTestCases;

    private IntegrationObject senderScenario;

    /**
     * The count fields start at zero and change only through their setters.
     */
    private int agentTestCasesCount = 0;

    private int linkedTestCasesCount = 0;

    private int agentTestCasesInboundMessagesCount = 0;

    private int linkedTestCasesInboundMessagesCount = 0;

    private int recordingRequestsCount = 0;

    @JsonIgnore
    public boolean isHasAggregationSettings() {
        return testConfiguration != null && testConfiguration.isHasAggregationSettings();
    }

    /**
     * A JacksonException is rethrown as DataSerializationException, and its message embeds the
     * configuration's toString.
     */
    public static String serializeTestConfiguration(TestConfiguration testConfiguration) {
        try {
            return jsonMapper.writeValueAsString(testConfiguration);
        } catch (JacksonException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing test configuration %s.", testConfiguration), ex);
        }
    }

    /**
     * A null input yields a fresh TestConfiguration built by its no-arg constructor, so a missing
     * payload still produces the default settings. Malformed JSON raises
     * DataDeserializationException carrying the offending text.
     */
    public static TestConfiguration deserializeTestConfiguration(String serializedTestConfiguration) {
        try {
            return serializedTestConfiguration != null ? jsonMapper.readValue(serializedTestConfiguration, TestConfiguration.class) : new TestConfiguration();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(String.format(
                "Error occurred while deserializing test configuration %s.",
                serializedTestConfiguration
            ), ex);
        }
    }

    /**
     * Same contract as serializeTestConfiguration, for recording settings.
     */
    public static String serializeRecordingConfiguration(RecordingConfiguration recordingConfiguration) {
        try {
            return jsonMapper.writeValueAsString(recordingConfiguration);
        } catch (JacksonException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing recording configuration %s.",
                recordingConfiguration
            ), ex);
        }
    }

    /**
     * A null input yields a new RecordingConfiguration with its field defaults, such as
     * messageCount 3. Malformed JSON raises DataDeserializationException.
     */
    public static RecordingConfiguration deserializeRecordingConfiguration(String serializedRecordingConfiguration) {
        try {
            return serializedRecordingConfiguration != null ? jsonMapper.readValue(serializedRecordingConfiguration, RecordingConfiguration.class) : new RecordingConfiguration();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(String.format(
                "Error occurred while deserializing recording configuration %s.",
                serializedRecordingConfiguration
            ), ex);
        }
    }

    /**
     * Looks up each object's agentId in a map of the given agents keyed by id. An object whose
     * agentId matches no agent gets null, which overwrites any agent it already had.
     */
    public static void fillAgent(List<IntegrationObject> integrationObjects, List<Agent> agents) {
        Map<String, Agent> idToAgentMap = Utils.buildIdToObjectMap(agents, AbstractEntity::getId);
        for (IntegrationObject integrationObject : integrationObjects) {
            integrationObject.setAgent(idToAgentMap.get(integrationObject.getAgentId()));
        }
    }

    /**
     * For each stored entry, finds the object whose testConfigurationId equals the entry id,
     * decodes the payload bytes as UTF-8 and deserializes them. Objects without a matching entry
     * keep their current configuration, and entries without a matching object are skipped.
     */
    public static void fillTestConfiguration(List<IntegrationObject> integrationObjects, List<ExternalConfigurationStoreEntry> testConfigurationEntries) {
        try {
            final Map<String, IntegrationObject> testConfigurationIdToIntegrationObjectMap = Utils.buildMapFromList(
                integrationObjects,
                IntegrationObject::getTestConfigurationId,
                IntegrationObject::getSelf
            );
            for (ExternalConfigurationStoreEntry testConfigurationEntry : testConfigurationEntries) {
                if (testConfigurationIdToIntegrationObjectMap.containsKey(testConfigurationEntry.getId())) {
                    // The object is taken from the map, where getSelf supplied the value, so the
                    // configuration lands on the caller's own instance in the list.
                    testConfigurationIdToIntegrationObjectMap.get(testConfigurationEntry.getId()).setTestConfiguration(deserializeTestConfiguration(new String(
                        testConfigurationEntry.getPayload(),
                        "UTF-8"
                    )));
                }
            }
        } catch (Exception ex) {
            // Any failure, such as unparsable JSON in one entry, is only logged. Entries handled
            // before it stay applied, the remaining entries are skipped, and no exception reaches
            // the caller.
            log.error("Error occurred while filling test configuration: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Uses the same matching as fillTestConfiguration, keyed by recordingConfigurationId, and the
     * same log-and-stop handling of failures.
     */
    public static void fillRecordingConfiguration(List<IntegrationObject> integrationObjects, List<ExternalConfigurationStoreEntry> recordingConfigurationEntries) {
        try {
            Map<String, IntegrationObject> recordingConfigurationIdToIntegrationObjectMap = Utils.buildMapFromList(
                integrationObjects,
                IntegrationObject::getRecordingConfigurationId,
                IntegrationObject::getSelf
            );
            for (ExternalConfigurationStoreEntry recordingConfigurationEntry : recordingConfigurationEntries) {
                if (recordingConfigurationIdToIntegrationObjectMap.containsKey(recordingConfigurationEntry.getId())) {
                    recordingConfigurationIdToIntegrationObjectMap.get(recordingConfigurationEntry.getId()).setRecordingConfiguration(deserializeRecordingConfiguration(new String(
                        recordingConfigurationEntry.getPayload(),
                        "UTF-8"
                    )));
                }
            }
        } catch (Exception ex) {
            // As in fillTestConfiguration, one bad payload stops processing of the later entries
            // without raising an exception.
            log.error("Error occurred while filling recording configuration: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    @Override
    public String getEntityTitle() {
        return title;
    }

    @JsonIgnore
    public IntegrationObject getSelf() {
        return this;
    }

    /**
     * The class argument only fixes T for the caller; the cast itself is unchecked and does not
     * compare objectData with that class.
     */
    public <T extends IntegrationObjectData> T getConcreteObjectData(Class<T> type) {
        return (T) objectData;
    }

    /**
     * A plain cast: null objectData returns null, and data of another class throws
     * ClassCastException.
     */
    @JsonIgnore
    public ProIntegrationObjectData getProIntegrationObjectData() {
        return (ProIntegrationObjectData) objectData;
    }

    /**
     * A plain cast, like getProIntegrationObjectData, but for CPI data.
     */
    @JsonIgnore
    public CpiIntegrationObjectData getCpiIntegrationObjectData() {
        return (CpiIntegrationObjectData) objectData;
    }

    /**
     * Returns without checking for every platform except CPI. For CPI objects it delegates the
     * chain check to the CPI object data. getPlatform throws ApplicationModelException first if
     * objectType belongs to no platform.
     */
    public void throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain() {
        if (!getPlatform().isCpi()) {
            return;
        }
        CpiIntegrationObjectData cpiIntegrationObjectData = getCpiIntegrationObjectData();
        cpiIntegrationObjectData.throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain();
    }

    /**
     * Skips the check only when the object is not CPI and its agent reports isIntegrationSuite as
     * false; otherwise the check goes to the CPI data. Because && short-circuits, agent is read
     * only for non-CPI objects, and there it must be non-null.
     */
    public void throwExceptionIfQueuesAreMissedInEventMeshIntegration() {
        if (!getPlatform().isCpi() && !agent.isIntegrationSuite()) {
            return;
        }
        CpiIntegrationObjectData cpiIntegrationObjectData = getCpiIntegrationObjectData();
        cpiIntegrationObjectData.throwExceptionIfQueuesAreMissedInEventMeshIntegration();
    }

    /**
     * Defined as the negation of checkIfProObjectIsSecondary, so any new secondary case changes
     * this result as well.
     */
    public boolean checkIfProObjectIsPrimary() {
        return !checkIfProObjectIsSecondary();
    }

    /**
     * An object is secondary when it is a receiver agreement, an ICO with a SENDER wildcard side,
     * or an ICO that has a parent scenario in a bridge. A receiver agreement short-circuits before
     * the ICO checks read additional data.
     */
    public boolean checkIfProObjectIsSecondary() {
        return objectType.equals(IntegrationObjectType.RECEIVER_AGREEMENT) || checkIfProObjectIsWildcardSenderIco() || checkIfProObjectIsBridgeChild();
    }

    /**
     * Boolean.TRUE.equals treats a null wildcard flag as false. Example: an ICO with wildcard true
     * and side SENDER gives true here; the same ICO with side RECEIVER gives false here and true
     * in checkIfProObjectIsWildcardReceiverIco.
     */
    public boolean checkIfProObjectIsWildcardSenderIco() {
        if (!IntegrationObjectType.ICO.equals(objectType)) {
            return false;
        }
        ProIntegrationObjectData.AdditionalData proDeserializedAdditionalData = getProDeserializedAdditionalData();
        return Boolean.TRUE.equals(proDeserializedAdditionalData.getWildcard()) && ChannelDirection.SENDER.equals(proDeserializedAdditionalData.getWildcardSide());
    }

    /**
     * Mirrors the sender check. For the same data only one of the two can return true, because the
     * wildcard side holds a single value.
     */
    public boolean checkIfProObjectIsWildcardReceiverIco() {
        if (!IntegrationObjectType.ICO.equals(objectType)) {
            return false;
        }
        ProIntegrationObjectData.AdditionalData proDeserializedAdditionalData = getProDeserializedAdditionalData();
        return Boolean.TRUE.equals(proDeserializedAdditionalData.getWildcard()) && ChannelDirection.RECEIVER.equals(proDeserializedAdditionalData.getWildcardSide());
    }

    /**
     * Any non-empty parent scenario id, even whitespace, makes the ICO a bridge child. For non-ICO
     * types the && stops evaluation before objectData is touched.
     */
    public boolean checkIfProObjectIsBridgeChild() {
        return objectType.equals(IntegrationObjectType.ICO) && StringUtils.isNotEmpty(getProDeserializedAdditionalData().getParentScenarioInTheBridge());
    }

    /**
     * The type sets are checked in the order PRO, CPI, then API management, and the first set
     * containing objectType wins. A type found in none of them throws ApplicationModelException.
     */
    public Platform getPlatform() {
        if (IntegrationObjectType.getProIntegrationObjectTypes().contains(objectType)) {
            return Platform.PRO;
        }
        if (IntegrationObjectType.getCpiIntegrationObjectTypes().contains(objectType)) {
            return Platform.CPI;
        }
        if (IntegrationObjectType.getApiManagementIntegrationObjectTypes().contains(objectType)) {
            return Platform.API_MANAGEMENT;
        }
        throw new ApplicationModelException(String.format("Can't define platform for object type %s", objectType));
    }

    /**
     * The instanceof guard turns a wrong data class into an ApplicationModelException that
     * includes the data's toString, instead of a ClassCastException. A null objectData also fails
     * the guard and throws.
     */
    private ProIntegrationObjectData.AdditionalData getProDeserializedAdditionalData() {
        if (!(objectData instanceof ProIntegrationObjectData)) {
            throw new ApplicationModelException(String.format("objectData is not ProIntegrationObjectData: %s", objectData));
        }
        return getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData();
    }

    /**
     * Lombok supplies the accessors, equals, hashCode, toString, the builder and the all-args
     * constructor. The hand-written getters below take the place of the generated ones and replace
     * nulls with defaults.
     */
    @Data
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @Builder(toBuilder = true)
    @AllArgsConstructor
    @ToString
    @EqualsAndHashCode
    public static class TestConfiguration implements Serializable {

        String itemIgnoreExpressions;

        String messagePropertiesIgnoreExpressions;

        String orderExpressions;

        List<CollectionItemIdentificationRule> collectionItemIdentificationRules;

        @Builder.Default
        boolean useExpectedMessageEncodingDuringComparison = false;

        boolean useAlphaNumericOrderNumber;

        @Builder.Default
        boolean dontCalculateOrderNumberForSingleEntry = false;

        @Builder.Default
        CompareType comparisonStrategyType = CompareType.AUTO;

        String ediFunctionalGroupCorrelationKey;

        String ediMessageCorrelationKey;

        int resultNotificationDelay;

        @Builder.Default
        boolean ignoreXmlAttributes = false;

        @Builder.Default
        boolean compareXmlAttributes = true;

        @Builder.Default
        boolean trimWhitespacesInXmlBeforeComparison = true;

        @Builder.Default
        boolean runOnSenderScenario = false;

        String senderScenarioId;

        String captionLabelOfMessageEntryToLookupTestIdentifiers;

        @Builder.Default
        boolean testWithMockData = false;

        @Builder.Default
        boolean testWithOrWithoutModulesAutomatically = true;

        @Builder.Default
        boolean testWithAgentSenderModules = false;

        @Builder.Default
        boolean testWithTransmissionNumberModule = false;

        @Builder.Default
        boolean stopMessageWhenProcessingIsFinished = false;

        @Builder.Default
        boolean test3rdStageMessageInBaselineTestCases = false;

        @Builder.Default
        boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending = false;

        /**
         * Only its presence, not its contents, makes isHasAggregationSettings return true.
         */
        AggregationSettings aggregationSettings;

        List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage;

        boolean validateReceiverIntegration;

        @Builder.Default
        boolean defineHeadersFromInboundMessageToSendForcibly = false;

        List<String> headersToSendForcibly;

        @Builder.Default
        RunStepsSelectionStrategy runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;

        Set<String> runStepsFilter;

        @Builder.Default
        boolean useOnlyFinishingRunSteps = false;

        String warning;

        public TestConfiguration() {
            this.useExpectedMessageEncodingDuringComparison = false;
            this.dontCalculateOrderNumberForSingleEntry = false;
            this.comparisonStrategyType = CompareType.AUTO;
            this.ignoreXmlAttributes = false;
            this.compareXmlAttributes = true;
            this.trimWhitespacesInXmlBeforeComparison = true;
            this.runOnSenderScenario = false;
            this.testWithMockData = false;
            this.testWithOrWithoutModulesAutomatically = true;
            this.testWithAgentSenderModules = false;
            this.testWithTransmissionNumberModule = false;
            this.stopMessageWhenProcessingIsFinished = false;
            this.test3rdStageMessageInBaselineTestCases = false;
            this.dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending = false;
            this.defineHeadersFromInboundMessageToSendForcibly = false;
            this.runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;
            this.useOnlyFinishingRunSteps = false;
        }

        public List<String> parseItemIgnoreExpressions() {
            return parseExpressions(itemIgnoreExpressions);
        }

        public List<String> parseMessagePropertiesIgnoreExpressions() {
            return parseExpressions(messagePropertiesIgnoreExpressions);
        }

        /**
         * Stores an empty list in the field when it is null, so headers a caller adds to the
         * returned list stay on the configuration. Lombok's equals and hashCode call this getter,
         * so a null list and an empty list compare equal.
         */
        public List<String> getHeadersToSendForcibly() {
            if (headersToSendForcibly == null) {
                headersToSendForcibly = new ArrayList<>();
            }
            return headersToSendForcibly;
        }

        /**
         * Restores the default when JSON or copyFromComparisonSettings left the field null.
         */
        public RunStepsSelectionStrategy getRunStepsSelectionStrategy() {
            if (runStepsSelectionStrategy == null) {
                runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;
            }
            return runStepsSelectionStrategy;
        }

        /**
         * Stores a new empty set when the field is null, so callers can add step names to the
         * result directly.
         */
        public Set<String> getRunStepsFilter() {
            if (runStepsFilter == null) {
                runStepsFilter = new HashSet<>();
            }
            return runStepsFilter;
        }

        /**
         * Copies only the comparison-related subset. Aggregation settings, forced headers,
         * sender-scenario settings and module flags are not transferred. Changes go to the
         * additional data returned by getDeserializedAdditionalData.
         */
        public void copyToComparisonSettings(ComparisonSettingsData comparisonSettingsData) {
            if (comparisonSettingsData == null) {
                throw new IllegalArgumentException("comparisonSettingsData must not be null");
            }
            ComparisonSettingsData.AdditionalData comparisonSettingsDataAdditionalData = comparisonSettingsData.getDeserializedAdditionalData();

            comparisonSettingsDataAdditionalData.setComparisonStrategyType(comparisonStrategyType);
            comparisonSettingsDataAdditionalData.setEdiFunctionalGroupCorrelationKey(ediFunctionalGroupCorrelationKey);
            comparisonSettingsDataAdditionalData.setEdiMessageCorrelationKey(ediMessageCorrelationKey);
            comparisonSettingsDataAdditionalData.setItemIgnoreExpressions(itemIgnoreExpressions);
            comparisonSettingsDataAdditionalData.setMessagePropertiesIgnoreExpressions(messagePropertiesIgnoreExpressions);
            comparisonSettingsDataAdditionalData.setOrderExpressions(orderExpressions);
            comparisonSettingsDataAdditionalData.setCollectionItemIdentificationRules(collectionItemIdentificationRules);
            comparisonSettingsDataAdditionalData.setUseExpectedMessageEncodingDuringComparison(useExpectedMessageEncodingDuringComparison);
            comparisonSettingsDataAdditionalData.setUseAlphaNumericOrderNumber(useAlphaNumericOrderNumber);
            comparisonSettingsDataAdditionalData.setDontCalculateOrderNumberForSingleEntry(dontCalculateOrderNumberForSingleEntry);
            comparisonSettingsDataAdditionalData.setIgnoreXmlAttributes(ignoreXmlAttributes);
            comparisonSettingsDataAdditionalData.setCompareXmlAttributes(compareXmlAttributes);
            comparisonSettingsDataAdditionalData.setTrimWhitespacesInXmlBeforeComparison(trimWhitespacesInXmlBeforeComparison);
            comparisonSettingsDataAdditionalData.setTestWithMockData(testWithMockData);
            // Read through the getters so the target receives the default strategy and an empty
            // filter instead of nulls.
            comparisonSettingsDataAdditionalData.setRunStepsSelectionStrategy(getRunStepsSelectionStrategy());
            comparisonSettingsDataAdditionalData.setRunStepsFilter(getRunStepsFilter());
            comparisonSettingsDataAdditionalData.setUseOnlyFinishingRunSteps(useOnlyFinishingRunSteps);
            // Copied into a new list so later edits to this configuration's list do not change the
            // list held by the comparison settings.
            comparisonSettingsDataAdditionalData.setAdditionalMessagePropertiesToSendWithTestMessage(new ArrayList<>(getAdditionalMessagePropertiesToSendWithTestMessage()));
            comparisonSettingsDataAdditionalData.setDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending(dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending);
            comparisonSettingsDataAdditionalData.setValidateReceiverIntegration(validateReceiverIntegration);
        }

        /**
         * The inverse of copyToComparisonSettings, over the same set of fields; every other field
         * keeps its value.
         */
        public void copyFromComparisonSettings(ComparisonSettingsData comparisonSettingsData) {
            if (comparisonSettingsData == null) {
                throw new IllegalArgumentException("comparisonSettingsData must not be null");
            }
            ComparisonSettingsData.AdditionalData comparisonSettingsDataAdditionalData = comparisonSettingsData.getDeserializedAdditionalData();

            comparisonStrategyType = comparisonSettingsDataAdditionalData.getComparisonStrategyType();
            ediFunctionalGroupCorrelationKey = comparisonSettingsDataAdditionalData.getEdiFunctionalGroupCorrelationKey();
            ediMessageCorrelationKey = comparisonSettingsDataAdditionalData.getEdiMessageCorrelationKey();
            itemIgnoreExpressions = comparisonSettingsDataAdditionalData.getItemIgnoreExpressions();
            messagePropertiesIgnoreExpressions = comparisonSettingsDataAdditionalData.getMessagePropertiesIgnoreExpressions();
            orderExpressions = comparisonSettingsDataAdditionalData.getOrderExpressions();
            collectionItemIdentificationRules = comparisonSettingsDataAdditionalData.getCollectionItemIdentificationRules();
            useExpectedMessageEncodingDuringComparison = comparisonSettingsDataAdditionalData.isUseExpectedMessageEncodingDuringComparison();
            useAlphaNumericOrderNumber = comparisonSettingsDataAdditionalData.isUseAlphaNumericOrderNumber();
            dontCalculateOrderNumberForSingleEntry = comparisonSettingsDataAdditionalData.isDontCalculateOrderNumberForSingleEntry();
            testWithMockData = comparisonSettingsDataAdditionalData.isTestWithMockData();
            ignoreXmlAttributes = comparisonSettingsDataAdditionalData.isIgnoreXmlAttributes();
            compareXmlAttributes = comparisonSettingsDataAdditionalData.isCompareXmlAttributes();
            trimWhitespacesInXmlBeforeComparison = comparisonSettingsDataAdditionalData.isTrimWhitespacesInXmlBeforeComparison();
            // May assign null; getRunStepsSelectionStrategy restores the default the next time it
            // is read.
            runStepsSelectionStrategy = comparisonSettingsDataAdditionalData.getRunStepsSelectionStrategy();
            // Takes the source set by reference, so later changes made through either object are
            // visible in both.
            runStepsFilter = comparisonSettingsDataAdditionalData.getRunStepsFilter();
            useOnlyFinishingRunSteps = comparisonSettingsDataAdditionalData.isUseOnlyFinishingRunSteps();
            // Wrapped in a new ArrayList so this configuration owns its own list of properties.
            additionalMessagePropertiesToSendWithTestMessage = new ArrayList<>(comparisonSettingsDataAdditionalData.getAdditionalMessagePropertiesToSendWithTestMessage());
            dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending = comparisonSettingsDataAdditionalData.isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending();
            validateReceiverIntegration = comparisonSettingsDataAdditionalData.isValidateReceiverIntegration();
        }

        @JsonIgnore
        public boolean isHasAggregationSettings() {
            return aggregationSettings != null;
        }

        /**
         * Joins the rules into one text, using getCollectionItemIdentificationExpressions(List)
         * for the formatting.
         */
        public String getCollectionItemIdentificationExpressions() {
            return getCollectionItemIdentificationExpressions(collectionItemIdentificationRules);
        }

        @JsonIgnore
        public List<String> getCollectionItemIdentificationExpressionsStrings() {
            return getCollectionItemIdentificationExpressionsStrings(collectionItemIdentificationRules);
        }

        /**
         * Returns an empty list when the field is null without storing it, unlike
         * getHeadersToSendForcibly, so items added to that empty list are lost.
         */
        public List<CollectionItemIdentificationRule> getCollectionItemIdentificationRules() {
            return getCollectionItemIdentificationRules(collectionItemIdentificationRules);
        }

        /**
         * Reads the field directly rather than through the getter, so a list that was never set
         * gives null while an empty list gives an empty string.
         */
        public String getHeadersToSendForciblyExpressions() {
            return joinHeadersToSendForcibly(headersToSendForcibly);
        }

        /**
         * Stores an empty list in the field when it is null, so copyToComparisonSettings can copy
         * it without a null check.
         */
        public List<DynamicProperty> getAdditionalMessagePropertiesToSendWithTestMessage() {
            if (additionalMessagePropertiesToSendWithTestMessage == null) {
                additionalMessagePropertiesToSendWithTestMessage = new ArrayList<>();
            }
            return additionalMessagePropertiesToSendWithTestMessage;
        }

        /**
         * Example: rules (/a/b, c) and (/x, y) become "/a/b->c;\n/x->y". A null or empty list
         * gives an empty string.
         */
        public static String getCollectionItemIdentificationExpressions(List<CollectionItemIdentificationRule> collectionItemIdentificationRules) {
            List<String> collectionItemIdentificationRuleStrings = getCollectionItemIdentificationExpressionsStrings(collectionItemIdentificationRules);
            return StringUtils.join(collectionItemIdentificationRuleStrings, ";\n");
        }

        /**
         * Formats each rule as collection path, then "->", then relative element path, keeping the
         * rules' order. A null input yields an empty list.
         */
        public static List<String> getCollectionItemIdentificationExpressionsStrings(List<CollectionItemIdentificationRule> collectionItemIdentificationRules) {
            List<String> collectionItemIdentificationRuleStrings = new ArrayList<>();
            for (CollectionItemIdentificationRule collectionItemIdentificationRule : getCollectionItemIdentificationRules(collectionItemIdentificationRules)) {
                collectionItemIdentificationRuleStrings.add(String.format("%s->%s", collectionItemIdentificationRule.getXpathToCollection(), collectionItemIdentificationRule.getRelativePathToElement()));
            }
            return collectionItemIdentificationRuleStrings;
        }

        /**
         * The null check reassigns only the parameter, so the caller's field stays null.
         */
        public static List<CollectionItemIdentificationRule> getCollectionItemIdentificationRules(List<CollectionItemIdentificationRule> collectionItemIdentificationRules) {
            if (collectionItemIdentificationRules == null) {
                collectionItemIdentificationRules = new ArrayList<>();
            }
            return collectionItemIdentificationRules;
        }

        /**
         * StringUtils.join returns null for a null list. In any other case the headers are
         * separated by ";\n", e.g. ["A", "B"] becomes "A;\nB".
         */
        public static String joinHeadersToSendForcibly(List<String> headersToSendForcibly) {
            return StringUtils.join(headersToSendForcibly, ";\n");
        }

        /**
         * Splits on each semicolon without trimming, so "a; b" gives ["a", " b"], and String.split
         * drops trailing empty parts, so "a;b;" gives ["a", "b"]. A non-null result is a
         * fixed-size list, while the null case returns a growable ArrayList.
         */
        private List<String> parseExpressions(String expressions) {
            if (expressions != null) {
                return Arrays.asList(expressions.split(";"));
            }
            return new ArrayList<>();
        }

        /**
         * Its presence on a TestConfiguration is what isHasAggregationSettings reports. It holds
         * the sender and receiver identifiers along with correlation-id regex and template texts.
         */
        @Data
        @FieldDefaults(level = AccessLevel.PRIVATE)
        @NoArgsConstructor
        @AllArgsConstructor
        @ToString
        @EqualsAndHashCode
        public static class AggregationSettings implements Serializable {

            CommunicationComponentID senderComponent;

            DesignObjectID senderInterface;

            CommunicationComponentID receiverComponent;

            DesignObjectID receiverInterface;

            String inboundMessageCorrelationIdRegex;

            String inboundMessageCorrelationIdTemplate;

            String outboundMessageCorrelationIdRegex;

        }
    }

    /**
     * Has no builder, so the field initializers apply to every instance, including the default one
     * that deserializeRecordingConfiguration returns for a null payload.
     */
    @Data
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @ToString
    @EqualsAndHashCode
    public static class RecordingConfiguration implements Serializable {

        // Matches "<value>{{<direction>}}", where the direction part is compared with the labels below
        private static final Pattern EXPRESSION_PATTERN = Pattern.compile("([\\P{M}\\p{M}]+)\\{\\{([\\P{M}\\p{M}]+)}}");
        /**
         * Only the exact, case-sensitive text OUT selects outbound; any other direction part,
         * including IN, resolves to inbound.
         */
        private static final String OUTBOUND_DIRECTION_LABEL_FOR_EXPRESSION = "OUT";
        private static final String INBOUND_DIRECTION_LABEL_FOR_EXPRESSION = "IN";

        /**
         * New instances, including those created for a missing payload, record three messages
         * unless configured otherwise.
         */
        int messageCount = 3;

        boolean enablePerMessageAndPartnerCombinationStrategy = false;

        int recordingPeriod;

        String messageExpression;

        String partnerExpression;

        Set<String> messageFilter;

        Set<String> partnerFilter;

        String orderExpressions;

        boolean useAlphaNumericOrderNumber;

        boolean dontCalculateOrderNumberForSingleEntry = false;

        boolean splitterModeEnabled = false;

        String splitterId;

        ProcessingSide splitterModeSide;

        boolean record3rdStageMessage = false;

        boolean recordAdapterPayloadsIfPossible = false;

        boolean recordBiCaptionForInboundMessagesForcibly = false;

        boolean downloadMplAttachments = false;

        /**
         * Initialized here, but a setter or JSON can still make it null; the getter below restores
         * the default.
         */
        RunStepsSelectionStrategy runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;

        Set<String> runStepsFilter;

        boolean useOnlyFinishingRunSteps = false;

        String warning;

        /**
         * Restores the default when the field is null, so readers never see a null strategy.
         */
        public RunStepsSelectionStrategy getRunStepsSelectionStrategy() {
            if (runStepsSelectionStrategy == null) {
                runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;
            }
            return runStepsSelectionStrategy;
        }

        /**
         * Stores a new empty set when the field is null, so the result can be modified in place.
         */
        public Set<String> getRunStepsFilter() {
            if (runStepsFilter == null) {
                runStepsFilter = new HashSet<>();
            }
            return runStepsFilter;
        }

        /**
         * Tells Jackson to build a SortedSet, so the filter values keep natural string order after
         * loading.
         */
        @JsonDeserialize(as = SortedSet.class)
        public void setMessageFilter(Set<String> messageFilter) {
            this.messageFilter = messageFilter;
        }

        /**
         * Same sorted-set deserialization as setMessageFilter.
         */
        @JsonDeserialize(as = SortedSet.class)
        public void setPartnerFilter(Set<String> partnerFilter) {
            this.partnerFilter = partnerFilter;
        }

        /**
         * Returns the direction part of messageExpression; a blank expression or one without a
         * {{...}} suffix counts as inbound.
         */
        public Direction messageExpressionDirection() {
            return extractExpressionDirection(messageExpression);
        }

        public Direction partnerExpressionDirection() {
            return extractExpressionDirection(partnerExpression);
        }

        /**
         * Returns messageExpression without its direction suffix, e.g. "Order{{OUT}}" gives
         * "Order".
         */
        public String messageExpressionValue() {
            return extractExpressionValue(messageExpression);
        }

        public String partnerExpressionValue() {
            return extractExpressionValue(partnerExpression);
        }

        /**
         * Example: "Order{{OUT}}" yields OUTBOUND, while "Order{{out}}", "Order{{IN}}" and "Order"
         * all yield INBOUND. The first group is greedy, so in "a{{b}}c{{OUT}}" only the last brace
         * pair is read as the direction.
         */
        private Direction extractExpressionDirection(String expression) {
            if (StringUtils.isBlank(expression)) {
                return Direction.INBOUND;
            }

            final Matcher matcher = EXPRESSION_PATTERN.matcher(expression);
            if (matcher.matches()) {
                final String directionPart = matcher.group(2);
                return OUTBOUND_DIRECTION_LABEL_FOR_EXPRESSION.equals(directionPart) ? Direction.OUTBOUND : Direction.INBOUND;
            }

            return Direction.INBOUND;
        }

        /**
         * A blank input gives null. A matching expression gives its value part, or null when that
         * part is blank: "Order{{OUT}}" gives "Order" and "  {{OUT}}" gives null. An expression
         * with no suffix is returned unchanged.
         */
        private String extractExpressionValue(String expression) {
            if (StringUtils.isBlank(expression)) {
                return null;
            }

            final Matcher matcher = EXPRESSION_PATTERN.matcher(expression);
            if (matcher.matches()) {
                final String valuePart = matcher.group(1);
                return StringUtils.isNotBlank(valuePart) ? valuePart : null;
            }

            return expression;
        }
    }
}
