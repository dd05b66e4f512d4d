/*
 * Holds one test run: its identity, status, per-message counters and an additionalData JSON string
 * that is decoded on demand into the nested AdditionalData type. The static helpers enrich lists
 * of runs after loading: they attach integration objects by id, fill not-received counts, and
 * number result groups. The raw string and the decoded object are kept in step by three members.
 * Setting the string drops the cached object, the getter decodes it on first use, and
 * serializeAdditionalData writes the object back. Edits made to the decoded object reach
 * additionalData only after serializeAdditionalData is called.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.common.model.supporttool.Alert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONObject;

import tools.jackson.core.JacksonException;

/**
 * Lombok generates accessors for every field, but the explicit getDeserializedAdditionalData and
 * setAdditionalData below take the place of the generated ones. toString prints only the fields
 * marked with ToString.Include, plus the superclass output.
 */
@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class TestRun extends AbstractEntity {

    @ToString.Include
    private String testCaseId;
    @ToString.Include
    private String testObjectId;
    @ToString.Include
    private String testingTemplateRunId;

    @ToString.Include
    private Date runDate;
    @ToString.Include
    private String runBy;
    private Integer duration;
    @ToString.Include
    private TestRunStatus status;
    private String excelReportId;
    private TestingReportType reportType;
    private Date lastReportBuildDate;
    @ToString.Include
    private TestCaseType testCaseType;
    private String agentSystemId;
    private String testSystemId;
    private String agentObjectTitle;
    private String testObjectTitle;
    private String testCaseTitle;
    private String testingTemplateTitle;
    private String message;

    private String partner;

    /**
     * These counters are changed through the inc methods and resetCounters.
     * totalTestedMessagesCount is set only by its setter or by copyAdditionalDataFieldsToTheModel.
     */
    private int totalTestedMessagesCount;
    private int successfulMessagesCount;
    private int failedMessagesCount;
    private int notReceivedMessagesCount;
    private int receivedMessagesCount;
    private int unexpectedMessagesCount;
    private int notComparedMessagesCount;

    @ToString.Include
    private boolean hasConfidentialData;

    /**
     * Left out of JSON output and input by JsonIgnore.
     */
    @JsonIgnore
    private String organizationId;

    /**
     * Persisted JSON form of AdditionalData; the decoded copy in deserializedAdditionalData is
     * derived from it.
     */
    private String additionalData;

    /**
     * Cache filled lazily by getDeserializedAdditionalData and cleared by setAdditionalData;
     * JsonIgnore keeps it out of JSON, so only the string form is exchanged.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;


    private List<TestRunResult> testRunResults;

    private Agent testSystem;
    private IntegrationObject testIntegrationObject;

    private IntegrationObject senderIntegrationObject;

    /**
     * Stays null until fillNotReceivedTestRunResultsCount runs, which leaves it at a count or at
     * 0.
     */
    private Integer notReceivedTestRunResultCount;

    private Set<PossibleScenarioMapping> possibleScenarioMappings;
    private List<Alert> alerts;
    private boolean hasTestRunResults;

    private TestRunStatistics runtimeStatistics;

    private boolean hasMessageRunsHavingSentWithErrorStatus;
    private boolean hasMessageRunsHavingMessageFailedStatus;
    private boolean hasMessageRunsWithAggregation;

    /**
     * Encodes with the shared jsonMapper and rethrows any JacksonException as
     * DataSerializationException, with the offending object in the message.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for TestRun model.", additionalData), ex);
        }
    }

    /**
     * Blank input is not handled here; getDeserializedAdditionalData checks for blank before
     * calling this. Parse errors become DataDeserializationException, with the input text in the
     * message.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (JacksonException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for TestRun model.", serializedAdditionalData), ex);
        }
    }

    /**
     * Looks up each run's testObjectId in a map keyed by integration object id. A run whose id
     * matches no object gets null from Map.get, so its testIntegrationObject is set to null.
     */
    public static void fillTestObjects(List<TestRun> testRuns, List<IntegrationObject> integrationObjects) {
        Map<String, IntegrationObject> idToIntegrationObjectMap = Utils.buildIdToObjectMap(integrationObjects, IntegrationObject::getId);

        for (TestRun testRun : testRuns) {
            testRun.setTestIntegrationObject(idToIntegrationObjectMap.get(testRun.getTestObjectId()));
        }
    }

    /**
     * Counters whose entityId matches no run are ignored. For example, runs r1 and r2 with
     * counters {r1:3, r9:5} end with r1=3 and r2=0.
     */
    public static void fillNotReceivedTestRunResultsCount(
            List<TestRun> testRuns,
            List<Counter> notReceivedTestRunResultCounters) {
        Map<String, TestRun> idToTestRunMap = Utils.buildIdToObjectMap(testRuns, TestRun::getId);

        for (Counter counter : notReceivedTestRunResultCounters) {
            if (idToTestRunMap.containsKey(counter.getEntityId())) {
                idToTestRunMap.get(counter.getEntityId()).setNotReceivedTestRunResultCount(counter.getCount());
            }
        }

        // The second pass makes the field non-null for every run, keeping any value already
        // present.
        for (TestRun testRun : testRuns) {
            if (testRun.getNotReceivedTestRunResultCount() == null) {
                testRun.setNotReceivedTestRunResultCount(0);
            }
        }
    }

    /**
     * Numbers result groups 1, 2, 3… in order of first appearance: groupIds A, B, A give
     * groupIdInt 1, 2, 1. Inside each group it then numbers the distinct outbound group ids of the
     * expected outbound messages, again from 1.
     */
    public static void calcResultsGroupIdIntegerRepresentation(List<TestRunResult> testRunResults) {
        if (CollectionUtils.isEmpty(testRunResults)) {
            return;
        }
        Map<String, Integer> idMap = new HashMap<>();

        // LinkedHashMap keeps groups in first-seen order for the second pass.
        Map<String, List<TestRunResult>> groupedTestingResults = new LinkedHashMap<>();

        Integer intId = 1;

        for (TestRunResult testRunResult : testRunResults) {
            if (!idMap.containsKey(testRunResult.getGroupId())) {
                idMap.put(testRunResult.getGroupId(), intId);
                intId++;
            }
            testRunResult.setGroupIdInt(idMap.get(testRunResult.getGroupId()));

            if (!groupedTestingResults.containsKey(testRunResult.getGroupId())) {
                groupedTestingResults.put(testRunResult.getGroupId(), new ArrayList<>());
            }
            groupedTestingResults.get(testRunResult.getGroupId()).add(testRunResult);
        }

        List<TestRunResult> testRunResultsWithFilledGroupIntegerValues = new ArrayList<>();

        for (Map.Entry<String, List<TestRunResult>> testingResultGroup : groupedTestingResults.entrySet()) {
            // Numbering restarts per group: outbound ids X, Y in group A get 1, 2, while outbound
            // id Z in group B gets 1.
            intId = 1;
            idMap = new HashMap<>();

            List<TestRunResult> unexpectedTestRunResults = new ArrayList<>();
            List<TestRunResult> testRunResultWithoutInitializedExpectedOutboundMessage = new ArrayList<>();
            for (TestRunResult testRunResult : testingResultGroup.getValue()) {
                // UNEXPECTED results are set aside and get no outbound number; getResultStatus()
                // is dereferenced, so each result needs a status.
                if (testRunResult.getResultStatus().equals(TestRunResultStatus.UNEXPECTED)) {
                    unexpectedTestRunResults.add(testRunResult);
                    continue;
                }
                // Results without an expected outbound message are also set aside, since there is
                // no outbound group id to number.
                if (testRunResult.getExpectedOutboundMessage() == null) {
                    testRunResultWithoutInitializedExpectedOutboundMessage.add(testRunResult);
                    continue;
                }
                if (!idMap.containsKey(testRunResult.getExpectedOutboundMessage().getOutboundGroupId())) {
                    idMap.put(testRunResult.getExpectedOutboundMessage().getOutboundGroupId(), intId);
                    intId++;
                }
                testRunResult.getExpectedOutboundMessage().setOutboundGroupIdInt(idMap.get(testRunResult.getExpectedOutboundMessage().getOutboundGroupId()));
                testRunResultsWithFilledGroupIntegerValues.add(testRunResult);
            }
            testRunResultsWithFilledGroupIntegerValues.addAll(testRunResultWithoutInitializedExpectedOutboundMessage);
            testRunResultsWithFilledGroupIntegerValues.addAll(unexpectedTestRunResults);
        }
    }


    /**
     * Copies flat fields out of the raw JSON. optString yields an empty string for a missing text
     * key, while getInt throws JSONException when a count key is missing or not numeric. The final
     * call then rewrites additionalData as the mapper's encoding of the decoded AdditionalData.
     */
    public void copyAdditionalDataFieldsToTheModel() {
        JSONObject jsonObject = new JSONObject(additionalData);
        setAgentSystemId(jsonObject.optString("agentSystemId"));
        setTestSystemId(jsonObject.optString("testSystemId"));
        setAgentObjectTitle(jsonObject.optString("agentObjectTitle"));
        setTestObjectTitle(jsonObject.optString("testObjectTitle"));
        setTestCaseTitle(jsonObject.optString("testCaseTitle"));
        setTestingTemplateTitle(jsonObject.optString("testingTemplateTitle"));
        setMessage(jsonObject.optString("message"));
        setPartner(jsonObject.optString("partner"));
        setTotalTestedMessagesCount(jsonObject.getInt("totalTestedMessagesCount"));
        setSuccessfulMessagesCount(jsonObject.getInt("successfulMessagesCount"));
        setFailedMessagesCount(jsonObject.getInt("failedMessagesCount"));
        setNotReceivedMessagesCount(jsonObject.getInt("notReceivedMessagesCount"));
        setReceivedMessagesCount(jsonObject.getInt("receivedMessagesCount"));
        setUnexpectedMessagesCount(jsonObject.getInt("unexpectedMessagesCount"));
        setNotComparedMessagesCount(jsonObject.getInt("notComparedMessagesCount"));
        serializeAdditionalData();
    }

    /**
     * A blank or null string yields a new AdditionalData with its defaults (AGENT_COMPONENT
     * retrieving way, shouldUseMplCorrelationId true). That object is cached too, so changes to it
     * survive later calls.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = StringUtils.isNotBlank(additionalData) ? deserializeAdditionalData(additionalData) : new AdditionalData();
        }
        return deserializedAdditionalData;
    }

    /**
     * Clearing the cache first makes the next getDeserializedAdditionalData decode the new string
     * instead of returning the stale object.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * If nothing was decoded yet, this decodes the current string and encodes it again.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @JsonIgnore
    public String getTestSystemAgentId() {
        return getDeserializedAdditionalData().getTestSystemAgentId();
    }

    /**
     * On the PRO platform the agent to connect to comes from idOfAgentToConnect; on any other
     * platform, or when the platform is null, it falls back to testSystemAgentId.
     */
    @JsonIgnore
    public String getIdOfAgentToConnect() {
        if (Platform.PRO.equals(getDeserializedAdditionalData().getTestSystemPlatform())) {
            return getDeserializedAdditionalData().getIdOfAgentToConnect();
        }
        return getDeserializedAdditionalData().getTestSystemAgentId();
    }

    /**
     * PRO runs take systemIdOfAgentToConnect from the additional data, while all other runs use
     * this entity's own testSystemId field.
     */
    @JsonIgnore
    public String getSystemIdOfAgentToConnect() {
        if (Platform.PRO.equals(getDeserializedAdditionalData().getTestSystemPlatform())) {
            return getDeserializedAdditionalData().getSystemIdOfAgentToConnect();
        }
        return testSystemId;
    }

    /**
     * JsonIgnore keeps this self-reference out of JSON output, so serializing a run does not nest
     * the run inside itself.
     */
    @JsonIgnore
    public TestRun getSelf() {
        return this;
    }

    /**
     * Both titles are cut to at most 50 characters, and StringUtils.substring passes null through,
     * which String.format prints as "null". A 60-character case title therefore contributes only
     * its first 50 characters, giving "<50 chars>--<object title>--<id> on yyyy-MM-dd HH:mm:ss".
     */
    @Override
    public String getEntityTitle() {
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
        String dateString = dateFormat.format(runDate);
        return String.format("%s--%s--%s on %s", StringUtils.substring(testCaseTitle, 0, 50), StringUtils.substring(testObjectTitle, 0, 50), id, dateString);
    }

    public void incSuccessfulMessagesCount() {
        successfulMessagesCount++;
    }

    /**
     * Zeroes the six outcome counters but leaves totalTestedMessagesCount unchanged.
     */
    public void resetCounters() {
        successfulMessagesCount = 0;
        failedMessagesCount = 0;
        notReceivedMessagesCount = 0;
        receivedMessagesCount = 0;
        unexpectedMessagesCount = 0;
        notComparedMessagesCount = 0;
    }

    public void incFailedMessagesCount() {
        failedMessagesCount++;
    }

    public void incNotReceivedMessagesCount() {
        notReceivedMessagesCount++;
    }

    public void incReceivedMessagesCount() {
        receivedMessagesCount++;
    }

    public void incUnexpectedMessagesCount() {
        unexpectedMessagesCount++;
    }

    public void incNotComparedMessagesCount() {
        notComparedMessagesCount++;
    }

    /**
     * Additional data about test run
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class AdditionalData implements Serializable {

        private Platform testSystemPlatform;
        private String testSystemAgentId;
        private ProcessingType testCaseProcessingType;
        private IntegrationObject.TestConfiguration usedTestConfiguration;
        private String usedComparisonSettingsId;
        private String usedComparisonSettingsTitle;
        /**
         * Field initializers apply with the no-arg constructor (and so to Jackson-created objects
         * when the key is absent); the all-args constructor overwrites them with its arguments.
         */
        private ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWay.AGENT_COMPONENT;
        private String agentObjectId;
        private String testObjectId;
        private List<String> externalMessageIds;
        private MessageHeaderID targetTestObjectHeader;
        private CommunicationChannelID targetXiSenderChannel;
        private String idOfAgentToConnect;
        private String systemIdOfAgentToConnect;
        private String urlOfAgentToConnect;
        private boolean jmsIntegrationEnabled;
        private ProMessagesDownloadingWay proMessagesDownloadingWay;
        private Set<String> inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically;

        //CPI
        private String targetIFlowName;
        private String targetIFlowPackageName;
        private String designArtifactVersion;
        private String runtimeArtifactVersion;
        private String runtimeLocationId;

        private String senderIFlowName;
        private String senderIFlowPackageName;
        private List<SenderMetadata> senderMetadataList;

        private String taskId;
        private String warning;
        private boolean atLeastOnePollingWasCompleted;
        private Set<TestRunPollingRuntimeData> testRunPollingRuntimeDataSet;

        /**
         * Defaults to true on the same terms as proMessagesRetrievingWay above.
         */
        private boolean shouldUseMplCorrelationId = true;

        /**
         * The list is created and stored on first access, so the getter never returns null and
         * callers can add to it directly. After this call, serialization writes an empty list
         * instead of null.
         */
        public List<String> getExternalMessageIds() {
            if (externalMessageIds == null) {
                externalMessageIds = new ArrayList<>();
            }
            return externalMessageIds;
        }

        /**
         * Same lazy creation as getExternalMessageIds: the stored list is returned and can be
         * added to.
         */
        public List<SenderMetadata> getSenderMetadataList() {
            if (senderMetadataList == null) {
                senderMetadataList = new ArrayList<>();
            }
            return senderMetadataList;
        }

        /**
         * Same lazy creation, returning a HashSet, so duplicate entries are collapsed according to
         * TestRunPollingRuntimeData equality.
         */
        public Set<TestRunPollingRuntimeData> getTestRunPollingRuntimeDataSet() {
            if (testRunPollingRuntimeDataSet == null) {
                testRunPollingRuntimeDataSet = new HashSet<>();
            }
            return testRunPollingRuntimeDataSet;
        }

    }
}
